package com.zendelix.sdk.objects.ooi.snippet;

/**
 * A track (a recorded tour) as lists and maps show it (JSON via ObjectMappers).
 */
public class TrackSnippet extends OoiSnippet {

    protected TrackSnippet() {
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
