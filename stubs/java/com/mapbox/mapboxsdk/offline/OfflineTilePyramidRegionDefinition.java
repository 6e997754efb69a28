/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): a region of a style's tiles inside
 * bounds, from a minimum to a maximum zoom.
 */
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineTilePyramidRegionDefinition implements OfflineRegionDefinition {

    private final String styleURL;
    private final LatLngBounds bounds;
    private final double minZoom;
    private final double maxZoom;
    private final float pixelRatio;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        this.styleURL = styleURL;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pixelRatio = pixelRatio;
    }

    @Override
    public LatLngBounds getBounds() {
        return bounds;
    }

    /**
     * The number of Web-Mercator tiles that cover the bounds on every whole zoom level of the
     * range.
     */
    long countTiles() {
        long count = 0;
        for (int zoom = (int) Math.floor(minZoom); zoom <= (int) Math.ceil(maxZoom); zoom++) {
            int west = tileX(bounds.getSouthWest().getLongitude(), zoom);
            int east = tileX(bounds.getNorthEast().getLongitude(), zoom);
            int north = tileY(bounds.getNorthEast().getLatitude(), zoom);
            int south = tileY(bounds.getSouthWest().getLatitude(), zoom);
            count += (long) (east - west + 1) * (south - north + 1);
        }
        return count;
    }

    private static int tileX(double longitude, int zoom) {
        int tiles = 1 << zoom;
        return Math.min(tiles - 1, Math.max(0, (int) Math.floor((longitude + 180) / 360 * tiles)));
    }

    private static int tileY(double latitude, int zoom) {
        int tiles = 1 << zoom;
        double radians = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        double y = (1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI) / 2 * tiles;
        return Math.min(tiles - 1, Math.max(0, (int) Math.floor(y)));
    }
}
