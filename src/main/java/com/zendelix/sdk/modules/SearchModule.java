package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.search.RegionsQuery;
import com.zendelix.sdk.objects.search.GeoRegion;

import java.util.List;

/**
 * Search module of the SDK.
 */
public interface SearchModule {

    /** The regions in the query's area. */
    BaseRequest<List<GeoRegion>> loadRegions(RegionsQuery query);
}
