/*
 * Keeps one camera position in a private SharedPreferences file. save writes the target, zoom,
 * bearing and tilt, and load builds a CameraPosition back from them. Each double is stored as its
 * raw long bits, because SharedPreferences has no double type and a float would lose precision.
 */
package com.zendelix.showcase.map;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * The camera the map last showed, kept across starts so the map opens where the user left it.
 */
class MapCameraStore {

    private static final String PREFERENCES_NAME = "map_camera";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_ZOOM = "zoom";
    private static final String KEY_BEARING = "bearing";
    private static final String KEY_TILT = "tilt";

    private final SharedPreferences preferences;

    MapCameraStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    void save(@Nullable CameraPosition position) {
        // A position without a target is skipped, so the camera saved before stays.
        if (position == null || position.target == null) {
            return;
        }
        // All five keys go through one editor; apply updates memory at once and writes to disk in
        // the background.
        preferences.edit()
                .putLong(KEY_LATITUDE, Double.doubleToRawLongBits(position.target.getLatitude()))
                .putLong(KEY_LONGITUDE, Double.doubleToRawLongBits(position.target.getLongitude()))
                .putLong(KEY_ZOOM, Double.doubleToRawLongBits(position.zoom))
                .putLong(KEY_BEARING, Double.doubleToRawLongBits(position.bearing))
                .putLong(KEY_TILT, Double.doubleToRawLongBits(position.tilt))
                .apply();
    }

    /** Null until a camera has been saved. */
    @Nullable
    CameraPosition load() {
        // The latitude key stands for all five, because save always writes them together.
        if (!preferences.contains(KEY_LATITUDE)) {
            return null;
        }
        return new CameraPosition.Builder()
                .target(new LatLng(read(KEY_LATITUDE), read(KEY_LONGITUDE)))
                .zoom(read(KEY_ZOOM))
                .bearing(read(KEY_BEARING))
                .tilt(read(KEY_TILT))
                .build();
    }

    private double read(String key) {
        // A missing key reads as 0 bits, which is 0.0.
        return Double.longBitsToDouble(preferences.getLong(key, 0));
    }
}
