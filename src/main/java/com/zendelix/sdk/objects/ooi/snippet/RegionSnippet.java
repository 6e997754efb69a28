package com.zendelix.sdk.objects.ooi.snippet;

/**
 * A region as lists and maps show it (JSON via ObjectMappers).
 */
public class RegionSnippet extends OoiSnippet {

    private ProtectedAreaInfo protectedAreaInfo;

    protected RegionSnippet() {
    }

    /** Set for protected areas; may be null. */
    public ProtectedAreaInfo getProtectedAreaInfo() {
        return protectedAreaInfo;
    }

    /**
     * Overridden so the action receives a RegionSnippet, not a plain OoiSnippet.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
