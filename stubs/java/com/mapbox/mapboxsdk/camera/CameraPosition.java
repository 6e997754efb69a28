/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): where the map camera stands (target,
 * zoom, bearing and tilt in degrees, padding in pixels as left, top, right, bottom).
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Arrays;

public final class CameraPosition {

    public final LatLng target;
    public final double zoom;
    public final double tilt;
    public final double bearing;
    public final double[] padding;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing, double[] padding) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
        this.padding = padding;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CameraPosition)) {
            return false;
        }
        CameraPosition position = (CameraPosition) other;
        return (target == null ? position.target == null : position.target != null
                && target.getLatitude() == position.target.getLatitude()
                && target.getLongitude() == position.target.getLongitude())
                && zoom == position.zoom && tilt == position.tilt && bearing == position.bearing
                && Arrays.equals(padding, position.padding);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new double[]{zoom, tilt, bearing});
    }

    @Override
    public String toString() {
        return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt
                + ", Padding:" + Arrays.toString(padding);
    }

    /** Builds a position; values not given are taken from the position it starts from, if any. */
    public static final class Builder {
        private LatLng target;
        private double zoom = -1;
        private double tilt = -1;
        private double bearing = -1;
        private double[] padding;

        public Builder() {
        }

        public Builder(CameraPosition previous) {
            if (previous != null) {
                target = previous.target;
                zoom = previous.zoom;
                tilt = previous.tilt;
                bearing = previous.bearing;
                padding = previous.padding;
            }
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        /**
         * The tilt is stored as given, whereas the SDK's builder clamps it to its allowed tilt
         * range.
         */
        public Builder tilt(double tilt) {
            this.tilt = tilt;
            return this;
        }

        /** Degrees clockwise from north, kept within [0, 360). */
        public Builder bearing(double bearing) {
            double direction = bearing % 360;
            this.bearing = direction < 0 ? direction + 360 : direction;
            return this;
        }

        public Builder padding(double left, double top, double right, double bottom) {
            this.padding = new double[]{left, top, right, bottom};
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing, padding);
        }
    }
}
