package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.PagedResultsResponse;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.weather.WeatherForecast;

import java.util.List;

/**
 * Contents module of the SDK.
 */
public interface ContentsModule {

    /** The content object; null when it is unknown or cannot be loaded. */
    BaseRequest<OoiDetailed> loadOoi(String id);

    /** The regions' snippets, in the given order; unknown ids are left out. */
    BaseRequest<List<RegionSnippet>> loadRegionSnippets(List<String> ids);

    /** The content objects' snippets, in the given order; unknown ids are left out. */
    BaseRequest<List<OoiSnippet>> loadOoiSnippets(List<String> ids);

    /** One page of the search's results (with the total count). */
    BaseRequest<PagedResultsResponse<OoiSnippet>> search(FilterQueryX query, int offset, int count);

    /** One page of the content related to an object (its comments, answers, questions ...), with the total count. */
    BaseRequest<PagedResultsResponse<OoiSnippet>> related(RelatedQuery query, int offset, int count);

    /** The weather forecast at the content object; null when it has none or it cannot be loaded. */
    BaseRequest<WeatherForecast> loadWeather(String id);
}
