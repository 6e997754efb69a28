package com.zendelix.showcase.geo;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.Polygon;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Converts between the SDK's bounding boxes and the map's bounds.
 */
public final class BoundingBoxConverter {

    private BoundingBoxConverter() {
    }

    public static BoundingBox toBoundingBox(LatLngBounds bounds) {
        LatLng southWest = bounds.getSouthWest();
        LatLng northEast = bounds.getNorthEast();
        return BoundingBox.builder()
                .southWest(new ApiLocation(southWest.getLatitude(), southWest.getLongitude()))
                .northEast(new ApiLocation(northEast.getLatitude(), northEast.getLongitude()))
                .build();
    }

    public static LatLngBounds toLatLngBounds(BoundingBox boundingBox) {
        return LatLngBounds.from(boundingBox.getNorthEast().getLatitude(), boundingBox.getNorthEast().getLongitude(),
                boundingBox.getSouthWest().getLatitude(), boundingBox.getSouthWest().getLongitude());
    }

    /** The box's outline as a closed ring: south-west, south-east, north-east, north-west, south-west. */
    public static List<ApiLocation> toPolygon(BoundingBox boundingBox) {
        ApiLocation southWest = boundingBox.getSouthWest();
        ApiLocation northEast = boundingBox.getNorthEast();
        return Arrays.asList(
                new ApiLocation(southWest.getLatitude(), southWest.getLongitude()),
                new ApiLocation(southWest.getLatitude(), northEast.getLongitude()),
                new ApiLocation(northEast.getLatitude(), northEast.getLongitude()),
                new ApiLocation(northEast.getLatitude(), southWest.getLongitude()),
                new ApiLocation(southWest.getLatitude(), southWest.getLongitude()));
    }

    /** The GeoJSON polygon of a closed ring (e.g. {@link #toPolygon}). */
    public static Polygon toGeometry(List<ApiLocation> ring) {
        return Polygon.builder().coordinates(Collections.singletonList(ring)).build();
    }
}
