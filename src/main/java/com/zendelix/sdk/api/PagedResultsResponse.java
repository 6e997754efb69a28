package com.zendelix.sdk.api;

/**
 * An API answer that is one page of a longer list: the {@code results} and the {@code total}
 * number of results.
 */
public class PagedResultsResponse<T> extends ResultsResponse<T> {

    /**
     * This is Integer rather than int, so a missing total stays null instead of reading as 0.
     */
    private Integer total;

    /** The number of results of all pages, or null when the server did not tell. */
    public Integer getTotal() {
        return total;
    }
}
