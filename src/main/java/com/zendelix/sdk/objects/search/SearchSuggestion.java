package com.zendelix.sdk.objects.search;

/**
 * A suggestion to search for a term (its title).
 */
public class SearchSuggestion extends Suggestion {

    /**
     * The search term is the inherited title; this class adds no fields.
     */
    private SearchSuggestion() {
    }

    @Override
    public void apply(ISuggestionAction action) {
        action.handle(this);
    }
}
