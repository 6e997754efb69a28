package com.zendelix.sdk.paging;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.PagedResultsResponse;
import com.zendelix.sdk.api.TransformOptionalRequest;

import java.util.List;

/**
 * Walks through a paged list page by page, e.g. the results of a search
 * ({@code contents().search(query, offset, count)}). It knows the position of the next page and,
 * once a page has told it, the total number of items.
 */
public class Pager<T> {

    /** Creates the request for the items from {@code offset} on, at most {@code count} of them. */
    public interface PageLoader<T> {

        BaseRequest<PagedResultsResponse<T>> load(int offset, int count);
    }

    /**
     * Marks a total not yet known; no page can report -1 items.
     */
    private static final int UNKNOWN = -1;

    private final PageLoader<T> loader;
    private final int pageSize;

    private int offset;
    /**
     * Stays UNKNOWN until a page reports the total, or a short or empty page shows where the list
     * ends.
     */
    private int total = UNKNOWN;

    public Pager(PageLoader<T> loader, int pageSize) {
        this.loader = loader;
        this.pageSize = pageSize;
    }

    /** Whether there are items after those loaded so far (true before the first page). */
    public synchronized boolean hasNext() {
        // Before the first page the total is unknown, so this answers true.
        return total == UNKNOWN || offset < total;
    }

    /**
     * The request for the next page. When it succeeds the pager moves on behind it; a failed
     * request (null result) leaves the pager where it was, so the page can be asked again.
     */
    public BaseRequest<List<T>> next() {
        final int start;

        synchronized (this) {
            // Only the start is read under the lock. Two next() calls made before either answers
            // both ask for the same page.
            start = offset;
        }

        return new TransformOptionalRequest<PagedResultsResponse<T>, List<T>>(loader.load(start, pageSize)) {
            @Override
            public List<T> to(PagedResultsResponse<T> response) {
                // On a null response the pager does not move, so the same page can be asked again.
                if (response == null || response.getResults() == null) {
                    return null;
                }

                final List<T> items = response.getResults();

                synchronized (Pager.this) {
                    // a page asked for twice moves the pager once
                    if (offset == start) {
                        // Moves by the items received, not by pageSize, so a short page leaves no
                        // gap. For example, offset 40 and 15 items give 55.
                        offset = start + items.size();

                        if (response.getTotal() != null) {
                            total = response.getTotal();
                        } else if (items.size() < pageSize) {
                            total = offset;
                        }

                        // An empty page always ends the list, even below a reported total, so
                        // hasNext cannot stay true forever.
                        if (items.isEmpty()) {
                            total = offset;
                        }
                    }
                }

                return items;
            }
        };
    }
}
