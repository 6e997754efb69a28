/*
 * Carries the position of a suggested named place; apply hands it to the visitor's location
 * overload.
 */
package com.zendelix.sdk.objects.search;

import com.zendelix.sdk.objects.ApiLocation;

/**
 * A suggestion for a named place.
 */
public class LocationSuggestion extends Suggestion {

    private ApiLocation point;

    private LocationSuggestion() {
    }

    public ApiLocation getPoint() {
        return point;
    }

    @Override
    public void apply(ISuggestionAction action) {
        action.handle(this);
    }
}
