/*
 * Builds one GET request for the category tree of a content type, with the type's raw value as the
 * type query parameter. The response is read as a ResultsResponse of CategoryTree and then passed
 * to RequestFactory.createSingleResultRequest.
 */
package com.zendelix.sdk.api.routing;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultsResponse;
import com.zendelix.sdk.modules.RoutingModule;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import okhttp3.Request;

/**
 * The routing module over the API server: {@code GET v2/routing/tree?type=<raw type>}.
 */
public class RoutingApi extends BaseApiX implements RoutingModule {

    public RoutingApi(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }

    @Override
    public BaseRequest<CategoryTree> loadTree(OoiType type) {
        // The type must not be null, because its mRawValue is read directly; a null type throws
        // NullPointerException before any request is built.
        Request request = new Request.Builder()
                .url(apiUrl("routing/tree").addQueryParameter("type", type.mRawValue).build())
                .build();

        // This request gets getDefaultCachingOptions(), whereas the search requests in SearchApi
        // pass null.
        return RequestFactory.createSingleResultRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<CategoryTree>>() {}, getDefaultCachingOptions()));
    }
}
