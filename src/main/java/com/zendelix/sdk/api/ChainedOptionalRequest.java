package com.zendelix.sdk.api;

import com.zendelix.sdk.BaseRequest;

/**
 * A {@link ChainedRequest} whose {@link #with} is called with the first result even when it is null.
 */
public abstract class ChainedOptionalRequest<T, V> extends ChainedRequest<T, V> {

    public ChainedOptionalRequest(BaseRequest<T> first) {
        super(first);
    }

    @Override
    boolean chainsNull() {
        // With true, with(null) is called, so implementations must accept a null first result.
        return true;
    }
}
