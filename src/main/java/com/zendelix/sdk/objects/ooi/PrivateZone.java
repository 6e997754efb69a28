package com.zendelix.sdk.objects.ooi;

import com.zendelix.sdk.objects.ApiLocation;

/**
 * A circle around a place (e.g. the user's home) in which recorded tracks are hidden from others
 * (JSON via ObjectMappers).
 */
public class PrivateZone {

    private ApiLocation point;
    private String title;
    /**
     * Boxed, so a missing radius is null rather than 0.
     */
    private Integer distance;

    private PrivateZone() {
    }

    private PrivateZone(Builder builder) {
        this.point = builder.point;
        this.title = builder.title;
        this.distance = builder.distance;
    }

    /** A builder holding this zone's values. */
    public Builder newBuilder() {
        // The point is passed on, not copied, so the new builder shares it with this zone.
        return new Builder()
                .point(point)
                .title(title)
                .distance(distance);
    }

    /** The centre. */
    public ApiLocation getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    /** The radius, metres, or null. */
    public Integer getDistance() {
        return distance;
    }

    public static final class Builder {

        private ApiLocation point;
        private String title;
        private Integer distance;

        /**
         * Public because the class has no static builder(). This constructor and newBuilder() are
         * the only ways to get a builder.
         */
        public Builder() {
        }

        public Builder point(ApiLocation point) {
            this.point = point;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /** @param distance the radius, metres */
        public Builder distance(Integer distance) {
            this.distance = distance;
            return this;
        }

        public PrivateZone build() {
            return new PrivateZone(this);
        }
    }
}
