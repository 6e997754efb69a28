package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

import java.util.List;

/**
 * A GeoJSON object (RFC 7946): a geometry, a feature or a feature collection. Its {@code type}
 * property picks the class when reading; positions are written as {@code [longitude, latitude]}
 * or {@code [longitude, latitude, altitude]}.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type")
@JsonSubTypes({
        // Each name here must equal the raw value of the matching Type, because with
        // EXISTING_PROPERTY the type comes from the object's own getType when writing.
        @JsonSubTypes.Type(value = Point.class, name = "Point"),
        @JsonSubTypes.Type(value = LineString.class, name = "LineString"),
        @JsonSubTypes.Type(value = MultiLineString.class, name = "MultiLineString"),
        @JsonSubTypes.Type(value = Polygon.class, name = "Polygon"),
        @JsonSubTypes.Type(value = MultiPolygon.class, name = "MultiPolygon"),
        @JsonSubTypes.Type(value = GeoJsonFeature.class, name = "Feature"),
        @JsonSubTypes.Type(value = GeoJsonFeatureCollection.class, name = "FeatureCollection")
})
public abstract class GeoJson {

    /**
     * The GeoJSON types, written as their GeoJSON names.
     */
    public enum Type {
        POINT("Point"),
        LINE_STRING("LineString"),
        MULTI_LINE_STRING("MultiLineString"),
        POLYGON("Polygon"),
        MULTI_POLYGON("MultiPolygon"),
        FEATURE("Feature"),
        FEATURE_COLLECTION("FeatureCollection");

        /**
         * The raw value is the GeoJSON name, which is case sensitive.
         */
        @JsonValue
        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * @return the type with the given GeoJSON name, or null
         */
        @JsonCreator
        public static Type from(String rawValue) {
            // Unknown or null names give null rather than an exception, and "point" gives null
            // because case must match.
            for (Type type : values()) {
                if (type.mRawValue.equals(rawValue)) {
                    return type;
                }
            }

            return null;
        }
    }

    // Package-private, so only classes in this package can extend it.
    GeoJson() {
    }

    public abstract Type getType();

    /**
     * All positions in their order: the lines of a multi-geometry, the rings of a polygon and the
     * features of a collection one after the other. Never null.
     */
    public abstract List<ApiLocation> joinedCoordinates();

    /**
     * The smallest box around all positions, or null when there are none.
     */
    @JsonIgnore
    public BoundingBox getBbox() {
        // Walks all positions on every call; nothing is cached.
        return GeoJsonUtils.bounds(joinedCoordinates());
    }

    /**
     * True when there is at least one position and every position lies within latitude -90..90
     * and longitude -180..180.
     */
    @JsonIgnore
    public boolean isValid() {
        List<ApiLocation> coordinates = joinedCoordinates();
        // An empty geometry counts as invalid, so isValid true always implies getPoint is not
        // null.
        if (coordinates.isEmpty()) {
            return false;
        }

        for (ApiLocation location : coordinates) {
            // The negated form also rejects NaN, since every comparison with NaN is false; a
            // latitude of 90.0 passes and 90.5 fails.
            if (location == null
                    || !(location.getLatitude() >= -90 && location.getLatitude() <= 90)
                    || !(location.getLongitude() >= -180 && location.getLongitude() <= 180)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The first position, or null when there is none; for a point its position.
     */
    @JsonIgnore
    public ApiLocation getPoint() {
        List<ApiLocation> coordinates = joinedCoordinates();
        // For a polygon this is the first position of its first ring; for a collection, the first
        // position of its first feature.
        return coordinates.isEmpty() ? null : coordinates.get(0);
    }

    /**
     * This object as a point: a point itself or a feature whose geometry is a point; else null.
     */
    public Point asPoint() {
        // The default answer is null; a class that can answer with a point must override this.
        return null;
    }
}
