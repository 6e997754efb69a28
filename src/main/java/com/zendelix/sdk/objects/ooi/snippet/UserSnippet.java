package com.zendelix.sdk.objects.ooi.snippet;

/**
 * A user as lists and maps show it (JSON via ObjectMappers).
 */
public class UserSnippet extends OoiSnippet {

    private Stats stats;

    protected UserSnippet() {
    }

    /** May be null. */
    public Stats getStats() {
        return stats;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
