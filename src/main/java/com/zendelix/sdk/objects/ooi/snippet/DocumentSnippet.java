package com.zendelix.sdk.objects.ooi.snippet;

/**
 * A document as lists and maps show it (JSON via ObjectMappers).
 */
public class DocumentSnippet extends OoiSnippet {

    protected DocumentSnippet() {
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Dispatches to the document overload of handle.
        action.handle(this);
    }
}
