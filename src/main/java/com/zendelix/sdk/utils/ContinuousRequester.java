package com.zendelix.sdk.utils;

import com.zendelix.sdk.BaseRequest;

/**
 * Runs a query again and again as its input changes (e.g. the visible map area), skipping a query
 * the last one still covers. Only the newest query's result is delivered; an older running request
 * is cancelled. Call it on the main thread; results arrive there.
 *
 * @param <Q> the query
 * @param <R> the result
 */
public abstract class ContinuousRequester<Q, R> {

    /** Receives the results. */
    public interface Listener<R> {

        void onUpdate(R result);

        /** The newest query failed. */
        void onError();
    }

    /** Decides whether a query is sent. */
    public interface Condition<Q> {

        /**
         * @param lastQuery the query whose result was delivered last (or is running), null when
         *                  there is none
         * @return whether the new query is sent
         */
        boolean shouldQuery(Q lastQuery);
    }

    /**
     * The query of the request running now or delivered last; null after a failure or a cancel.
     */
    private Q lastQuery;
    private BaseRequest<R> running;

    /** The request that answers the query. */
    protected abstract BaseRequest<R> createRequest(Q query);

    /**
     * Sends the query unless the condition declines it given the last query.
     */
    public void query(final Q query, Condition<Q> condition, final Listener<? super R> listener) {
        // Without a condition, every query is sent.
        if (condition != null && !condition.shouldQuery(lastQuery)) {
            return;
        }

        // Also clears lastQuery, and stops the older request so its result cannot overwrite this
        // one.
        cancel();

        final BaseRequest<R> request = createRequest(query);

        lastQuery = query;
        // Set before async() so that even a result delivered at once passes the check below.
        running = request;

        request.async(result -> {
            // A result from a request that was replaced or cancelled is dropped.
            if (running != request) {
                return;
            }

            // State is updated before the listener runs, so a listener that calls query() sees it
            // as finished.
            running = null;

            if (result == null) {
                // a failed query covers nothing
                lastQuery = null;
                listener.onError();
            } else {
                listener.onUpdate(result);
            }
        });
    }

    /**
     * Stops the running request; no result is delivered any more. The next query is sent whatever
     * its condition says.
     */
    public void cancel() {
        final BaseRequest<R> request = running;

        // Cleared before cancelling, so any result the cancel itself triggers fails the check in
        // query().
        running = null;
        lastQuery = null;

        if (request != null) {
            request.cancel();
        }
    }
}
