package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Geometry helpers for GeoJSON: normalizing, measuring, merging and bounds.
 */
public final class GeoJsonUtils {

    /**
     * Mean earth radius in meters (IUGG).
     */
    private static final double EARTH_RADIUS = 6371008.8;

    private GeoJsonUtils() {
    }

    /**
     * Any GeoJSON as a feature collection: a collection as it is, a feature as the only feature,
     * a geometry as the geometry of the only feature. Null for null.
     */
    public static GeoJsonFeatureCollection normalize(GeoJson geoJson) {
        if (geoJson == null) {
            return null;
        }

        if (geoJson instanceof GeoJsonFeatureCollection) {
            // Returned itself, not a copy.
            return (GeoJsonFeatureCollection) geoJson;
        }

        // Anything else is cast to a geometry; another GeoJson subtype throws ClassCastException.
        GeoJsonFeature feature = geoJson instanceof GeoJsonFeature
                ? (GeoJsonFeature) geoJson
                : ((GeoJsonGeometry) geoJson).asFeature();

        return GeoJsonFeatureCollection.builder()
                .features(Collections.singletonList(feature))
                .build();
    }

    /**
     * The length in meters along the lines of the GeoJSON (on the earth's surface, altitudes left
     * aside). Separate lines, rings and features are measured each on its own and added up,
     * without the gaps between them; points measure 0. 0 for null.
     */
    public static double length(GeoJson geoJson) {
        if (geoJson == null) {
            return 0;
        }

        if (geoJson instanceof GeoJsonFeatureCollection) {
            double length = 0;
            for (GeoJsonFeature feature : ((GeoJsonFeatureCollection) geoJson).getFeatures()) {
                length += length(feature);
            }
            return length;
        }

        if (geoJson instanceof GeoJsonFeature) {
            return length(((GeoJsonFeature) geoJson).getGeometry());
        }

        if (geoJson instanceof LineString) {
            return length(((LineString) geoJson).getCoordinates());
        }

        // Rings are measured as listed, so a closed ring includes its closing edge: a square ring
        // of five positions measures four sides.
        if (geoJson instanceof Polygon) {
            return lengthOfLines(((Polygon) geoJson).getCoordinates());
        }

        if (geoJson instanceof MultiLineString) {
            return lengthOfLines(((MultiLineString) geoJson).getCoordinates());
        }

        if (geoJson instanceof MultiPolygon) {
            double length = 0;
            List<List<List<ApiLocation>>> polygons = ((MultiPolygon) geoJson).getCoordinates();
            if (polygons != null) {
                for (List<List<ApiLocation>> polygon : polygons) {
                    length += lengthOfLines(polygon);
                }
            }
            return length;
        }

        // Points and any other type measure 0.
        return 0;
    }

    /**
     * One line of all the features' positions in their order, where a feature that starts at
     * the position the previous one ended at does not repeat it. The properties of all features
     * are merged, a later feature's value winning. Point features (such as a route's start and
     * destination) mark places on the lines and are left out.
     */
    public static GeoJsonFeature merge(List<GeoJsonFeature> features) {
        List<ApiLocation> coordinates = new ArrayList<>();
        ObjectNode properties = null;

        for (GeoJsonFeature feature : features) {
            // Tested on the geometry, so a feature with no geometry is not skipped; it adds no
            // positions but its properties still merge.
            if (feature.getGeometry() instanceof Point) {
                continue;
            }
            for (ApiLocation location : feature.joinedCoordinates()) {
                // Drops only an exact repeat of the last kept position, so A-B then B-C joins to
                // A-B-C; repeats inside one feature collapse too, and altitude is not compared.
                if (coordinates.isEmpty() || !samePosition(coordinates.get(coordinates.size() - 1), location)) {
                    coordinates.add(location);
                }
            }

            if (feature.properties() != null) {
                if (properties == null) {
                    properties = JsonNodeFactory.instance.objectNode();
                }
                // setAll replaces equal keys, so a later feature wins; the copy keeps the result
                // from sharing nodes with the inputs.
                properties.setAll(feature.properties().deepCopy());
            }
        }

        // With no line features this gives a line with no positions and null properties.
        return LineString.builder()
                .coordinates(coordinates)
                .build()
                .asFeature(properties);
    }

    /**
     * The smallest box around the positions, or null when there are none.
     */
    static BoundingBox bounds(List<ApiLocation> coordinates) {
        // Infinite starting values let the first non-null position set all four edges.
        double south = Double.POSITIVE_INFINITY;
        double west = Double.POSITIVE_INFINITY;
        double north = Double.NEGATIVE_INFINITY;
        double east = Double.NEGATIVE_INFINITY;

        for (ApiLocation location : coordinates) {
            if (location == null) {
                continue;
            }
            south = Math.min(south, location.getLatitude());
            north = Math.max(north, location.getLatitude());
            west = Math.min(west, location.getLongitude());
            east = Math.max(east, location.getLongitude());
        }

        // Only true when no non-null position was seen.
        if (south > north) {
            return null;
        }

        return BoundingBox.builder()
                .southWest(new ApiLocation(south, west))
                .northEast(new ApiLocation(north, east))
                .build();
    }

    /**
     * The great-circle distance in meters (haversine).
     */
    static double distance(ApiLocation from, ApiLocation to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);

        // Rounding can push sqrt(a) a little above 1, where asin gives NaN. Antipodal points give
        // a = 1 and about 20,015 km.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static double length(List<ApiLocation> line) {
        double length = 0;
        ApiLocation previous = null;

        if (line != null) {
            for (ApiLocation location : line) {
                // A null position is skipped; the next distance is measured from the last non-null
                // one.
                if (location == null) {
                    continue;
                }
                if (previous != null) {
                    length += distance(previous, location);
                }
                previous = location;
            }
        }

        return length;
    }

    private static double lengthOfLines(List<List<ApiLocation>> lines) {
        double length = 0;
        if (lines != null) {
            for (List<ApiLocation> line : lines) {
                length += length(line);
            }
        }
        return length;
    }

    private static boolean samePosition(ApiLocation a, ApiLocation b) {
        // Exact double comparison; altitude is ignored and null never matches.
        return a != null && b != null
                && a.getLatitude() == b.getLatitude()
                && a.getLongitude() == b.getLongitude();
    }
}
