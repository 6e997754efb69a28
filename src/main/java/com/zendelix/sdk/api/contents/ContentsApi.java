/*
 * Turns content lookups into request objects against the API server. A single detailed object or
 * weather forecast is unwrapped from a results envelope to one item. Snippets are fetched in one
 * call for a comma-joined id list and cached with the default options. Search and related queries
 * share searchPage, which adds paging to a URL the query has already filled. A null or empty id
 * list skips the network and yields a ResultRequest holding an empty list.
 */
package com.zendelix.sdk.api.contents;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.PagedResultsResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.ResultsResponse;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.modules.ContentsModule;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.weather.WeatherForecast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * The contents module over the API server: {@code GET v2/contents/<id>},
 * {@code GET v2/snippets/<id>,<id>...}, {@code GET v2/search?<query>&offset=&count=},
 * {@code GET v2/weather/<id>}.
 */
public class ContentsApi extends BaseApiX implements ContentsModule {

    public ContentsApi(OA oa, Configuration configuration) {
        super(oa, configuration);
    }

    @Override
    public BaseRequest<OoiDetailed> loadOoi(String id) {
        Request request = new Request.Builder()
                .url(apiUrl("contents").addPathSegment(id).build())
                .build();

        // Read as a results envelope and reduced to its single detailed object; no caching options
        // are passed.
        return RequestFactory.createSingleResultRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<OoiDetailed>>() {}, null));
    }

    @Override
    public BaseRequest<List<RegionSnippet>> loadRegionSnippets(List<String> ids) {
        // A null or empty list returns a ResultRequest over a new empty list instead of calling
        // snippets with an empty path segment.
        if (ids == null || ids.isEmpty()) {
            return new ResultRequest<List<RegionSnippet>>(new ArrayList<>());
        }

        // All ids go into one path segment; for example, ids a and b request snippets/a,b.
        Request request = new Request.Builder()
                .url(apiUrl("snippets").addPathSegment(String.join(",", ids)).build())
                .build();

        // Snippets use the default caching options, while the other lookups in this class pass
        // null.
        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<RegionSnippet>>() {}, getDefaultCachingOptions()));
    }

    @Override
    public BaseRequest<List<OoiSnippet>> loadOoiSnippets(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return new ResultRequest<List<OoiSnippet>>(new ArrayList<>());
        }

        // Same comma-joined lookup as for region snippets; only the type the results are read as
        // differs.
        Request request = new Request.Builder()
                .url(apiUrl("snippets").addPathSegment(String.join(",", ids)).build())
                .build();

        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<OoiSnippet>>() {}, getDefaultCachingOptions()));
    }

    @Override
    public BaseRequest<PagedResultsResponse<OoiSnippet>> search(FilterQueryX query, int offset, int count) {
        // The query first writes its own parameters onto the search URL, and searchPage then sets
        // offset and count on top.
        return searchPage(query.addQueryParameters(apiUrl("search")), offset, count);
    }

    @Override
    public BaseRequest<PagedResultsResponse<OoiSnippet>> related(RelatedQuery query, int offset, int count) {
        // Related content uses the same search endpoint; only the parameters the RelatedQuery
        // writes differ.
        return searchPage(query.addQueryParameters(apiUrl("search")), offset, count);
    }

    /** One page of the search endpoint at this url (the query's parameters already set). */
    private BaseRequest<PagedResultsResponse<OoiSnippet>> searchPage(HttpUrl.Builder url, int offset, int count) {
        // setQueryParameter replaces any offset or count already on the URL, so the arguments win;
        // for example, offset 20 and count 10 give offset=20&count=10.
        Request request = new Request.Builder()
                .url(url
                        .setQueryParameter("offset", String.valueOf(offset))
                        .setQueryParameter("count", String.valueOf(count))
                        .build())
                .build();

        // The paged response is returned whole, without a RequestFactory unwrapping step, and no
        // caching options are passed.
        return createBaseRequest(request, new TypeReference<PagedResultsResponse<OoiSnippet>>() {}, null);
    }

    @Override
    public BaseRequest<WeatherForecast> loadWeather(String id) {
        Request request = new Request.Builder()
                .url(apiUrl("weather").addPathSegment(id).build())
                .build();

        // Like loadOoi, this lookup is an id path segment reduced to the single result of the
        // envelope.
        return RequestFactory.createSingleResultRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<WeatherForecast>>() {}, null));
    }
}
