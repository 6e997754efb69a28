package com.zendelix.sdk.objects.ooi.snippet;

/**
 * A webcam as lists and maps show it (JSON via ObjectMappers).
 */
public class WebcamSnippet extends OoiSnippet {

    private WebcamDetails details;

    protected WebcamSnippet() {
    }

    /** May be null. */
    public WebcamDetails getDetails() {
        return details;
    }

    /**
     * Overridden here so that the handle overload for WebcamSnippet is chosen rather than a more
     * general one.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
