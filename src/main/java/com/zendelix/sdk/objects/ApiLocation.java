package com.zendelix.sdk.objects;

/**
 * A geographic position (WGS 84 degrees; JSON via ObjectMappers).
 */
public class ApiLocation {

    private double latitude;
    private double longitude;

    private ApiLocation() {
    }

    public ApiLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
