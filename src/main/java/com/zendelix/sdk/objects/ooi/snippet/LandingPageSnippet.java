package com.zendelix.sdk.objects.ooi.snippet;

/**
 * A landing page as lists and maps show it (JSON via ObjectMappers).
 */
public class LandingPageSnippet extends OoiSnippet {

    protected LandingPageSnippet() {
    }

    /**
     * Overridden so the action receives it as a LandingPageSnippet.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
