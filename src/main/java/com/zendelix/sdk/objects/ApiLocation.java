package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A geographic position (WGS 84 degrees, altitude in meters; JSON via ObjectMappers). The altitude
 * is optional: without one, {@link #getAltitude()} is NaN and the JSON leaves it out.
 */
public class ApiLocation {

    /** Mean earth radius in meters. */
    private static final double EARTH_RADIUS = 6371008.8;

    /**
     * Primitives: a latitude or longitude that is never set reads as 0, not as missing. Only the
     * altitude can be absent.
     */
    private double latitude;
    private double longitude;

    /**
     * Boxed so that null means no altitude. This field, not the NaN getter, carries the JSON
     * value.
     */
    @JsonProperty("altitude")
    private Double altitude;

    /**
     * For JSON reading, which fills the fields directly.
     */
    private ApiLocation() {
    }

    public ApiLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** @param altitude in meters, or null when there is none */
    public ApiLocation(double latitude, double longitude, Double altitude) {
        this(latitude, longitude);
        this.altitude = altitude;
    }

    public static Builder builder() {
        return new Builder();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** @return the altitude in meters, or NaN when there is none */
    @JsonIgnore
    public double getAltitude() {
        return altitude != null ? altitude : Double.NaN;
    }

    public boolean hasAltitude() {
        // An altitude stored as NaN also counts as none.
        return altitude != null && !altitude.isNaN();
    }

    /** @return true when latitude and longitude are numbers within their ranges */
    @JsonIgnore
    public boolean isValid() {
        // NaN fails every comparison but is also tested explicitly. Infinities fail the range
        // checks.
        return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && latitude >= -90 && latitude <= 90
                && longitude >= -180 && longitude <= 180;
    }

    /**
     * @return the great-circle distance to the other location in meters (altitudes are not
     * considered)
     */
    public float distanceTo(ApiLocation other) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(other.longitude - longitude);

        // Haversine: a is the square of half the chord between the points on a unit sphere, so it
        // lies in 0..1.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);

        // The atan2 form stays accurate for very close points. For example, one degree of latitude
        // gives about 111,195 m.
        return (float) (2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    /**
     * @param distance meters to travel along the great circle
     * @param bearing  degrees clockwise from north (0 north, 90 east, 180 south, 270 west)
     * @return the location reached from this one, without an altitude
     */
    public ApiLocation destinationPoint(double distance, double bearing) {
        // Distance as an angle in radians: 1000 m gives about 0.000157.
        double angular = distance / EARTH_RADIUS;
        double theta = Math.toRadians(bearing);
        double lat1 = Math.toRadians(latitude);
        double lon1 = Math.toRadians(longitude);

        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angular)
                + Math.cos(lat1) * Math.sin(angular) * Math.cos(theta));
        double lon2 = lon1 + Math.atan2(Math.sin(theta) * Math.sin(angular) * Math.cos(lat1),
                Math.cos(angular) - Math.sin(lat1) * Math.sin(lat2));

        // back into -180..180
        double longitude2 = (Math.toDegrees(lon2) + 540) % 360 - 180;

        // The altitude is dropped. asin keeps the latitude within -90..90.
        return new ApiLocation(Math.toDegrees(lat2), longitude2);
    }

    /**
     * Sets only latitude and longitude. One left unset is 0, and the result has no altitude.
     */
    public static class Builder {

        private double latitude;
        private double longitude;

        private Builder() {
        }

        public Builder latitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public ApiLocation build() {
            return new ApiLocation(latitude, longitude);
        }
    }
}
