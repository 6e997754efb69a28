/*
 * Sits in front of another request delegate and rewrites requests on their way to it. The
 * transformer list is fixed at construction. setOA stores the SDK object for the transformers,
 * which receive it in execute, and passes it on to the wrapped delegate.
 */
package com.zendelix.sdk.api.requests;

import com.zendelix.sdk.OA;
import com.zendelix.sdk.OARequestDelegate;
import com.zendelix.sdk.api.coroutine.CachingOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Applies each transformer that accepts the request, in order, then hands it to the wrapped delegate.
 */
public class WrapAndTransformRequestDelegate implements OARequestDelegate {

    private final OARequestDelegate delegate;
    private final List<RequestTransformer> transformers;
    private volatile OA oa;

    public WrapAndTransformRequestDelegate(OARequestDelegate delegate, List<? extends RequestTransformer> transformers) {
        this.delegate = delegate;
        // Copied so that later changes to the caller's list do not alter the chain.
        this.transformers = new ArrayList<>(transformers);
    }

    @Override
    public void setOA(OA oa) {
        this.oa = oa;
        delegate.setOA(oa);
    }

    @Override
    public Response execute(OkHttpClient client, Request request, CachingOptions cachingOptions) throws IOException {
        Request transformed = request;

        for (RequestTransformer transformer : transformers) {
            // Acceptance is checked against the request as already changed by earlier
            // transformers, so their order matters. setOA must have run first, or transformers
            // receive a null oa.
            if (transformer.accepts(transformed)) {
                transformed = transformer.transform(transformed, oa);
            }
        }

        return delegate.execute(client, transformed, cachingOptions);
    }
}
