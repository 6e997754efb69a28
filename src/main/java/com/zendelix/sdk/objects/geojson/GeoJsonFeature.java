/*
 * A GeoJSON feature that pairs one geometry with a JSON object of properties. Its coordinates and
 * point view come from the geometry, so a feature without geometry has no positions. Builders
 * deep-copy the properties both when starting from a feature and when building, so no two features
 * or builders share property nodes; the geometry is passed on as is.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.Collections;
import java.util.List;

/**
 * A GeoJSON feature: a geometry with properties (style, title, times ...).
 */
public class GeoJsonFeature extends GeoJson {

    private GeoJsonGeometry geometry;

    @JsonProperty
    private ObjectNode properties;

    private GeoJsonFeature() {
    }

    GeoJsonFeature(GeoJsonGeometry geometry, ObjectNode properties) {
        this.geometry = geometry;
        this.properties = properties;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public Type getType() {
        return Type.FEATURE;
    }

    public GeoJsonGeometry getGeometry() {
        return geometry;
    }

    /**
     * Returns the feature's own node, not a copy, to code in this package.
     */
    ObjectNode properties() {
        return properties;
    }

    @Override
    public List<ApiLocation> joinedCoordinates() {
        // With no geometry the list is empty, so getBbox gives null and isValid gives false.
        return geometry != null ? geometry.joinedCoordinates() : Collections.emptyList();
    }

    @Override
    public Point asPoint() {
        return geometry != null ? geometry.asPoint() : null;
    }

    /**
     * Builds a feature; {@link #newBuilder()} starts from a copy of an existing one.
     */
    public static class Builder {

        private GeoJsonGeometry geometry;
        private ObjectNode properties;

        Builder() {
        }

        Builder(GeoJsonFeature feature) {
            geometry = feature.geometry;
            // A deep copy, so addProperty on this builder does not change the original feature's
            // properties.
            properties = feature.properties != null ? feature.properties.deepCopy() : null;
        }

        public Builder geometry(GeoJsonGeometry geometry) {
            this.geometry = geometry;
            return this;
        }

        /**
         * Sets a property to the JSON form of the value (null writes a JSON null).
         */
        public Builder addProperty(String key, Object value) {
            if (properties == null) {
                properties = JsonNodeFactory.instance.objectNode();
            }
            // Replaces any earlier value under the key; for example addProperty("title", "Hut")
            // stores "title": "Hut".
            properties.set(key, ObjectMappers.getSharedMapper().valueToTree(value));
            return this;
        }

        public GeoJsonFeature build() {
            // Copied again so that further addProperty calls after build do not alter the built
            // feature.
            return new GeoJsonFeature(geometry, properties != null ? properties.deepCopy() : null);
        }
    }
}
