package com.zendelix.sdk.objects.ooi.snippet;

public interface OoiSnippetAction {
}
