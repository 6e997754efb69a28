package com.zendelix.sdk.objects.search;

/**
 * The app's own suggestion to enter coordinates by hand; it does not come from the API.
 */
public class EnterCoordinatesSuggestion extends Suggestion {

    @Override
    public void apply(ISuggestionAction action) {
        action.handle(this);
    }
}
