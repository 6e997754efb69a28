package com.zendelix.geo;

import android.location.Location;

/**
 * Distances on the earth's surface.
 */
public class AreaCalculator {

    /** The mean earth radius in meters. */
    private static final double EARTH_RADIUS_M = 6371008.8;

    private AreaCalculator() {
    }

    /**
     * The great-circle distance in meters between the two locations (haversine), ignoring their
     * altitudes; e.g. one degree of latitude is about 111.2 km.
     */
    public static double distanceBetween(Location from, Location to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
