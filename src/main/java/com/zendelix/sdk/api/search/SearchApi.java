package com.zendelix.sdk.api.search;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultsResponse;
import com.zendelix.sdk.modules.SearchModule;
import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.objects.search.Suggestion;

import java.util.List;

import okhttp3.Request;

/**
 * The search module over the API server: {@code GET v2/geosearch/regions?bbox=}, whose results are
 * regions with {@code id}, {@code title} and {@code bbox}, and {@code GET v2/suggest?q=&type=}, whose
 * results are suggestions ({@link Suggestion}).
 */
public class SearchApi extends BaseApiX implements SearchModule {

    public SearchApi(OA oa, Configuration configuration) {
        super(oa, configuration);
    }

    @Override
    public BaseRequest<List<GeoRegion>> loadRegions(RegionsQuery query) {
        // The query's parameters go onto the endpoint's base URL.
        Request request = new Request.Builder()
                .url(query.addQueryParameters(apiUrl("geosearch/regions")).build())
                .build();

        // Yields the whole results list. Passes null caching options, unlike RoutingApi, which
        // passes its defaults.
        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<GeoRegion>>() {}, null));
    }

    @Override
    public BaseRequest<List<Suggestion>> suggest(SuggestQuery query) {
        Request request = new Request.Builder()
                .url(query.addQueryParameters(apiUrl("suggest")).build())
                .build();

        // Same shape as loadRegions: a results list, with null caching options.
        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<Suggestion>>() {}, null));
    }
}
