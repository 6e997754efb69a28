package com.zendelix.sdk.api;

import com.zendelix.sdk.BaseRequest;

/**
 * Turns the result of a request into another value; {@link #to} is called with null results too.
 */
public abstract class TransformOptionalRequest<T, V> extends BaseRequest<V> {

    private final BaseRequest<? extends T> source;

    public TransformOptionalRequest(BaseRequest<? extends T> source) {
        this.source = source;
    }

    public abstract V to(T result);

    @Override
    public V sync() {
        final T result = source.sync();

        // Checked after the source returns, so a cancel during its work gives null without calling
        // to().
        if (isCancelled()) {
            return null;
        }

        return to(result);
    }

    @Override
    public void cancel() {
        super.cancel();
        source.cancel();
    }

    @Override
    public boolean isCancelled() {
        // A source cancelled on its own also cancels this request.
        return super.isCancelled() || source.isCancelled();
    }
}
