package com.zendelix.sdk.objects.weather;

/**
 * Precipitation of a forecast (JSON via ObjectMappers): amounts of rain and snow, the probability in
 * percent and the snow line in meters (0 or less: none).
 */
public class Precipitation {

    private double rain;
    private double snow;
    /**
     * A whole percent, e.g. 40 for 40 %.
     */
    private int probability;
    /**
     * Check for > 0 before showing it, since 0 or less means there is no snow line.
     */
    private double snowLine;

    private Precipitation() {
    }

    public double getRain() {
        return rain;
    }

    public double getSnow() {
        return snow;
    }

    public int getProbability() {
        return probability;
    }

    public double getSnowLine() {
        return snowLine;
    }
}
