package com.zendelix.sdk.objects.ooi.snippet;

/**
 * A custom page as lists and maps show it (JSON via ObjectMappers).
 */
public class CustomPageSnippet extends OoiSnippet {

    protected CustomPageSnippet() {
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Dispatches to the custom-page overload of handle.
        action.handle(this);
    }
}
