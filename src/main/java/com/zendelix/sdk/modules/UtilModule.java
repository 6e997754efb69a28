package com.zendelix.sdk.modules;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.util.Block;

import java.io.InputStream;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Util module of the SDK: device ids, running and chaining requests, raw JSON and streams.
 */
public interface UtilModule {

    /** An id of this installation, created on first use. */
    String uniqueDeviceId();

    /** An id of this installation and app version, created on first use. */
    String uniqueDeviceIdForAppVersion();

    /** Runs the block with the request's result; stops at a null result. */
    <T, V> BaseRequest<V> after(BaseRequest<T> baseRequest, Block<T, V> block);

    /** Runs the block with the request's result, also when it is null. */
    <T, V> BaseRequest<V> afterOptional(BaseRequest<T> baseRequest, Block<T, V> block);

    /** Runs the runnable, then the request. */
    <T> BaseRequest<T> before(BaseRequest<T> baseRequest, Runnable runnable);

    /**
     * The result is Void and so always null. Chained with after, nothing runs after it; use
     * afterOptional to go on.
     */
    BaseRequest<Void> block(Runnable runnable);

    <T> BaseRequest<T> block(com.zendelix.sdk.api.Block<T> block);

    /** Runs the requests one after another; the non-null results. */
    <T> BaseRequest<List<T>> iterativeResults(List<BaseRequest<T>> baseRequests);

    /** Runs the requests one after another. */
    <T> BaseRequest<Void> iterative(List<BaseRequest<T>> baseRequests);

    /**
     * The answer is read as one JSON object.
     */
    BaseRequest<ObjectNode> validatedJson(Request request);

    BaseRequest<ObjectNode> validatedJson(Request request, CachingOptions cachingOptions);

    /**
     * Takes a URL where the other calls take a prepared OkHttp request.
     */
    BaseRequest<ObjectNode> tileList(HttpUrl httpUrl);

    BaseRequest<ObjectNode> tileList(HttpUrl httpUrl, CachingOptions cachingOptions);

    BaseRequest<InputStream> inputStream(Request request);

    BaseRequest<InputStream> inputStream(Request request, CachingOptions cachingOptions);

    CachingOptions getDefaultCachingOptions();
}
