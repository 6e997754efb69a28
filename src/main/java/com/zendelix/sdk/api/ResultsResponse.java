package com.zendelix.sdk.api;

import java.util.List;

/**
 * The shape of every API answer: an object with a {@code results} array.
 */
public class ResultsResponse<T> {

    /**
     * Null when the answer has no results field, so callers check for both null and empty.
     */
    private List<T> results;

    public List<T> getResults() {
        return results;
    }
}
