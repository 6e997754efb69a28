package com.zendelix.sdk.objects.ooi.snippet;

public class AvalancheReportSnippet {
}
