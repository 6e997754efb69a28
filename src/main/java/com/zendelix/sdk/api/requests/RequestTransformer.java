package com.zendelix.sdk.api.requests;

import com.zendelix.sdk.OA;

import okhttp3.Request;

/**
 * Changes the requests it accepts before {@link WrapAndTransformRequestDelegate} passes them on.
 */
public interface RequestTransformer {

    /**
     * WrapAndTransformRequestDelegate calls transform only for requests this returns true for.
     */
    boolean accepts(Request request);

    Request transform(Request request, OA oa);
}
