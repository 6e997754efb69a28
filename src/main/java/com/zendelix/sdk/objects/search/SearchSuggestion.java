package com.zendelix.sdk.objects.search;

public class SearchSuggestion {
}
