package com.zendelix.sdk.objects.ooi.snippet;

/**
 * A condition report as lists and maps show it (JSON via ObjectMappers).
 */
public class ConditionSnippet extends OoiSnippet {

    protected ConditionSnippet() {
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Dispatches to the condition-report overload of handle.
        action.handle(this);
    }
}
