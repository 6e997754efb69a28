package com.zendelix.showcase.map.content;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * A camera that shows the bounds whole inside the map less the padding, zoomed in to at least the
 * minimum zoom (when given).
 */
public class BoundsCameraUpdate implements CameraUpdate {

    private final LatLngBounds bounds;
    private final int[] padding;
    private final Double minZoom;

    public BoundsCameraUpdate(LatLngBounds bounds, int paddingStart, int paddingTop, int paddingEnd, int paddingBottom, Double minZoom) {
        this.bounds = bounds;
        // Kept in the order left, top, right, bottom, which is how getCameraForLatLngBounds reads
        // it. Start and end are taken as left and right.
        this.padding = new int[]{paddingStart, paddingTop, paddingEnd, paddingBottom};
        this.minZoom = minZoom;
    }

    /** Null while the map has no size yet. */
    @Override
    public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
        CameraPosition fitted = mapboxMap.getCameraForLatLngBounds(bounds, padding);
        // Zoom is only raised, never lowered. E.g. a fit at 9.5 with a minimum of 12 gives 12, and
        // the bounds may then reach past the padding. A fit at 14 stays 14.
        if (fitted == null || minZoom == null || fitted.zoom >= minZoom) {
            return fitted;
        }
        return new CameraPosition.Builder(fitted).zoom(minZoom).build();
    }
}
