package com.zendelix.sdk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OARequestDelegate;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Base of the SDK modules: the per-SDK value store, and requests that run a block or go to the API
 * server over HTTP. API URLs are {@code <server base URL>v2/<api name>}; every request carries the
 * configured user agent, and requests to the API server its basic-auth credentials when set.
 */
public class BaseApiX {

    /** The API version prefix: the API name follows it in the path. */
    public static final String API_VERSION = "v2";

    /** The SharedPreferences file of the SDK's stored values. */
    public static final String STORE_NAME = "com.zendelix.sdk.store";

    /** Store key of the logged-in user's token. */
    public static final String KEY_TOKEN = "token";

    /** Store key of the user name the next community sync signs in with (kept after sign-in). */
    public static final String KEY_LOGIN_USERNAME = "login_username";

    /** Store key of the password the next community sync signs in with. */
    public static final String KEY_LOGIN_PASSWORD = "login_password";

    private static final String LOG_TAG = "OASDK";

    protected final OA oa;
    protected final Configuration configuration;

    public BaseApiX(OA oa, Configuration configuration) {
        this.oa = oa;
        this.configuration = configuration;
    }

    protected String getValue(String key) {
        // Null when the key was never stored.
        return store().getString(key, null);
    }

    protected void setValue(String key, String value) {
        // apply() changes the in-memory value at once and writes the file in the background, so a
        // getValue right after sees the new value.
        store().edit().putString(key, value).apply();
    }

    /**
     * One day, refreshed in the background.
     */
    public CachingOptions getDefaultCachingOptions() {
        // 86400 = 24 × 60 × 60, one day counted in seconds.
        return CachingOptions.builder()
                .maxStale(86400)
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build();
    }

    /** The URL of an API, e.g. {@code apiUrl("routing/tree")}. */
    protected HttpUrl.Builder apiUrl(String apiName) {
        // addPathSegments splits on '/', so "routing/tree" adds two encoded segments after "v2".
        return HttpUrl.get(configuration.getApiServer().getValue())
                .newBuilder()
                .addPathSegment(API_VERSION)
                .addPathSegments(apiName);
    }

    /**
     * The URL of a page of the API server that is opened outside the SDK's requests (a web view, an
     * image loader): {@link #apiUrl} with the {@code project} and {@code lang} parameters that
     * {@code CmsRequestDelegate} adds to requests.
     */
    protected HttpUrl.Builder pageUrl(String apiName) {
        return apiUrl(apiName)
                .addQueryParameter("project", configuration.getProject())
                .addQueryParameter("lang", BaseApi.getLanguageFromLocale(configuration.getLocale()));
    }

    protected <T> BaseRequest<T> createBlockRequest(final Block<T> block) {
        return oa.track(new BaseRequest<T>() {
            @Override
            public T sync() {
                // A request cancelled before it runs returns null without calling the block.
                return isCancelled() ? null : block.process();
            }
        });
    }

    /**
     * @return a request for the answer's JSON mapped to the given type, null when it fails
     */
    protected <R> BaseRequest<R> createBaseRequest(final Request request, final TypeReference<R> type,
                                                   final CachingOptions cachingOptions) {
        return oa.track(new HttpRequest<R>(request, cachingOptions) {
            @Override
            R read(ResponseBody body) throws IOException {
                try (InputStream stream = body.byteStream()) {
                    // The stream is closed once mapped. Jackson's parse and mapping errors are
                    // IOExceptions, so a malformed answer makes sync() return null.
                    return ObjectMappers.getSharedMapper().readValue(stream, type);
                }
            }
        });
    }

    /**
     * @return a request for the answer's body as a stream (the caller closes it), null when it fails
     */
    protected BaseRequest<InputStream> createHttpStreamRequest(final Request request, final CachingOptions cachingOptions) {
        return oa.track(new HttpRequest<InputStream>(request, cachingOptions) {
            @Override
            InputStream read(ResponseBody body) {
                // The response stays open for this result (see sync()); closing the stream is what
                // releases it.
                return body.byteStream();
            }
        });
    }

    private SharedPreferences store() {
        return oa.getContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    private void log(int priority, String message) {
        // Every configured logger gets every message, under the same tag.
        for (Logger logger : configuration.getLoggers()) {
            logger.log(priority, LOG_TAG, message);
        }
    }

    /**
     * An HTTP request through the configuration's request delegate. The call is tagged with the
     * request object so that {@link #cancel()} can find and abort it.
     */
    private abstract class HttpRequest<R> extends BaseRequest<R> {

        private final Request request;
        private final CachingOptions cachingOptions;
        private OkHttpClient client;

        HttpRequest(Request request, CachingOptions cachingOptions) {
            this.request = request;
            this.cachingOptions = cachingOptions;
        }

        abstract R read(ResponseBody body) throws IOException;

        @Override
        public R sync() {
            if (isCancelled()) {
                return null;
            }

            final Request.Builder builder = request.newBuilder().tag(this);

            // header() replaces any User-Agent the given request already carried.
            if (configuration.getUserAgent() != null) {
                builder.header("User-Agent", configuration.getUserAgent());
            }

            // This is a plain text prefix test against the configured server value as written.
            // Only URLs starting with it get the credentials, so they never go to other hosts.
            if (configuration.getCredentials() != null
                    && request.url().toString().startsWith(configuration.getApiServer().getValue())) {
                builder.header("Authorization", configuration.getCredentials());
            }

            // cancel() reads the client from another thread, so it is written and read under this
            // lock.
            synchronized (this) {
                // Timeouts are in milliseconds. A client from newBuilder() shares the base
                // client's dispatcher, which is what lets cancel() find the call.
                client = oa.getHttpClient().newBuilder()
                        .connectTimeout(configuration.getConnectTimeout(), TimeUnit.MILLISECONDS)
                        .writeTimeout(configuration.getWriteTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(configuration.getReadTimeout(), TimeUnit.MILLISECONDS)
                        .build();
            }

            final OARequestDelegate delegate = configuration.getRequestDelegate();
            Response response = null;

            try {
                // The caching options reach only the delegate; without a delegate they have no
                // effect.
                response = delegate != null
                        ? delegate.execute(client, builder.build(), cachingOptions)
                        : client.newCall(builder.build()).execute();

                final ResponseBody body = response.body();

                // A non-2xx answer or one without a body gives null and is logged as a warning.
                if (!response.isSuccessful() || body == null) {
                    log(Log.WARN, request.method() + " " + request.url() + " answered " + response.code());
                    response.close();
                    return null;
                }

                final R result = read(body);

                // A stream result keeps the response open for the caller to read and close;
                // closing it here would cut the stream off.
                if (!(result instanceof InputStream)) {
                    response.close();
                }

                // A cancel that arrived while reading still yields null.
                return isCancelled() ? null : result;

            } catch (IOException e) {
                if (response != null) {
                    response.close();
                }

                if (!isCancelled()) {
                    log(Log.ERROR, request.method() + " " + request.url() + " failed: " + e);
                }

                return null;
            }
        }

        @Override
        public void cancel() {
            // The flag is set first so that a sync() that has not reached the network yet sees it
            // and returns null.
            super.cancel();

            final OkHttpClient running;

            synchronized (this) {
                running = client;
            }

            // A null client means sync() has not built one yet, so there is no call to abort.
            if (running != null) {
                // runningCalls() lists both synchronous and enqueued calls of every client sharing
                // this dispatcher. The identity test on the tag picks out this request's call.
                for (Call call : running.dispatcher().runningCalls()) {
                    if (call.request().tag() == this) {
                        call.cancel();
                    }
                }
            }
        }
    }
}
