package com.zendelix.sdk.objects.search;

public interface ISuggestionAction {
}
