/*
 * Builds the requests that load the filter settings for a filter type and the search settings.
 * Both are cached with the default caching options, and both read a results envelope and return
 * its list. The filter settings URL always carries the type and the quantity format, plus the
 * category only when one is given.
 */
package com.zendelix.sdk.api.filter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultsResponse;
import com.zendelix.sdk.modules.FilterModule;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.search.SearchSetting;

import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * The filter module over the API server:
 * {@code GET v2/filter/settings?type=<filter type>[&category=<id>]&quantityFormat=<metric|imperial>}
 * and {@code GET v2/search/settings}.
 */
public class FilterApiX extends BaseApiX implements FilterModule {

    public FilterApiX(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }

    @Override
    public BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType type, String category, FilterQuery.QuantityFormat quantityFormat) {
        // type and quantityFormat must be non-null, since their raw values are read directly.
        HttpUrl.Builder url = apiUrl("filter/settings")
                .addQueryParameter("type", type.mRawValue)
                .addQueryParameter("quantityFormat", quantityFormat.mRawValue);
        // A null category leaves the parameter out, so the request carries only type and
        // quantityFormat.
        if (category != null) {
            url.addQueryParameter("category", category);
        }
        Request request = new Request.Builder().url(url.build()).build();

        // Cached with the default options, as the search settings are below.
        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<FilterSetting>>() {}, getDefaultCachingOptions()));
    }

    @Override
    public BaseRequest<List<SearchSetting>> loadSearchSettings() {
        Request request = new Request.Builder().url(apiUrl("search/settings").build()).build();

        // The search settings request has no parameters, so every call builds the same URL.
        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<SearchSetting>>() {}, getDefaultCachingOptions()));
    }
}
