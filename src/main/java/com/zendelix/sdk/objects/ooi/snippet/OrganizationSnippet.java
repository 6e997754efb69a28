package com.zendelix.sdk.objects.ooi.snippet;

/**
 * An organization as lists and maps show it (JSON via ObjectMappers).
 */
public class OrganizationSnippet extends OoiSnippet {

    private Stats stats;

    protected OrganizationSnippet() {
    }

    /** May be null. */
    public Stats getStats() {
        return stats;
    }

    /**
     * Overridden so the action's OrganizationSnippet overload runs.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
