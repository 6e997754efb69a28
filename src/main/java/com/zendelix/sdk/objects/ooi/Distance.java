/*
 * Carries distance figures in metres as nullable Integers, filled from JSON or built in code.
 * Builder sets only total and track, so a Distance from build() always has null upHill, downHill
 * and flat; those three arrive only through JSON.
 */
package com.zendelix.sdk.objects.ooi;

/**
 * Distances of a tour or track, metres: the total, the recorded track, and the uphill, downhill
 * and flat parts (JSON via ObjectMappers).
 */
public class Distance {

    private Integer total;
    private Integer track;
    private Integer upHill;
    private Integer downHill;
    private Integer flat;

    private Distance() {
    }

    /**
     * Any field not set on the builder stays null here. For example, builder().total(1200).build()
     * gives total 1200 and track null.
     */
    private Distance(Builder builder) {
        this.total = builder.total;
        this.track = builder.track;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Integer getTotal() {
        return total;
    }

    public Integer getTrack() {
        return track;
    }

    public Integer getUpHill() {
        return upHill;
    }

    public Integer getDownHill() {
        return downHill;
    }

    public Integer getFlat() {
        return flat;
    }

    public static final class Builder {

        private Integer total;
        private Integer track;

        private Builder() {
        }

        public Builder total(Integer total) {
            this.total = total;
            return this;
        }

        public Builder track(Integer track) {
            this.track = track;
            return this;
        }

        public Distance build() {
            return new Distance(this);
        }
    }
}
