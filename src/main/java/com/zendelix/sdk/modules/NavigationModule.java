package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.navigation.NavigationQuery;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;

/**
 * Navigation module of the SDK: routes prepared for turn-by-turn navigation.
 */
public interface NavigationModule {

    /** The route of the geometry prepared for navigation; null when it fails. */
    BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(GeoJson geoJson, NavigationQuery query);

    /** The route of the content object (a tour or track on the server) prepared for navigation. */
    BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(String id, NavigationQuery query);
}
