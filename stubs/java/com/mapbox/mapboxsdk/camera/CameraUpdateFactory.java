/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): the camera changes the app asks for.
 * Values a position leaves unset (-1, null) keep the map's current ones.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return mapboxMap -> merge(mapboxMap.getCameraPosition(), position);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(zoom).build());
    }

    private static CameraPosition merge(CameraPosition current, CameraPosition change) {
        CameraPosition.Builder builder = new CameraPosition.Builder(current);
        if (change.target != null) {
            builder.target(change.target);
        }
        if (change.zoom >= 0) {
            builder.zoom(change.zoom);
        }
        if (change.tilt >= 0) {
            builder.tilt(change.tilt);
        }
        if (change.bearing >= 0) {
            builder.bearing(change.bearing);
        }
        if (change.padding != null) {
            builder.padding(change.padding[0], change.padding[1], change.padding[2], change.padding[3]);
        }
        return builder.build();
    }
}
