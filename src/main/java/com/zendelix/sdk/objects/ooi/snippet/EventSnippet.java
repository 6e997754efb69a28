package com.zendelix.sdk.objects.ooi.snippet;

/**
 * An event as lists and maps show it (JSON via ObjectMappers).
 */
public class EventSnippet extends OoiSnippet {

    protected EventSnippet() {
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Dispatches to the event overload of handle.
        action.handle(this);
    }
}
