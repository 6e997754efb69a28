/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): how the location component shows and
 * follows the location: the puck drawable, staleness after a timeout, and whether drags end
 * tracking past a threshold in pixels.
 */
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {

    private final int gpsDrawable;
    private final boolean enableStaleState;
    private final long staleStateTimeout;
    private final boolean trackingGesturesManagement;
    private final float trackingInitialMoveThreshold;
    private final float trackingMultiFingerMoveThreshold;

    private LocationComponentOptions(Builder builder) {
        gpsDrawable = builder.gpsDrawable;
        enableStaleState = builder.enableStaleState;
        staleStateTimeout = builder.staleStateTimeout;
        trackingGesturesManagement = builder.trackingGesturesManagement;
        trackingInitialMoveThreshold = builder.trackingInitialMoveThreshold;
        trackingMultiFingerMoveThreshold = builder.trackingMultiFingerMoveThreshold;
    }

    /**
     * The context is ignored here; the SDK's builder reads its starting values from its own style
     * resources through it, while this stub starts the puck drawable and both tracking thresholds
     * at zero.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public int gpsDrawable() {
        return gpsDrawable;
    }

    public boolean enableStaleState() {
        return enableStaleState;
    }

    public long staleStateTimeout() {
        return staleStateTimeout;
    }

    public boolean trackingGesturesManagement() {
        return trackingGesturesManagement;
    }

    public float trackingInitialMoveThreshold() {
        return trackingInitialMoveThreshold;
    }

    public float trackingMultiFingerMoveThreshold() {
        return trackingMultiFingerMoveThreshold;
    }

    public static class Builder {
        private int gpsDrawable;
        private boolean enableStaleState = true;
        private long staleStateTimeout = 30_000;
        private boolean trackingGesturesManagement;
        private float trackingInitialMoveThreshold;
        private float trackingMultiFingerMoveThreshold;

        public Builder gpsDrawable(int gpsDrawable) {
            this.gpsDrawable = gpsDrawable;
            return this;
        }

        public Builder enableStaleState(boolean enableStaleState) {
            this.enableStaleState = enableStaleState;
            return this;
        }

        public Builder staleStateTimeout(long staleStateTimeout) {
            this.staleStateTimeout = staleStateTimeout;
            return this;
        }

        public Builder trackingGesturesManagement(boolean trackingGesturesManagement) {
            this.trackingGesturesManagement = trackingGesturesManagement;
            return this;
        }

        public Builder trackingInitialMoveThreshold(float threshold) {
            this.trackingInitialMoveThreshold = threshold;
            return this;
        }

        public Builder trackingMultiFingerMoveThreshold(float threshold) {
            this.trackingMultiFingerMoveThreshold = threshold;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
