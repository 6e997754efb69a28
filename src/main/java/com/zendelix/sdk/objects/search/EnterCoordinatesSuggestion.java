package com.zendelix.sdk.objects.search;

/**
 * The app's own suggestion to enter coordinates by hand; it does not come from the API.
 */
public class EnterCoordinatesSuggestion extends Suggestion {

    public EnterCoordinatesSuggestion() {
    }

    public EnterCoordinatesSuggestion(String title) {
        // Builder is abstract, hence the empty anonymous subclass; id and type stay null.
        super(new Builder() {}.title(title));
    }

    @Override
    public void apply(ISuggestionAction action) {
        action.handle(this);
    }
}
