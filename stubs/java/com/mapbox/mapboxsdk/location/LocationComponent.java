/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): the user's location on the map. It
 * keeps the last location it was given, the camera and render modes, and while a tracking camera
 * mode is on it moves the camera to each new location (turned to the heading in the GPS mode);
 * a drag on the map ends tracking. No puck is drawn, and no location
 * engine runs: locations come in through forceLocationUpdate.
 */
package com.mapbox.mapboxsdk.location;

import android.graphics.PointF;
import android.location.Location;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationComponent {

    /** The SDK's camera modes (`location.modes.CameraMode`). */
    private static final int CAMERA_NONE = 8;
    private static final int CAMERA_NONE_COMPASS = 16;
    private static final int CAMERA_NONE_GPS = 22;
    private static final int CAMERA_TRACKING_COMPASS = 32;
    private static final int CAMERA_TRACKING_GPS = 34;
    private static final int CAMERA_TRACKING_GPS_NORTH = 36;
    /** The SDK's normal render mode (`location.modes.RenderMode.NORMAL`). */
    private static final int RENDER_NORMAL = 18;

    private final MapboxMap mapboxMap;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new CopyOnWriteArrayList<>();
    private final List<OnLocationClickListener> locationClickListeners = new CopyOnWriteArrayList<>();
    /** Touch slop around the location, in pixels. */
    private static final float LOCATION_TOUCH_SLOP = 48;

    private LocationComponentActivationOptions activationOptions;
    private boolean enabled;
    private CompassEngine compassEngine;
    private Location lastLocation;
    private int cameraMode = CAMERA_NONE;
    private int renderMode = RENDER_NORMAL;
    private double[] trackingPadding;
    private final CompassListener compassListener = new CompassListener() {
        @Override
        public void onCompassChanged(float userHeading) {
            if (enabled && cameraMode == CAMERA_TRACKING_COMPASS) {
                mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder(mapboxMap.getCameraPosition()).bearing(userHeading).build()));
            }
        }

        @Override
        public void onCompassAccuracyChange(int compassStatus) {
        }
    };

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        if (activationOptions == null) {
            mapboxMap.addOnCameraMoveStartedListener(reason -> {
                if (reason == MapboxMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                    onGesture();
                }
            });
        }
        activationOptions = options;
    }

    public boolean isLocationComponentActivated() {
        return activationOptions != null;
    }

    /**
     * Called before activation, this stub just sets the flag, unlike the SDK, which throws
     * LocationComponentNotInitializedException.
     */
    public void setLocationComponentEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            followLocation();
        }
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    /** While the camera tracks with the compass, it turns to each heading the engine reports. */
    public void setCompassEngine(CompassEngine compassEngine) {
        if (this.compassEngine != null) {
            this.compassEngine.removeCompassListener(compassListener);
        }
        if (compassEngine != null) {
            compassEngine.addCompassListener(compassListener);
        }
        this.compassEngine = compassEngine;
    }

    /**
     * This is null until an engine is set, while the SDK makes a sensor-driven compass engine of
     * its own on activation.
     */
    public CompassEngine getCompassEngine() {
        return compassEngine;
    }

    public void forceLocationUpdate(Location location) {
        lastLocation = location;
        followLocation();
    }

    /** The camera padding (left, top, right, bottom) the tracking camera keeps from now on. */
    public void paddingWhileTracking(double[] padding) {
        trackingPadding = padding;
        followLocation();
    }

    public void addOnLocationClickListener(OnLocationClickListener listener) {
        locationClickListeners.add(listener);
    }

    public void removeOnLocationClickListener(OnLocationClickListener listener) {
        locationClickListeners.remove(listener);
    }

    /**
     * The map hands its taps here first: a tap on the shown location goes to the location click
     * listeners and is used up.
     */
    public boolean onMapTap(PointF point) {
        if (!enabled || lastLocation == null || locationClickListeners.isEmpty()) {
            return false;
        }
        PointF location = mapboxMap.getProjection().toScreenLocation(
                new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        if (Math.hypot(location.x - point.x, location.y - point.y) > LOCATION_TOUCH_SLOP) {
            return false;
        }
        for (OnLocationClickListener listener : locationClickListeners) {
            listener.onLocationComponentClick();
        }
        return true;
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setCameraMode(int cameraMode) {
        if (this.cameraMode == cameraMode) {
            return;
        }
        this.cameraMode = cameraMode;
        for (OnCameraTrackingChangedListener listener : trackingListeners) {
            listener.onCameraTrackingChanged(cameraMode);
        }
        followLocation();
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.add(listener);
    }

    public void removeOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.remove(listener);
    }

    private boolean isTracking() {
        return cameraMode != CAMERA_NONE && cameraMode != CAMERA_NONE_COMPASS && cameraMode != CAMERA_NONE_GPS;
    }

    private void followLocation() {
        if (!enabled || lastLocation == null || !isTracking()) {
            return;
        }
        CameraPosition.Builder camera = new CameraPosition.Builder()
                .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        if (cameraMode == CAMERA_TRACKING_GPS && lastLocation.hasBearing()) {
            camera.bearing(lastLocation.getBearing());
        } else if (cameraMode == CAMERA_TRACKING_GPS_NORTH) {
            camera.bearing(0);
        }
        if (trackingPadding != null && trackingPadding.length == 4) {
            camera.padding(trackingPadding[0], trackingPadding[1], trackingPadding[2], trackingPadding[3]);
        }
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera.build()));
    }

    /** A drag on the map (past the touch slop) ends tracking. */
    private void onGesture() {
        // Tracking ends as soon as any gesture starts, because the move thresholds in the options
        // are never read here, unlike the SDK, which waits until a drag passes them.
        if (isTracking()) {
            setCameraMode(CAMERA_NONE);
            for (OnCameraTrackingChangedListener listener : trackingListeners) {
                listener.onCameraTrackingDismissed();
            }
        }
    }
}
