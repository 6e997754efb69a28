package com.zendelix.sdk.objects.weather;

/**
 * Temperatures of a forecast in degrees Celsius (JSON via ObjectMappers).
 */
public class Temperature {

    private int high;
    private int low;
    /**
     * Boxed so that a missing chill stays null instead of reading as 0 °C.
     */
    private Integer chill;

    private Temperature() {
    }

    public int getHigh() {
        return high;
    }

    public int getLow() {
        return low;
    }

    /** The felt (wind chill) temperature, or null when there is none. */
    public Integer getChill() {
        return chill;
    }
}
