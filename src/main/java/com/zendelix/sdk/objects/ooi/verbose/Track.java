/*
 * Holds a full track with its path, GeoJSON data, metrics, waypoints and bounding box, and keeps
 * any JSON property without a field of its own in an ordered map so it is written back.
 * Deserialization fills the fields through the private constructor and the any-setter, while code
 * makes new or changed tracks through Builder, and newBuilder() seeds the builder from an existing
 * track. The builder has no setter for geoJson, so a built track takes it only from the source
 * track and has none when made with builder(). Values are passed by reference, so a track and
 * tracks built from it share the same lists and objects.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A recorded track in full. Properties the client adds with {@link Builder#set} are kept as
 * they are and written back (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Track extends OoiDetailed {

    private TourPath path;
    /**
     * Has no builder setter; the constructor taking a builder takes it from the builder's source
     * track only.
     */
    private GeoJson geoJson;
    private GeoJson rawGeoJson;
    private Metrics metrics;
    private List<Waypoint> waypoints;
    private BoundingBox bbox;
    /**
     * Insertion order is kept, so extra properties are written back in the order they were read or
     * set.
     */
    private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

    private Track() {
    }

    private Track(Builder builder) {
        super(builder);
        path = builder.path;
        // A builder from builder() has no source, so geoJson is null there; one from newBuilder()
        // keeps the source's value.
        geoJson = builder.source != null ? builder.source.geoJson : null;
        rawGeoJson = builder.rawGeoJson;
        metrics = builder.metrics;
        waypoints = builder.waypoints;
        bbox = builder.bbox;
        // The entries are copied, so later set() calls on the same builder do not change this
        // track.
        additionalProperties.putAll(builder.additionalProperties);
    }

    @Override
    public OoiType getType() {
        return OoiType.TRACK;
    }

    public TourPath getPath() {
        return path;
    }

    public GeoJson getGeoJson() {
        return geoJson;
    }

    public GeoJson getRawGeoJson() {
        return rawGeoJson;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Waypoint> getWaypoints() {
        // Null is returned as an empty list, and NON_EMPTY leaves both cases out of the JSON.
        return waypoints != null ? waypoints : Collections.emptyList();
    }

    public BoundingBox getBbox() {
        return bbox;
    }

    /**
     * Returns the live map, whose entries are written as top-level properties next to the named
     * ones.
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Deserialization passes each property with no matching field here.
     */
    @JsonAnySetter
    private void putAdditionalProperty(String key, Object value) {
        additionalProperties.put(key, value);
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builds a track; {@link #newBuilder()} starts from a copy of an existing one.
     */
    public static class Builder extends OoiDetailedBuilder<Builder, Track> {

        private final Track source;
        private TourPath path;
        private GeoJson rawGeoJson;
        private Metrics metrics;
        private BoundingBox bbox;
        private List<Waypoint> waypoints;
        private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

        public Builder() {
            source = null;
        }

        /**
         * Copies the map of extra properties, so set() on this builder leaves the source track
         * unchanged.
         */
        Builder(Track source) {
            super(source);
            this.source = source;
            path = source.path;
            rawGeoJson = source.rawGeoJson;
            metrics = source.metrics;
            bbox = source.bbox;
            waypoints = source.waypoints;
            additionalProperties.putAll(source.additionalProperties);
        }

        public Builder path(TourPath path) {
            this.path = path;
            return this;
        }

        public Builder rawGeoJson(GeoJson rawGeoJson) {
            this.rawGeoJson = rawGeoJson;
            return this;
        }

        public Builder metrics(Metrics metrics) {
            this.metrics = metrics;
            return this;
        }

        public Builder waypoints(List<Waypoint> waypoints) {
            this.waypoints = waypoints;
            return this;
        }

        public Builder bbox(BoundingBox bbox) {
            this.bbox = bbox;
            return this;
        }

        /**
         * Sets a property that has no field of its own; a null value removes it.
         */
        public Builder set(String key, Object value) {
            // For example, set("color", null) drops an existing "color" entry, so the built track
            // no longer writes it.
            if (value == null) {
                additionalProperties.remove(key);
            } else {
                additionalProperties.put(key, value);
            }
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Track build() {
            return new Track(this);
        }
    }
}
