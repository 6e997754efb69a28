package com.zendelix.sdk.objects;

/**
 * A geographic position (WGS 84 degrees, altitude in meters if known; JSON via ObjectMappers).
 */
public class ApiLocation {

    private double latitude;
    private double longitude;
    private Double altitude;

    private ApiLocation() {
    }

    public ApiLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public ApiLocation(double latitude, double longitude, Double altitude) {
        this(latitude, longitude);
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Null when the altitude is not known.
     */
    public Double getAltitude() {
        return altitude;
    }

    public boolean hasAltitude() {
        return altitude != null;
    }
}
