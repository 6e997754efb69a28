/*
 * Holds a routing category name and a speed, either of which may be null, with no setters. build
 * copies the builder's fields into a new instance. newBuilder starts from an existing routing, so
 * one value can be changed while the original stays as it was.
 */
package com.zendelix.sdk.objects.geojson.edit;

/**
 * The routing a path or segment was planned with: the routing category and the speed (km/h).
 */
public class Routing {

    private String categoryName;
    /**
     * Boxed, so an unknown speed stays null rather than reading as 0.
     */
    private Double speed;

    private Routing() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder()
                .categoryName(categoryName)
                .speed(speed);
    }

    public String getCategoryName() {
        return categoryName;
    }

    public Double getSpeed() {
        return speed;
    }

    /**
     * Builds a routing.
     */
    public static class Builder {

        private String categoryName;
        private Double speed;

        public Builder categoryName(String categoryName) {
            this.categoryName = categoryName;
            return this;
        }

        public Builder speed(Double speed) {
            this.speed = speed;
            return this;
        }

        public Routing build() {
            Routing routing = new Routing();
            routing.categoryName = categoryName;
            routing.speed = speed;
            return routing;
        }
    }
}
