package com.zendelix.sdk.objects.ooi.snippet;

/**
 * A story as lists and maps show it (JSON via ObjectMappers).
 */
public class StorySnippet extends OoiSnippet {

    protected StorySnippet() {
    }

    /**
     * Overridden so handle(StorySnippet) is the overload chosen.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
