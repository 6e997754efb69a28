/*
 * Immutable holder of a tour's or track's figures, created only through Builder. builder() starts
 * empty, newBuilder() starts from an existing instance, and build() copies the builder's five
 * fields into a new Metrics. There are no setters, so a changed value always goes through a
 * builder and the original stays as it was.
 */
package com.zendelix.sdk.objects.ooi;

/**
 * The figures of a tour or track: length, distances, durations and elevation (JSON via
 * ObjectMappers).
 */
public class Metrics {

    private int length;
    private Distance distance;
    private Duration duration;
    private Elevation elevation;
    private Speed speed;

    /**
     * Leaves length 0 and every other figure null.
     */
    private Metrics() {
    }

    private Metrics(Builder builder) {
        this.length = builder.length;
        this.distance = builder.distance;
        this.duration = builder.duration;
        this.elevation = builder.elevation;
        this.speed = builder.speed;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder holding these metrics. */
    public Builder newBuilder() {
        // Passes the same Distance, Duration, Elevation and Speed objects, so the rebuilt Metrics
        // shares them with this one.
        return new Builder()
                .length(length)
                .distance(distance)
                .duration(duration)
                .elevation(elevation)
                .speed(speed);
    }

    /** Metres. */
    public int getLength() {
        return length;
    }

    public Distance getDistance() {
        return distance;
    }

    public Duration getDuration() {
        return duration;
    }

    public Elevation getElevation() {
        return elevation;
    }

    /** The speeds of a recorded track; null for a planned tour. */
    public Speed getSpeed() {
        return speed;
    }

    public static final class Builder {

        /**
         * Defaults to 0 when never set; the other fields default to null.
         */
        private int length;
        private Distance distance;
        private Duration duration;
        private Elevation elevation;
        private Speed speed;

        private Builder() {
        }

        public Builder length(int length) {
            this.length = length;
            return this;
        }

        public Builder distance(Distance distance) {
            this.distance = distance;
            return this;
        }

        public Builder duration(Duration duration) {
            this.duration = duration;
            return this;
        }

        public Builder elevation(Elevation elevation) {
            this.elevation = elevation;
            return this;
        }

        public Builder speed(Speed speed) {
            this.speed = speed;
            return this;
        }

        public Metrics build() {
            return new Metrics(this);
        }
    }
}
