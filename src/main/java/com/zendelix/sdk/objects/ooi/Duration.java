package com.zendelix.sdk.objects.ooi;

/**
 * Durations of a tour or track, minutes: the minimal (planned or tracked) time, the time in
 * motion, and the uphill, downhill and flat parts (JSON via ObjectMappers).
 */
public class Duration {

    /**
     * A primitive, unlike the other durations, so it is never null; a built duration without
     * minimal(...) reads 0.
     */
    private double minimal;
    private Double moving;
    private Double upHill;
    private Double downHill;
    private Double flat;

    private Duration() {
    }

    /**
     * Only minimal and moving are set here; e.g. minimal(90).moving(75.0) gives 1 h 30 planned, 1
     * h 15 in motion, and null parts.
     */
    private Duration(Builder builder) {
        this.minimal = builder.minimal;
        this.moving = builder.moving;
    }

    public static Builder builder() {
        return new Builder();
    }

    public double getMinimal() {
        return minimal;
    }

    /** Null when no moving time is known. */
    public Double getMoving() {
        return moving;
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

    public static final class Builder {

        private double minimal;
        private Double moving;

        private Builder() {
        }

        public Builder minimal(double minimal) {
            this.minimal = minimal;
            return this;
        }

        public Builder moving(Double moving) {
            this.moving = moving;
            return this;
        }

        public Duration build() {
            return new Duration(this);
        }
    }
}
