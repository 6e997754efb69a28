/*
 * Holds a single position, which may be absent. GeoJsonUtils.merge skips point features, and
 * GeoJsonUtils.length falls through to 0 for them. The builder stores the given location as it is.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.Collections;
import java.util.List;

/**
 * A GeoJSON point.
 */
public class Point extends GeoJsonGeometry {

    /**
     * Positions.PositionDeserializer leaves this null for any value that is not an array of at
     * least two elements; isEmpty then reports true.
     */
    @JsonDeserialize(using = Positions.PositionDeserializer.class)
    private ApiLocation coordinates;

    private Point() {
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Type getType() {
        return Type.POINT;
    }

    @JsonSerialize(using = Positions.Serializer.class)
    public ApiLocation getCoordinates() {
        return coordinates;
    }

    /**
     * True when the point has no position.
     */
    public boolean isEmpty() {
        return coordinates == null;
    }

    @Override
    public List<ApiLocation> joinedCoordinates() {
        // A point with a position yields a one-element list and an empty point yields an empty
        // list. Callers can therefore loop over it like any other geometry.
        return coordinates != null ? Collections.singletonList(coordinates) : Collections.emptyList();
    }

    @Override
    public Point asPoint() {
        return this;
    }

    /**
     * Builds a point.
     */
    public static class Builder {

        private ApiLocation coordinates;

        public Builder coordinates(ApiLocation coordinates) {
            this.coordinates = coordinates;
            return this;
        }

        public Point build() {
            Point point = new Point();
            // No copy is made, so the point shares the given ApiLocation. A builder left without
            // coordinates builds an empty point.
            point.coordinates = coordinates;
            return point;
        }
    }
}
