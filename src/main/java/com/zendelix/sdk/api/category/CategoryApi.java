/*
 * Asks the server for the category tree of one object type and hands back the tree from the first
 * result of the answer, using the default caching options.
 */
package com.zendelix.sdk.api.category;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultsResponse;
import com.zendelix.sdk.modules.CategoryModule;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import okhttp3.Request;

/**
 * The category module over the API server:
 * {@code GET v2/category/tree?type=<raw type>&onlyWithContent=<true|false>}.
 */
public class CategoryApi extends BaseApiX implements CategoryModule {

    public CategoryApi(OA oa, Configuration configuration) {
        super(oa, configuration);
    }

    @Override
    public BaseRequest<CategoryTree> loadTree(OoiType type, boolean onlyWithContent) {
        // type must be non-null since its raw value is read; the flag is written as "true" or
        // "false".
        Request request = new Request.Builder()
                .url(apiUrl("category/tree")
                        .addQueryParameter("type", type.mRawValue)
                        .addQueryParameter("onlyWithContent", String.valueOf(onlyWithContent))
                        .build())
                .build();

        // Null when no answer was parsed or its results are missing or empty; only the first
        // result is used.
        return RequestFactory.createSingleResultRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<CategoryTree>>() {}, getDefaultCachingOptions()));
    }
}
