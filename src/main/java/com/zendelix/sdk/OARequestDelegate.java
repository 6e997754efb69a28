package com.zendelix.sdk;

import com.zendelix.sdk.api.coroutine.CachingOptions;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Executes the SDK's HTTP requests. Delegates are chained (transforming, CMS, cache); the last one
 * goes to the network with the given client.
 */
public interface OARequestDelegate {

    /** Links the delegate to the SDK instance it serves. */
    void setOA(OA oa);

    /**
     * @param client         the client to use for the network, carrying the caller's timeouts
     * @param cachingOptions how a cached answer may be used, or null for no caching
     */
    Response execute(OkHttpClient client, Request request, CachingOptions cachingOptions) throws IOException;
}
