package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.OARequestDelegate;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.requests.TokenRequestTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The sync's requests to the API server (sync, sign-in, user and logout APIs), through the
 * configuration's request delegate and with the signed-in user's token. Unlike module requests
 * they report the HTTP status, so that the sync can tell a refused token from a network error.
 * One instance serves one sync of a repository; {@link #cancel()} aborts its running request.
 */
class SyncApi extends BaseApiX {

    /** Store key of the user name {@code community().user().prepareLogin} stored. */
    static final String KEY_LOGIN_USERNAME = "login_username";
    /** Store key of the password of a pending sign-in; removed once the sign-in is done. */
    static final String KEY_LOGIN_PASSWORD = "login_password";
    /** Store key of the signed-in user's id on the server. */
    static final String KEY_USER_ID = "user_id";

    /**
     * Body type of every POST; the shared mapper writes the body as UTF-8 JSON bytes.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Rebuilt by each request and kept here so that cancel() can reach the dispatcher of the call
     * in flight.
     */
    private volatile OkHttpClient client;
    /**
     * Once set it stays set: every later request of this instance fails at once.
     */
    private volatile boolean cancelled;

    SyncApi(OAX oax) {
        super(oax, oax.getConfiguration());
    }

    /** An answer of the server: its status and, for a successful one, its JSON. */
    static final class Answer {

        final int code;
        final JsonNode json;

        Answer(int code, JsonNode json) {
            this.code = code;
            // A missing node instead of null lets results() and path lookups run on a failed
            // answer without null checks; they simply find nothing.
            this.json = json != null ? json : MissingNode.getInstance();
        }

        boolean isSuccessful() {
            return code >= 200 && code < 300;
        }

        boolean isUnauthorized() {
            return code == 401;
        }

        /** The objects under {@code results}; empty when there are none. */
        List<JsonNode> results() {
            final List<JsonNode> results = new ArrayList<>();

            for (JsonNode result : json.path("results")) {
                results.add(result);
            }

            return results;
        }
    }

    String token() {
        return getValue(KEY_TOKEN);
    }

    String value(String key) {
        return getValue(key);
    }

    void store(String key, String value) {
        setValue(key, value);
    }

    /** GET {@code v2/<apiName>} with the given query parameters (name, value, name, value ...). */
    Answer get(String apiName, String... query) throws IOException {
        final HttpUrl.Builder url = apiUrl(apiName);

        // Parameters come in name/value pairs. A trailing name without a value is dropped, e.g.
        // ("limit", "50", "page") adds only limit=50.
        for (int i = 0; i + 1 < query.length; i += 2) {
            url.addQueryParameter(query[i], query[i + 1]);
        }

        return execute(new Request.Builder().url(url.build()).get());
    }

    /** POST {@code v2/<apiName>} with a JSON body. */
    Answer post(String apiName, ObjectNode body) throws IOException {
        return execute(new Request.Builder()
                .url(apiUrl(apiName).build())
                .post(RequestBody.create(JSON, ObjectMappers.getSharedMapper().writeValueAsBytes(body))));
    }

    void cancel() {
        cancelled = true;

        // Read once, because a request running at the same time may replace the field.
        final OkHttpClient running = client;
        if (running != null) {
            for (Call call : running.dispatcher().runningCalls()) {
                // Only calls tagged by this instance in execute() are cancelled, so calls of other
                // instances on the same dispatcher keep running.
                if (call.request().tag() == this) {
                    call.cancel();
                }
            }
        }
    }

    private Answer execute(Request.Builder builder) throws IOException {
        // Checked before anything is built, so a cancelled sync sends no further request.
        if (cancelled) {
            throw new IOException("Cancelled");
        }

        // The tag lets cancel() pick out this instance's calls.
        builder.tag(this);

        final String token = token();
        // Without a stored token the request goes out unsigned, as the sign-in itself does.
        if (token != null) {
            builder.header(TokenRequestTransformer.HEADER, token);
        }
        if (configuration.getUserAgent() != null) {
            builder.header("User-Agent", configuration.getUserAgent());
        }
        if (configuration.getCredentials() != null) {
            builder.header("Authorization", configuration.getCredentials());
        }

        client = oa.getHttpClient().newBuilder()
                .connectTimeout(configuration.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(configuration.getWriteTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(configuration.getReadTimeout(), TimeUnit.MILLISECONDS)
                .build();

        final OARequestDelegate delegate = configuration.getRequestDelegate();
        final Request request = builder.build();

        // The response is closed here whatever happens, so an Answer only ever carries parsed
        // JSON, never the stream.
        try (Response response = delegate != null
                ? delegate.execute(client, request, null)
                : client.newCall(request).execute()) {
            final ResponseBody body = response.body();

            // A failed status keeps its code but drops the body, so the caller can tell a 401 from
            // other errors without parsing.
            if (!response.isSuccessful() || body == null) {
                return new Answer(response.code(), null);
            }

            try (InputStream stream = body.byteStream()) {
                return new Answer(response.code(), ObjectMappers.getSharedMapper().readTree(stream));
            }
        }
    }
}
