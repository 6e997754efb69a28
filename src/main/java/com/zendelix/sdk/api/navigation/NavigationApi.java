/*
 * Turns a geometry or a tour stored on the server into navigation data. Both public methods build
 * an okhttp request whose URL carries the NavigationQuery parameters. They then share load, which
 * reads the response as a ResultsResponse of GeoJSON feature collections and wraps it with
 * RequestFactory.createSingleResultRequest. The posted variant first serialises the GeoJSON with
 * the shared Jackson mapper.
 */
package com.zendelix.sdk.api.navigation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultsResponse;
import com.zendelix.sdk.api.sync.LocalNavigationDataSource;
import com.zendelix.sdk.modules.NavigationModule;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The navigation module over the API server (with its own timeouts), with its local data source:
 * {@code GET v2/navigation/geojson/<id>?<query>} for a tour or track on the server,
 * {@code POST v2/navigation/geojson?<query>} with the GeoJSON as body for any geometry; both answer
 * {@code {"results":[<FeatureCollection>]}}.
 */
public class NavigationApi extends BaseApiX implements NavigationModule {

    /**
     * Content type sent with the serialised GeoJSON in the POST body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final LocalNavigationDataSource localDataSource;

    public NavigationApi(OAX oax, Configuration configuration, LocalNavigationDataSource localDataSource) {
        super(oax, configuration);
        this.localDataSource = localDataSource;
    }

    @Override
    public BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(GeoJson geoJson, NavigationQuery query) {
        final byte[] body;

        // Serialisation runs before any request exists, so a geometry Jackson cannot write fails
        // right here as an IllegalArgumentException, not inside the returned request.
        try {
            body = ObjectMappers.getSharedMapper().writeValueAsBytes(geoJson);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("GeoJSON cannot be written", e);
        }

        Request request = new Request.Builder()
                .url(query.addQueryParameters(apiUrl("navigation/geojson")).build())
                .post(RequestBody.create(JSON, body))
                .build();

        return load(request);
    }

    @Override
    public BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(String id, NavigationQuery query) {
        // A GET to navigation/geojson/<id>; addPathSegment percent-encodes the id, so it always
        // stays one path segment.
        Request request = new Request.Builder()
                .url(query.addQueryParameters(apiUrl("navigation/geojson").addPathSegment(id)).build())
                .build();

        return load(request);
    }

    /**
     * Caching options are null here, while the platform data and project page loaders pass
     * getDefaultCachingOptions().
     */
    private BaseRequest<GeoJsonFeatureCollection> load(Request request) {
        return RequestFactory.createSingleResultRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<GeoJsonFeatureCollection>>() {}, null));
    }
}
