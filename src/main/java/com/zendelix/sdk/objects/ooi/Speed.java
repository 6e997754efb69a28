package com.zendelix.sdk.objects.ooi;

/**
 * The speeds of a recorded track in kilometres per hour: average and maximum, and the averages
 * uphill, downhill and on the flat; each null when not known (JSON via ObjectMappers).
 */
public class Speed {

    /**
     * Boxed, so each speed is null when not known and never a false 0.0 km/h.
     */
    private Double average;
    private Double max;
    private Double upHill;
    private Double downHill;
    private Double flat;

    private Speed() {
    }

    public Double getAverage() {
        return average;
    }

    public Double getMax() {
        return max;
    }

    public Double getUpHill() {
        return upHill;
    }

    public Double getDownHill() {
        return downHill;
    }

    public Double getFlat() {
        return flat;
    }
}
