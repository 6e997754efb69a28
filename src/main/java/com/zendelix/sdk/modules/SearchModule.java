package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.search.RegionsQuery;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.objects.search.Suggestion;

import java.util.List;

/**
 * Search module of the SDK.
 */
public interface SearchModule {

    /** The regions in the query's area. */
    BaseRequest<List<GeoRegion>> loadRegions(RegionsQuery query);

    /** The type-ahead suggestions for the query's text. */
    BaseRequest<List<Suggestion>> suggest(SuggestQuery query);
}
