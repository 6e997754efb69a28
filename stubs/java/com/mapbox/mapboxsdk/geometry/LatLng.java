/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): a geographical position in degrees,
 * with the great-circle distance the SDK computes on a sphere of the earth's equatorial radius.
 */
package com.mapbox.mapboxsdk.geometry;

public class LatLng {

    /** The SDK's earth radius (WGS84 semi-major axis) in metres. */
    private static final double RADIUS_EARTH_METERS = 6378137;

    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        // No range check; the SDK throws for NaN or for latitude beyond ±90.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Distance in metres to another position along the great circle (spherical law of cosines).
     */
    public double distanceTo(LatLng other) {
        if (latitude == other.latitude && longitude == other.longitude) {
            return 0;
        }
        double lat1 = Math.toRadians(latitude);
        double lon1 = Math.toRadians(longitude);
        double lat2 = Math.toRadians(other.latitude);
        double lon2 = Math.toRadians(other.longitude);
        double cosine = Math.cos(lat1) * Math.cos(lon1) * Math.cos(lat2) * Math.cos(lon2)
                + Math.cos(lat1) * Math.sin(lon1) * Math.cos(lat2) * Math.sin(lon2)
                + Math.sin(lat1) * Math.sin(lat2);
        return RADIUS_EARTH_METERS * Math.acos(Math.min(1, Math.max(-1, cosine)));
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
