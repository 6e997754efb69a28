package com.zendelix.sdk.api.requests;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OARequestDelegate;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.coroutine.CachingOptions;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Puts the content context on every API request (one whose path has an API name): the project
 * ({@code project}) and the content language ({@code lang}) of the SDK's configuration. Other
 * requests (tiles, files of other hosts) pass unchanged.
 */
public class CmsRequestDelegate implements OARequestDelegate {

    /**
     * The slashes on both sides make only a whole path segment match, e.g. "/v2/" but not "/v20/".
     */
    private static final String VERSION_PREFIX = "/" + BaseApiX.API_VERSION + "/";

    private final OARequestDelegate delegate;
    /**
     * Volatile so an instance set on one thread is seen by requests running on others.
     */
    private volatile OA oa;

    public CmsRequestDelegate(OARequestDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * @param encodedPath a URL path, e.g. "/v2/geosearch/regions"
     * @return the API name, the path after the API version prefix (e.g. "geosearch/regions"), or
     * null when the path has no version prefix or nothing after it
     */
    public static String extractApiName(String encodedPath) {
        final int index = encodedPath.indexOf(VERSION_PREFIX);

        // A bare version path gives null, e.g. "/v2/": index 0 plus prefix length 4 equals length
        // 4.
        if (index < 0 || index + VERSION_PREFIX.length() == encodedPath.length()) {
            return null;
        }

        // Only the first occurrence counts: "/base/v2/ooi" gives "ooi".
        return encodedPath.substring(index + VERSION_PREFIX.length());
    }

    @Override
    public void setOA(OA oa) {
        this.oa = oa;
        delegate.setOA(oa);
    }

    @Override
    public Response execute(OkHttpClient client, Request request, CachingOptions cachingOptions) throws IOException {
        if (extractApiName(request.url().encodedPath()) == null) {
            return delegate.execute(client, request, cachingOptions);
        }

        // Requires setOA to have been called before the first API request.
        final Configuration configuration = oa.getConfiguration();

        // setQueryParameter replaces any project or lang already on the URL, so the
        // configuration's values always win.
        return delegate.execute(client, request.newBuilder()
                .url(request.url().newBuilder()
                        .setQueryParameter("project", configuration.getProject())
                        .setQueryParameter("lang", configuration.getLocale().getLanguage())
                        .build())
                .build(), cachingOptions);
    }
}
