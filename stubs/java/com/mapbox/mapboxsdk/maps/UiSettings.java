/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): which gestures the map follows and
 * whether a tap beside the markers deselects them. MapView reads these when it handles touches.
 */
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {

    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean deselectMarkersOnTap = true;

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
        zoomGesturesEnabled = enabled;
        rotateGesturesEnabled = enabled;
        tiltGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setDeselectMarkersOnTap(boolean deselect) {
        deselectMarkersOnTap = deselect;
    }

    public boolean isDeselectMarkersOnTap() {
        return deselectMarkersOnTap;
    }
}
