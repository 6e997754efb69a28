package com.zendelix.sdk.objects.search;

import com.zendelix.sdk.objects.ApiLocation;

/**
 * A suggestion for a coordinate that the typed text denotes.
 */
public class CoordinateSuggestion extends Suggestion {

    /**
     * Filled from the JSON "point"; without a builder, only deserialization sets it.
     */
    private ApiLocation point;

    private CoordinateSuggestion() {
    }

    public ApiLocation getPoint() {
        return point;
    }

    @Override
    public void apply(ISuggestionAction action) {
        action.handle(this);
    }
}
