/*
 * Holds one line of positions as an ordered list. The builder copies the caller's list, so later
 * changes to that list do not reach the line. joinedCoordinates hands out a read-only view, which
 * GeoJsonUtils.merge chains into longer lines. GeoJsonUtils.length sums the distances between
 * neighbouring positions.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A GeoJSON line string.
 */
public class LineString extends GeoJsonGeometry {

    /**
     * Positions.LineDeserializer reads one ApiLocation per array element; an element that is not a
     * position of two or more numbers becomes a null entry.
     */
    @JsonDeserialize(using = Positions.LineDeserializer.class)
    private List<ApiLocation> coordinates;

    private LineString() {
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Type getType() {
        return Type.LINE_STRING;
    }

    @JsonSerialize(using = Positions.Serializer.class)
    public List<ApiLocation> getCoordinates() {
        return coordinates;
    }

    @Override
    public List<ApiLocation> joinedCoordinates() {
        // Coordinates can be null only on a line read from JSON without them. Built lines always
        // have a list.
        return coordinates != null ? Collections.unmodifiableList(coordinates) : Collections.emptyList();
    }

    /**
     * Builds a line string.
     */
    public static class Builder {

        private List<ApiLocation> coordinates;

        public Builder coordinates(List<ApiLocation> coordinates) {
            this.coordinates = coordinates;
            return this;
        }

        public LineString build() {
            LineString lineString = new LineString();
            // Copying detaches the line from the caller's list. A builder given no coordinates
            // yields an empty line rather than null.
            lineString.coordinates = coordinates != null ? new ArrayList<>(coordinates) : new ArrayList<>();
            return lineString;
        }
    }
}
