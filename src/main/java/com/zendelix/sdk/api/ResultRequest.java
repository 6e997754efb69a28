package com.zendelix.sdk.api;

import com.zendelix.sdk.BaseRequest;

/**
 * A request whose result is known already.
 */
public class ResultRequest<T> extends BaseRequest<T> {

    private final T value;

    public ResultRequest(T value) {
        this.value = value;
    }

    @Override
    public T sync() {
        // The value is returned even after cancel(), as there is no work to stop.
        return value;
    }
}
