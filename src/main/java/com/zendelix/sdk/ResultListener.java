package com.zendelix.sdk;

/**
 * Receives the result of {@link BaseRequest#async}, on the main thread. The result is null when the
 * request failed.
 */
public interface ResultListener<T> {

    /**
     * A null result means the request failed, so a request whose real value is null cannot be told
     * apart from a failure.
     */
    void onResult(T result);
}
