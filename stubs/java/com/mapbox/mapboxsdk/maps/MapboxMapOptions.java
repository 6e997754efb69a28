/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): how a MapView starts: its first camera
 * and whether the SDK's own logo, compass and attribution show (the stand-in draws none of them).
 */
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.camera.CameraPosition;

public class MapboxMapOptions {

    private CameraPosition cameraPosition;
    private boolean logoEnabled = true;
    private boolean compassEnabled = true;
    private boolean attributionEnabled = true;

    public MapboxMapOptions camera(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
        return this;
    }

    public MapboxMapOptions logoEnabled(boolean enabled) {
        this.logoEnabled = enabled;
        return this;
    }

    public MapboxMapOptions compassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
        return this;
    }

    public MapboxMapOptions attributionEnabled(boolean enabled) {
        this.attributionEnabled = enabled;
        return this;
    }

    public CameraPosition getCamera() {
        return cameraPosition;
    }

    public boolean getLogoEnabled() {
        return logoEnabled;
    }

    public boolean getCompassEnabled() {
        return compassEnabled;
    }

    public boolean getAttributionEnabled() {
        return attributionEnabled;
    }
}
