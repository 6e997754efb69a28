/*
 * A GeoJSON feature collection that holds its features plus a map of every other JSON member. The
 * map is filled by the any-setter while reading and written out again by the any-getter.
 * joinedCoordinates joins the features' positions in feature order. A Builder, new or started from
 * an existing collection with newBuilder, copies the feature list and member nodes in, so edits
 * made through it leave the source collection alone.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A GeoJSON feature collection. Members other than its features (such as a segment's
 * {@code meta}) are kept and written back as they are.
 */
public class GeoJsonFeatureCollection extends GeoJson {

    private List<GeoJsonFeature> features;
    /**
     * A LinkedHashMap, so members are written back in the order they were read or set.
     */
    private final Map<String, JsonNode> members = new LinkedHashMap<>();

    private GeoJsonFeatureCollection() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public Type getType() {
        return Type.FEATURE_COLLECTION;
    }

    /**
     * Never null.
     */
    public List<GeoJsonFeature> getFeatures() {
        // A read-only view; features stays null when the JSON had no features member.
        return features != null ? Collections.unmodifiableList(features) : Collections.emptyList();
    }

    /**
     * The member with the given name, or null.
     */
    public JsonNode get(String name) {
        // Returns the stored node itself, not a copy.
        return members.get(name);
    }

    @JsonAnyGetter
    private Map<String, JsonNode> members() {
        return members;
    }

    @JsonAnySetter
    private void putMember(String name, JsonNode value) {
        // A member read twice under the same name keeps only the later value.
        members.put(name, value);
    }

    @Override
    public List<ApiLocation> joinedCoordinates() {
        // Example: features with 3 and 2 positions give 5 positions, the first feature's three
        // first; a feature without geometry adds none.
        List<ApiLocation> joined = new ArrayList<>();
        for (GeoJsonFeature feature : getFeatures()) {
            joined.addAll(feature.joinedCoordinates());
        }
        return joined;
    }

    /**
     * Builds a feature collection; {@link #newBuilder()} starts from a copy of an existing one.
     */
    public static class Builder {

        private List<GeoJsonFeature> features = new ArrayList<>();
        private final Map<String, JsonNode> members = new LinkedHashMap<>();

        Builder() {
        }

        Builder(GeoJsonFeatureCollection collection) {
            // The features are shared with the source, while member nodes are deep-copied so later
            // changes to them stay apart.
            features.addAll(collection.getFeatures());
            for (Map.Entry<String, JsonNode> member : collection.members.entrySet()) {
                members.put(member.getKey(), member.getValue().deepCopy());
            }
        }

        public Builder features(List<GeoJsonFeature> features) {
            // Copies the caller's list so its later changes do not reach the builder; null means
            // no features.
            this.features = features != null ? new ArrayList<>(features) : new ArrayList<>();
            return this;
        }

        /**
         * Sets a member to the JSON form of the value; null removes it.
         */
        public Builder set(String name, Object value) {
            if (value == null) {
                members.remove(name);
            } else {
                // Converted with the shared mapper; an existing member of that name is replaced.
                members.put(name, ObjectMappers.getSharedMapper().valueToTree(value));
            }
            return this;
        }

        public GeoJsonFeatureCollection build() {
            GeoJsonFeatureCollection collection = new GeoJsonFeatureCollection();
            // Copied so that calling features or build again on this builder does not change a
            // collection already built.
            collection.features = new ArrayList<>(features);
            collection.members.putAll(members);
            return collection;
        }
    }
}
