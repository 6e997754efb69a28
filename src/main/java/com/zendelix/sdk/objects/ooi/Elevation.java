/*
 * Holds elevation figures in metres, filled from JSON or from Builder, which sets all four fields.
 * Ascent and descent are primitive ints, so an unset value reads as 0 and cannot be told apart
 * from a real zero. The altitudes are Integers and stay null when unknown.
 */
package com.zendelix.sdk.objects.ooi;

/**
 * Elevation figures of a tour or track, metres (JSON via ObjectMappers).
 */
public class Elevation {

    private int ascent;
    private int descent;
    private Integer minAltitude;
    private Integer maxAltitude;

    private Elevation() {
    }

    private Elevation(Builder builder) {
        this.ascent = builder.ascent;
        this.descent = builder.descent;
        this.minAltitude = builder.minAltitude;
        this.maxAltitude = builder.maxAltitude;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getAscent() {
        return ascent;
    }

    public int getDescent() {
        return descent;
    }

    /** Lowest point, or null. */
    public Integer getMinAltitude() {
        return minAltitude;
    }

    /** Highest point, or null. */
    public Integer getMaxAltitude() {
        return maxAltitude;
    }

    public static final class Builder {

        /**
         * The defaults match the target fields: builder().ascent(350).build() yields ascent 350,
         * descent 0 and both altitudes null.
         */
        private int ascent;
        private int descent;
        private Integer minAltitude;
        private Integer maxAltitude;

        private Builder() {
        }

        public Builder ascent(int ascent) {
            this.ascent = ascent;
            return this;
        }

        public Builder descent(int descent) {
            this.descent = descent;
            return this;
        }

        public Builder minAltitude(Integer minAltitude) {
            this.minAltitude = minAltitude;
            return this;
        }

        public Builder maxAltitude(Integer maxAltitude) {
            this.maxAltitude = maxAltitude;
            return this;
        }

        /**
         * Returns a new instance on each call, and the builder keeps its values for reuse.
         */
        public Elevation build() {
            return new Elevation(this);
        }
    }
}
