package com.zendelix.sdk;

import android.content.Context;

import com.zendelix.sdk.api.coroutine.CachingOptions;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The last delegate of the chain. A GET with caching options is answered from the {@link ApiCache}
 * while the stored answer is at most {@code maxStale} seconds old (with
 * {@link CachingOptions.Policy#UPDATE_BACKGROUND} the entry is refreshed from the network in the
 * background as well); otherwise the request goes to the network and a successful answer is stored.
 */
public class ApiCacheRequestDelegate implements OARequestDelegate {

    private final ApiCache cache;

    public ApiCacheRequestDelegate(Context context) {
        this.cache = ApiCache.instance(context);
    }

    @Override
    public void setOA(OA oa) {
        // needs nothing of the instance
    }

    @Override
    public Response execute(OkHttpClient client, Request request, CachingOptions cachingOptions) throws IOException {
        // Without caching options, or for any method but GET, nothing is read from or stored in
        // the cache.
        if (cachingOptions == null || !"GET".equals(request.method())) {
            return client.newCall(request).execute();
        }

        // The key is the whole URL with its query; headers play no part.
        final String key = request.url().toString();
        final ApiCache.Entry entry = cache.get(key);

        // Inclusive: with maxStale 60 an answer 60 s old is still served.
        if (entry != null && entry.ageSeconds() <= cachingOptions.getMaxStale()) {
            if (cachingOptions.getPolicy() == CachingOptions.Policy.UPDATE_BACKGROUND) {
                // Enqueued, so the caller gets the cached answer at once. The refreshed entry
                // serves later requests.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // the cached answer stays
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try (ResponseBody body = response.body()) {
                            if (response.isSuccessful() && body != null) {
                                cache.put(key, body.bytes());
                            }
                        }
                    }
                });
            }

            // The built answer carries none of the stored answer's headers and no content type.
            return new Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(200)
                    .message("OK")
                    .body(ResponseBody.create(null, entry.data))
                    .build();
        }

        final Response response = client.newCall(request).execute();

        // Failed answers pass through unread and are not stored.
        if (!response.isSuccessful() || response.body() == null) {
            return response;
        }

        final ResponseBody body = response.body();
        // Reading the body consumes it, so the caller gets a new body built from the same bytes.
        final byte[] data = body.bytes();

        cache.put(key, data);

        return response.newBuilder().body(ResponseBody.create(body.contentType(), data)).build();
    }
}
