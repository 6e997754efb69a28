/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): told when the camera stops following
 * the location (a drag on the map) and when its tracking mode changes.
 */
package com.mapbox.mapboxsdk.location;

public interface OnCameraTrackingChangedListener {

    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
