package com.zendelix.sdk.api;

/**
 * Work that produces a value, run as a request (see {@link BaseApiX#createBlockRequest}).
 */
public interface Block<T> {

    /**
     * Runs on the thread that calls sync(). A null result reads as a failure to listeners.
     */
    T process();
}
