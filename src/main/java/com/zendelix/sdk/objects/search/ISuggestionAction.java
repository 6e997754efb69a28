package com.zendelix.sdk.objects.search;

/**
 * Visitor over the kinds of {@link Suggestion}: {@link Suggestion#apply} calls the handle method for
 * the suggestion's own class.
 */
public interface ISuggestionAction {

    void handle(SearchSuggestion suggestion);

    void handle(CoordinateSuggestion suggestion);

    void handle(LocationSuggestion suggestion);

    void handle(OoiSuggestion suggestion);

    /**
     * Has no JSON type, so only suggestions the app creates itself reach this method.
     */
    void handle(EnterCoordinatesSuggestion suggestion);
}
