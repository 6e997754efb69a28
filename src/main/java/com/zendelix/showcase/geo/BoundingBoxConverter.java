package com.zendelix.showcase.geo;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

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
}
