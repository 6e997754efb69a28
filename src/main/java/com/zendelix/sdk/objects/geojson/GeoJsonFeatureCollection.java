package com.zendelix.sdk.objects.geojson;

public class GeoJsonFeatureCollection {
}
