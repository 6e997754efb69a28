/*
 * Provides project pages and data beyond the base project module. Portal pages are reached two
 * ways from one path built by portalPageApiName. portalPageUrl returns a page URL string tagged
 * with that path as cache key, and portalPage fetches the same path as a raw stream with default
 * caching. inquireUrl only composes a link, and loadFlightVideoMusic loads a media list with null
 * caching options.
 */
package com.zendelix.sdk.api.project;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultsResponse;
import com.zendelix.sdk.api.sync.LocalProjectDataSource;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.ooi.MediaValue;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;

/**
 * The project module over the API server, with its local data source: portal pages are
 * {@code v2/project/portalpage/<page name in lower case>} (text/html), inquiries
 * {@code v2/project/inquire/<content id>}, the flight video music {@code v2/project/music}.
 */
public class ProjectApiX extends BaseApiX implements ProjectModuleX {

    /** Marks a page URL whose content {@link #portalPage} serves from the SDK's cache. */
    private static final String API_CACHE_KEY = "apiCacheKey";

    private final LocalProjectDataSource localDataSource;

    public ProjectApiX(OAX oax, Configuration configuration, LocalProjectDataSource localDataSource) {
        super(oax, configuration);
        this.localDataSource = localDataSource;
    }

    @Override
    public String portalPageUrl(PortalPage page) {
        // The key's value is exactly the API name that portalPage requests, so the URL and the
        // fetched stream name the same page content.
        return pageUrl(portalPageApiName(page))
                .addQueryParameter(API_CACHE_KEY, portalPageApiName(page))
                .build()
                .toString();
    }

    @Override
    public BaseRequest<InputStream> portalPage(PortalPage page) {
        Request request = new Request.Builder().url(apiUrl(portalPageApiName(page)).build()).build();

        // Returns the body as a stream for the caller to read; default caching options apply here,
        // unlike in loadFlightVideoMusic.
        return createHttpStreamRequest(request, getDefaultCachingOptions());
    }

    @Override
    public String inquireUrl(OoiDetailed ooi) {
        return pageUrl("project/inquire").addPathSegment(ooi.getId()).build().toString();
    }

    @Override
    public BaseRequest<List<MediaValue>> loadFlightVideoMusic() {
        Request request = new Request.Builder().url(apiUrl("project/music").build()).build();

        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<MediaValue>>() {}, null));
    }

    /**
     * Shared by both portal page methods so the URL path and the cache key stay identical;
     * Locale.ROOT keeps the lower-casing independent of the device locale.
     */
    private static String portalPageApiName(PortalPage page) {
        return "project/portalpage/" + page.name().toLowerCase(Locale.ROOT);
    }
}
