/*
 * Converts between the map library's LatLngBounds and the SDK's BoundingBox, and turns either into
 * an SDK polygon. toGeometry for bounds chains toBoundingBox and toPolygon. The list overload of
 * toLatLngBounds gathers each box's two corners, builds one box from them and passes it to the
 * single-box overload.
 */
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

    /**
     * Only the two corners are copied, unchanged; the other two corners follow from them wherever
     * they are needed.
     */
    public static BoundingBox toBoundingBox(LatLngBounds bounds) {
        LatLng southWest = bounds.getSouthWest();
        LatLng northEast = bounds.getNorthEast();
        return BoundingBox.builder()
                .southWest(new ApiLocation(southWest.getLatitude(), southWest.getLongitude()))
                .northEast(new ApiLocation(northEast.getLatitude(), northEast.getLongitude()))
                .build();
    }

    /** The box as a closed polygon: south-west, south-east, north-east, north-west, south-west. */
    public static com.zendelix.sdk.objects.geojson.Polygon toPolygon(BoundingBox box) {
        // For example, south-west (47.4, 10.9) and north-east (47.5, 11.0) give the ring (47.4,
        // 10.9), (47.4, 11.0), (47.5, 11.0), (47.5, 10.9), (47.4, 10.9). The first point is
        // repeated so the ring closes, and the singleton list makes it the only ring.
        ApiLocation southWest = box.getSouthWest();
        ApiLocation northEast = box.getNorthEast();
        return com.zendelix.sdk.objects.geojson.Polygon.builder()
                .coordinates(java.util.Collections.singletonList(java.util.Arrays.asList(
                        southWest,
                        new ApiLocation(southWest.getLatitude(), northEast.getLongitude()),
                        northEast,
                        new ApiLocation(northEast.getLatitude(), southWest.getLongitude()),
                        southWest)))
                .build();
    }

    /** The bounds as a polygon geometry (e.g. to measure their area). */
    public static com.zendelix.sdk.objects.geojson.GeoJson toGeometry(LatLngBounds bounds) {
        return toPolygon(toBoundingBox(bounds));
    }

    /** A polygon is a geometry of its own. */
    public static com.zendelix.sdk.objects.geojson.GeoJson toGeometry(com.zendelix.sdk.objects.geojson.Polygon polygon) {
        return polygon;
    }

    /** The bounds around all the boxes; null for none. */
    public static LatLngBounds toLatLngBounds(java.util.List<BoundingBox> boxes) {
        java.util.List<ApiLocation> corners = new java.util.ArrayList<>();
        // A null list is read as empty. The box is then built from no corners, and the south-west
        // check below returns null instead of passing it on.
        for (BoundingBox box : boxes != null ? boxes : java.util.Collections.<BoundingBox>emptyList()) {
            corners.add(box.getSouthWest());
            corners.add(box.getNorthEast());
        }
        BoundingBox all = BoundingBox.builder().points(corners).build();
        return all.getSouthWest() != null ? toLatLngBounds(all) : null;
    }

    public static LatLngBounds toLatLngBounds(BoundingBox boundingBox) {
        // LatLngBounds.from takes the north latitude, east longitude, south latitude and west
        // longitude in that order, so the north-east corner comes first.
        return LatLngBounds.from(boundingBox.getNorthEast().getLatitude(), boundingBox.getNorthEast().getLongitude(),
                boundingBox.getSouthWest().getLatitude(), boundingBox.getSouthWest().getLongitude());
    }
}
