/*
 * Loads the platform's reference lists and builds icon image URLs. Each loader issues a GET under
 * the API URL and reads the body as a ResultsResponse of its element type with the default caching
 * options. It then wraps that in RequestFactory.createResultsRequest. Only loadWaypointIcons
 * starts its request itself, through async with the listener; the other loaders return the request
 * for the caller to run. iconFontIconUrl sends nothing and only composes a URL string.
 */
package com.zendelix.sdk.api.platformdata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultsResponse;
import com.zendelix.sdk.api.image.IconFontIconQuery;
import com.zendelix.sdk.modules.PlatformDataModule;
import com.zendelix.sdk.objects.ooi.TagGroup;
import com.zendelix.sdk.objects.ooi.WaypointIcon;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.objects.platformdata.ResolvableView;

import java.util.List;

import okhttp3.Request;

/**
 * The platform data module over the API server: {@code GET v2/platformdata/waypointicons},
 * {@code GET v2/platformdata/countrycodes}, {@code outdoorqualifications}, {@code licenses}, {@code taggroups/<category id>} and
 * {@code resolvableviews/<category id>}; icon images are
 * {@code v2/platformdata/iconfonticon/<name>?color=&density=}.
 */
public class PlatformDataApi extends BaseApiX implements PlatformDataModule {

    public PlatformDataApi(OA oa, Configuration configuration) {
        super(oa, configuration);
    }

    /**
     * Returns nothing: the request is started here via async, and its result is delivered to the
     * listener.
     */
    @Override
    public void loadWaypointIcons(ResultListener<List<WaypointIcon>> listener) {
        Request request = new Request.Builder().url(apiUrl("platformdata/waypointicons").build()).build();

        RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<WaypointIcon>>() {}, getDefaultCachingOptions()))
                .async(listener);
    }

    @Override
    public BaseRequest<List<PlatformDataObject>> loadCountryCodes() {
        Request request = new Request.Builder().url(apiUrl("platformdata/countrycodes").build()).build();

        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<PlatformDataObject>>() {}, getDefaultCachingOptions()));
    }

    @Override
    public BaseRequest<List<OutdoorQualificationCountry>> loadOutdoorQualifications() {
        Request request = new Request.Builder().url(apiUrl("platformdata/outdoorqualifications").build()).build();

        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<OutdoorQualificationCountry>>() {}, getDefaultCachingOptions()));
    }

    /**
     * Generic loader for any platformdata list by name. addPathSegment percent-encodes the name,
     * so a value like "a/b" becomes the single segment a%2Fb rather than two path levels.
     */
    @Override
    public BaseRequest<List<PlatformDataObject>> loadPlatformData(String name) {
        Request request = new Request.Builder().url(apiUrl("platformdata").addPathSegment(name).build()).build();

        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<PlatformDataObject>>() {}, getDefaultCachingOptions()));
    }

    /**
     * The category id becomes the last path segment, giving platformdata/taggroups/<categoryId>;
     * resolvable views below use the same shape.
     */
    @Override
    public BaseRequest<List<TagGroup>> loadTagGroups(String categoryId) {
        Request request = new Request.Builder().url(apiUrl("platformdata/taggroups").addPathSegment(categoryId).build()).build();

        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<TagGroup>>() {}, getDefaultCachingOptions()));
    }

    @Override
    public BaseRequest<List<ResolvableView>> loadResolvableViews(String categoryId) {
        Request request = new Request.Builder().url(apiUrl("platformdata/resolvableviews").addPathSegment(categoryId).build()).build();

        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<ResolvableView>>() {}, getDefaultCachingOptions()));
    }

    /**
     * Starts from pageUrl, not apiUrl, and returns a string without sending anything. The query
     * must carry a name, since addPathSegment rejects null. The query then appends its own
     * parameters; for example, a color of 0xFF336699 was stored as color=336699, with the alpha
     * byte dropped.
     */
    @Override
    public String iconFontIconUrl(IconFontIconQuery query) {
        return query.addQueryParameters(pageUrl("platformdata/iconfonticon").addPathSegment(query.getName()))
                .build()
                .toString();
    }
}
