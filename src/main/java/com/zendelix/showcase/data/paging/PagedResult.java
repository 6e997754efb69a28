package com.zendelix.showcase.data.paging;

import com.zendelix.sdk.paging.Pager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a paged list shows after a page load: every item loaded so far, what the last load brought
 * (null when it failed, with its error), the pager that loads the next page and the total number of
 * results when the server told it.
 *
 * @param <T> the item type, e.g. OoiSnippet
 */
public class PagedResult<T> {

    private final List<T> items;
    private final List<T> allItems;
    private final Pager<T> pager;
    private final Response response;
    private final Throwable error;

    /**
     * Both lists are wrapped as read-only views, not copied, so the lists handed in must not
     * change afterwards. next() always hands in a fresh list.
     */
    private PagedResult(List<T> items, List<T> allItems, Pager<T> pager, Response response, Throwable error) {
        this.items = Collections.unmodifiableList(items);
        // allItems is null only for a failed load.
        this.allItems = allItems != null ? Collections.unmodifiableList(allItems) : null;
        this.pager = pager;
        this.response = response;
        this.error = error;
    }

    /**
     * The result after the first page.
     *
     * @param totalCount the number of results of all pages, null when unknown
     */
    public static <T> PagedResult<T> first(List<T> page, Pager<T> pager, Integer totalCount) {
        // An unknown total falls back to the first page's size. For example, 20 items with no
        // total gives a total of 20.
        return new PagedResult<>(page, page, pager, new Response(totalCount != null ? totalCount : page.size()), null);
    }

    /**
     * The result after one more page: its items follow those loaded before.
     */
    public PagedResult<T> next(List<T> page, Integer totalCount) {
        // The items loaded so far are copied, so this result keeps its own list unchanged.
        List<T> joined = new ArrayList<>(items);
        joined.addAll(page);
        // Without a new total, the total never drops below the items loaded. For example, an old
        // total of 20 and 30 joined items gives 30.
        int total = totalCount != null ? totalCount : Math.max(response.getTotalCount(), joined.size());
        return new PagedResult<>(joined, page, pager, new Response(total), null);
    }

    /**
     * The result after a failed load: the items loaded before stay.
     */
    public static <T> PagedResult<T> failed(PagedResult<T> previous, Pager<T> pager, Throwable error) {
        // A failure before any page was loaded shows no items and a total of 0.
        List<T> items = previous != null ? previous.items : Collections.emptyList();
        Response response = previous != null ? previous.response : new Response(0);
        // The pager is kept, so the same load can be tried again.
        return new PagedResult<>(items, null, pager, response, error);
    }

    /** Every item loaded so far, in order. */
    public List<T> getItems() {
        return items;
    }

    /** The items the last load brought; null when it failed. */
    public List<T> getAllItems() {
        return allItems;
    }

    public Pager<T> getPager() {
        return pager;
    }

    public Response getResponse() {
        return response;
    }

    /** Why the last load failed; null when it succeeded. */
    public Throwable getError() {
        return error;
    }

    /** What the server said about the whole list. */
    public static class Response {

        private final int totalCount;

        Response(int totalCount) {
            this.totalCount = totalCount;
        }

        /** The number of results of all pages. */
        public int getTotalCount() {
            return totalCount;
        }
    }
}
