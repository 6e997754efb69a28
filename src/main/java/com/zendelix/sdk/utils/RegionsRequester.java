/*
 * Plugs the search module into ContinuousRequester: the base class decides when to ask, and
 * createRequest only turns the given query into the module's region request.
 */
package com.zendelix.sdk.utils;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.search.RegionsQuery;
import com.zendelix.sdk.modules.SearchModule;
import com.zendelix.sdk.objects.search.GeoRegion;

import java.util.List;

/**
 * Finds the regions of the visible map area while the map moves.
 */
public class RegionsRequester extends ContinuousRequester<RegionsQuery, List<GeoRegion>> {

    /**
     * Kept for the requester's whole lifetime, so every query goes through this one module.
     */
    private final SearchModule searchModule;

    public RegionsRequester(SearchModule searchModule) {
        this.searchModule = searchModule;
    }

    @Override
    protected BaseRequest<List<GeoRegion>> createRequest(RegionsQuery query) {
        return searchModule.loadRegions(query);
    }
}
