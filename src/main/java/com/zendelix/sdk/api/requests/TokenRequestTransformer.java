package com.zendelix.sdk.api.requests;

import android.content.Context;

import com.zendelix.sdk.OA;
import com.zendelix.sdk.api.BaseApiX;

import okhttp3.Request;

/**
 * Adds the logged-in user's token (from the SDK store) as the {@code X-Token} header; requests go
 * unchanged while nobody is logged in.
 */
public interface TokenRequestTransformer extends RequestTransformer {

    String HEADER = "X-Token";

    @Override
    default Request transform(Request request, OA oa) {
        // The store is read on every request, so a login or logout counts from the next request
        // on.
        final String token = oa.getContext()
                .getSharedPreferences(BaseApiX.STORE_NAME, Context.MODE_PRIVATE)
                .getString(BaseApiX.KEY_TOKEN, null);

        if (token == null) {
            return request;
        }

        // header() replaces any X-Token already on the request instead of adding a second one.
        return request.newBuilder().header(HEADER, token).build();
    }
}
