package com.zendelix.sdk.api.requests;

import com.zendelix.sdk.OA;

import okhttp3.Request;

/**
 * Asks the server for fuzzy matching: adds the query parameter {@code fuzzy=true}.
 */
public interface RLocRequestTransformer extends RequestTransformer {

    String PARAMETER = "fuzzy";

    @Override
    default Request transform(Request request, OA oa) {
        // setQueryParameter replaces an existing fuzzy value, so the URL never carries two.
        return request.newBuilder()
                .url(request.url().newBuilder().setQueryParameter(PARAMETER, "true").build())
                .build();
    }
}
