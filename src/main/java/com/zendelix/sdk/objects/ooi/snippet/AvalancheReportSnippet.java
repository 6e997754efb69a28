package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.Report;

/**
 * An avalanche report as lists and maps show it (JSON via ObjectMappers).
 */
public class AvalancheReportSnippet extends OoiSnippet {

    private Report report;

    protected AvalancheReportSnippet() {
    }

    /** The report with its dangers and texts; may be null. */
    public Report getReport() {
        return report;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // The static type of this picks the avalanche-report overload of handle at compile time.
        action.handle(this);
    }
}
