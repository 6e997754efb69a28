package com.zendelix.sdk.api;

import com.zendelix.sdk.BaseRequest;

/**
 * Runs a first request, then the request that {@link #with} builds from its result. When the first
 * result is null the chain stops there with null ({@link ChainedOptionalRequest} goes on).
 * Cancelling the chain cancels both parts; a cancelled part cancels the chain.
 */
public abstract class ChainedRequest<T, V> extends BaseRequest<V> {

    private final BaseRequest<T> first;
    /**
     * Volatile because cancel() and isCancelled() read it on other threads while sync() sets it.
     */
    private volatile BaseRequest<V> next;

    public ChainedRequest(BaseRequest<T> first) {
        this.first = first;
    }

    public abstract BaseRequest<V> with(T result);

    /** Whether {@link #with} is called for a null first result. */
    boolean chainsNull() {
        return false;
    }

    @Override
    public V sync() {
        final T result = first.sync();

        if (isCancelled() || (result == null && !chainsNull())) {
            return null;
        }

        final BaseRequest<V> request = with(result);

        // with() returning null ends the chain with null.
        if (request == null) {
            return null;
        }

        // Stored before the cancel check below. A cancel arriving after this line reaches the
        // request through cancel(); one arriving before is caught by the check.
        next = request;

        if (isCancelled()) {
            request.cancel();
            return null;
        }

        return request.sync();
    }

    @Override
    public void cancel() {
        super.cancel();
        first.cancel();

        final BaseRequest<V> request = next;

        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public boolean isCancelled() {
        final BaseRequest<V> request = next;

        // A part cancelled on its own counts too, so cancelling only the first request ends the
        // whole chain.
        return super.isCancelled() || first.isCancelled() || (request != null && request.isCancelled());
    }
}
