package com.zendelix.sdk.objects.ooi.snippet;

/**
 * An accessibility report as lists and maps show it (JSON via ObjectMappers).
 */
public class AccessibilityReportSnippet extends OoiSnippet {

    protected AccessibilityReportSnippet() {
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Double dispatch: this calls the handle overload for this subtype, so an action needs no
        // instanceof checks.
        action.handle(this);
    }
}
