/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): between screen pixels and positions,
 * in Web Mercator as the SDK projects: the world is 512 logical pixels wide at zoom 0 and twice as
 * wide at each zoom level; the camera target shows at the middle of the padded view, turned by the
 * bearing (tilt is not drawn by the stand-in).
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {

    static final double TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.05112877980659;
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137;

    private final MapboxMap mapboxMap;
    private final MapView mapView;

    Projection(MapboxMap mapboxMap, MapView mapView) {
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double world = worldSize(camera.zoom);
        double dx = (mercatorX(location.getLongitude()) - mercatorX(camera.target.getLongitude())) * world;
        double dy = (mercatorY(location.getLatitude()) - mercatorY(camera.target.getLatitude())) * world;
        double angle = Math.toRadians(camera.bearing);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new PointF((float) (centerX(camera) + dx * cos + dy * sin),
                (float) (centerY(camera) - dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double world = worldSize(camera.zoom);
        double sx = point.x - centerX(camera);
        double sy = point.y - centerY(camera);
        double angle = Math.toRadians(camera.bearing);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x = mercatorX(camera.target.getLongitude()) + (sx * cos - sy * sin) / world;
        double y = mercatorY(camera.target.getLatitude()) + (sx * sin + sy * cos) / world;
        return new LatLng(latitude(y), longitude(x));
    }

    public VisibleRegion getVisibleRegion() {
        return getVisibleRegion(true);
    }

    /** The region the view shows; without ignorePadding, only the part inside the camera padding. */
    public VisibleRegion getVisibleRegion(boolean ignorePadding) {
        double[] padding = ignorePadding ? new double[4] : padding(mapboxMap.getCameraPosition());
        float left = (float) padding[0];
        float top = (float) padding[1];
        float right = (float) (mapView.getWidth() - padding[2]);
        float bottom = (float) (mapView.getHeight() - padding[3]);
        LatLng farLeft = fromScreenLocation(new PointF(left, top));
        LatLng farRight = fromScreenLocation(new PointF(right, top));
        LatLng nearLeft = fromScreenLocation(new PointF(left, bottom));
        LatLng nearRight = fromScreenLocation(new PointF(right, bottom));
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(farLeft).include(farRight).include(nearLeft).include(nearRight).build();
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, bounds);
    }

    /** Metres one screen pixel spans at this latitude and the camera's zoom. */
    public double getMetersPerPixelAtLatitude(double latitude) {
        double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        return Math.cos(Math.toRadians(clamped)) * EARTH_CIRCUMFERENCE
                / worldSize(mapboxMap.getCameraPosition().zoom);
    }

    double worldSize(double zoom) {
        return TILE_SIZE * mapView.getPixelRatio() * Math.pow(2, zoom);
    }

    float centerX(CameraPosition camera) {
        double[] padding = padding(camera);
        return (float) (padding[0] + (mapView.getWidth() - padding[0] - padding[2]) / 2);
    }

    float centerY(CameraPosition camera) {
        double[] padding = padding(camera);
        return (float) (padding[1] + (mapView.getHeight() - padding[1] - padding[3]) / 2);
    }

    private static double[] padding(CameraPosition camera) {
        return camera.padding != null ? camera.padding : new double[4];
    }

    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double mercatorY(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2;
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
