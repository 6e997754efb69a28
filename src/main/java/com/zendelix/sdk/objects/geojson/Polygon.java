/*
 * Holds a polygon's rings, and the builder copies each ring so the polygon owns its lists.
 * GeoJsonUtils.length adds up the length around every ring, holes included. joinedCoordinates
 * lists the positions of all the rings one ring after another.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * A GeoJSON polygon: its outer ring, then its holes, each ring closed (last position = first).
 */
public class Polygon extends GeoJsonGeometry {

    @JsonDeserialize(using = Positions.RingsDeserializer.class)
    private List<List<ApiLocation>> coordinates;

    private Polygon() {
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Type getType() {
        return Type.POLYGON;
    }

    @JsonSerialize(using = Positions.Serializer.class)
    List<List<ApiLocation>> getCoordinates() {
        return coordinates;
    }

    @Override
    public List<ApiLocation> joinedCoordinates() {
        // Closing positions are kept. A closed square ring of 5 positions contributes 5 entries,
        // with its first corner twice.
        return Positions.join(coordinates);
    }

    /**
     * Builds a polygon.
     */
    public static class Builder {

        private List<List<ApiLocation>> coordinates;

        public Builder coordinates(List<List<ApiLocation>> coordinates) {
            this.coordinates = coordinates;
            return this;
        }

        public Polygon build() {
            Polygon polygon = new Polygon();
            // Starts as an empty list rather than null, so a polygon built without rings simply
            // has none.
            polygon.coordinates = new ArrayList<>();
            if (coordinates != null) {
                for (List<ApiLocation> ring : coordinates) {
                    // Each ring is copied one level deep, while the ApiLocations themselves are
                    // shared. A null ring is not accepted here, because new ArrayList of null
                    // throws NullPointerException.
                    polygon.coordinates.add(new ArrayList<>(ring));
                }
            }
            return polygon;
        }
    }
}
