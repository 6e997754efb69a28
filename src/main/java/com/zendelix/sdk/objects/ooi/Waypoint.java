/*
 * Holds one marked point of a track, its location, title, icon and note, and is filled either from
 * JSON through the private no-argument constructor or in code through Builder. Each builder setter
 * stores one value and returns the builder for chaining, and build() copies all four values into a
 * new Waypoint, which offers getters only.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;

/**
 * A marked point of a track with a title, an icon and a note (JSON via ObjectMappers).
 */
public class Waypoint {

    private ApiLocation point;
    private String title;
    private WaypointIcon icon;
    /** The user's note, or null. */
    @JsonProperty("description")
    private String description;

    private Waypoint() {
    }

    /**
     * Nothing is checked here, so any value never set on the builder, the point included, stays
     * null.
     */
    private Waypoint(Builder builder) {
        this.point = builder.point;
        this.title = builder.title;
        this.icon = builder.icon;
        this.description = builder.description;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ApiLocation getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public WaypointIcon getIcon() {
        return icon;
    }

    public static final class Builder {

        private ApiLocation point;
        private String title;
        private WaypointIcon icon;
        private String description;

        private Builder() {
        }

        public Builder point(ApiLocation point) {
            this.point = point;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder icon(WaypointIcon icon) {
            this.icon = icon;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /**
         * Each call makes a fresh Waypoint from the builder's current values, so one builder can
         * yield several waypoints, and later setter calls leave those already built unchanged.
         */
        public Waypoint build() {
            return new Waypoint(this);
        }
    }
}
