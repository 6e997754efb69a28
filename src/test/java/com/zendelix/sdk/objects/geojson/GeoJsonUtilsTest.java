/*
 * Tests the GeoJSON helpers and geometry types against hand-worked numbers: great-circle length
 * added up line by line, bounding boxes, validity, wrapping any GeoJson as a feature collection,
 * joining line features, and JSON round trips. Each test builds geometries with builders or reads
 * them from JSON strings through the shared mapper. Length results are checked against a sphere of
 * radius 6371008.8 m. The tests share no state except that mapper.
 */
package com.zendelix.sdk.objects.geojson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * The GeoJSON geometry helpers: lengths, bounds, validity, normalizing and merging, and the JSON
 * form of the geometries.
 */
public class GeoJsonUtilsTest {

    /**
     * The SDK's shared mapper, so reading and writing here use the same configuration as the SDK
     * itself.
     */
    private static final ObjectMapper MAPPER = ObjectMappers.getSharedMapper();

    /**
     * Arguments are latitude then longitude, while the GeoJSON strings below list longitude first.
     */
    private static ApiLocation at(double latitude, double longitude) {
        return new ApiLocation(latitude, longitude);
    }

    @Test
    public void lengthIsMeasuredAlongEachLineWithoutTheGapsBetweenThem() throws Exception {
        // One degree of latitude on a sphere of the mean earth radius: 111195.08 m.
        LineString north = LineString.builder()
                .coordinates(Arrays.asList(at(47.0, 11.0), at(47.5, 11.0), at(48.0, 11.0)))
                .build();
        // The two half-degree steps add up to the full degree, so the middle position does not
        // change the length along a meridian; 6371008.8 m × π / 180 = 111195.08 m.
        assertEquals(111195.08, GeoJsonUtils.length(north), 0.01);

        // A quarter of the equator.
        LineString equator = LineString.builder()
                .coordinates(Arrays.asList(at(0, 0), at(0, 90)))
                .build();
        // π/2 × 6371008.8 m is about 10007557 m, with the same radius as the meridian check above.
        assertEquals(Math.PI / 2 * 6371008.8, GeoJsonUtils.length(equator), 0.01);

        // Two lines far apart in one collection: their lengths add up, the gap does not count.
        GeoJsonFeatureCollection both = GeoJsonFeatureCollection.builder()
                .features(Arrays.asList(north.asFeature(), equator.asFeature()))
                .build();
        // The collection's length equals the sum of its two features' lengths; the distance from
        // one line's end to the next line's start is not added.
        assertEquals(GeoJsonUtils.length(north) + GeoJsonUtils.length(equator), GeoJsonUtils.length(both), 0.001);

        // GeoJSON positions are [longitude, latitude], so [11.0,47.0] is latitude 47, longitude
        // 11. These are the same lines as `north` (without its midpoint, which adds no length) and
        // `equator`. Reading into GeoJson picks the concrete geometry from the "type" member.
        GeoJson multi = MAPPER.readValue("{\"type\":\"MultiLineString\",\"coordinates\":"
                + "[[[11.0,47.0],[11.0,48.0]],[[0.0,0.0],[90.0,0.0]]]}", GeoJson.class);
        assertEquals(GeoJson.Type.MULTI_LINE_STRING, multi.getType());
        // The same two lines written as one MultiLineString give the same total as the feature
        // collection.
        assertEquals(GeoJsonUtils.length(both), GeoJsonUtils.length(multi), 0.001);

        // A point has length 0, and null input gives 0 rather than an exception.
        assertEquals(0, GeoJsonUtils.length(Point.builder().coordinates(at(1, 1)).build()), 0);
        assertEquals(0, GeoJsonUtils.length(null), 0);
    }

    @Test
    public void boundsValidityAndPointFollowThePositions() {
        // A triangle whose ring is closed by repeating its first position.
        Polygon polygon = Polygon.builder()
                .coordinates(Arrays.asList(Arrays.asList(
                        at(47.0, 11.0), at(47.2, 11.4), at(46.8, 11.3), at(47.0, 11.0))))
                .build();

        // The box takes the minimum and maximum of each axis over all positions: latitude 46.8 to
        // 47.2, longitude 11.0 to 11.4.
        BoundingBox box = polygon.getBbox();
        assertEquals(46.8, box.getSouthWest().getLatitude(), 0);
        assertEquals(11.0, box.getSouthWest().getLongitude(), 0);
        assertEquals(47.2, box.getNorthEast().getLatitude(), 0);
        assertEquals(11.4, box.getNorthEast().getLongitude(), 0);
        assertTrue(polygon.isValid());
        // getPoint gives a representative position of the polygon. asPoint is null because the
        // geometry is not a Point.
        assertEquals(47.0, polygon.getPoint().getLatitude(), 0);
        assertNull(polygon.asPoint());

        // A point without coordinates is empty, has no box and is not valid.
        Point empty = Point.builder().build();
        assertTrue(empty.isEmpty());
        assertNull(empty.getBbox());
        assertFalse(empty.isValid());
        // Latitude 91 lies outside −90 to 90, so the point is invalid even though it has
        // coordinates.
        assertFalse(Point.builder().coordinates(at(91, 0)).build().isValid());

        Point point = Point.builder().coordinates(at(47, 11)).build();
        // On a feature, asPoint returns the wrapped Point instance itself.
        assertSame(point, point.asFeature().asPoint());
    }

    @Test
    public void normalizeMakesAFeatureCollectionAndMergeJoinsFeatures() {
        Point point = Point.builder().coordinates(at(47, 11)).build();
        // A bare geometry is wrapped in a one-feature collection that holds the same geometry
        // instance.
        GeoJsonFeatureCollection fromGeometry = GeoJsonUtils.normalize(point);
        assertEquals(1, fromGeometry.getFeatures().size());
        assertSame(point, fromGeometry.getFeatures().get(0).getGeometry());

        GeoJsonFeature feature = point.asFeature();
        // A feature goes into the collection as it is. A collection comes back unchanged, and null
        // gives null.
        assertSame(feature, GeoJsonUtils.normalize(feature).getFeatures().get(0));
        assertSame(fromGeometry, GeoJsonUtils.normalize(fromGeometry));
        assertNull(GeoJsonUtils.normalize(null));

        // The first line ends at latitude 47.1, where the second line begins.
        GeoJsonFeature first = LineString.builder()
                .coordinates(Arrays.asList(at(47.0, 11.0), at(47.1, 11.0)))
                .build().asFeature().newBuilder()
                .addProperty("color", "#FF0000").addProperty("id", "a")
                .build();
        GeoJsonFeature second = LineString.builder()
                .coordinates(Arrays.asList(at(47.1, 11.0), at(47.2, 11.0)))
                .build().asFeature().newBuilder()
                .addProperty("color", "#0000FF")
                .build();

        // a route's start and destination points add nothing to the line
        GeoJsonFeature start = Point.builder().coordinates(at(47.0, 11.0)).build().asFeature();
        // The lines are joined in list order. The Point feature adds no position to the result.
        GeoJsonFeature merged = GeoJsonUtils.merge(Arrays.asList(first, second, start));
        assertEquals(GeoJson.Type.LINE_STRING, merged.getGeometry().getType());
        List<ApiLocation> coordinates = merged.joinedCoordinates();
        // 2 + 2 positions, with the shared 47.1 kept only once, give 3.
        assertEquals(3, coordinates.size());
        assertEquals(47.2, coordinates.get(2).getLatitude(), 0);
        // The later feature's "color" replaces the earlier one. "id", set only on the first
        // feature, is kept.
        assertEquals("#0000FF", merged.properties().get("color").asText());
        assertEquals("a", merged.properties().get("id").asText());
    }

    @Test
    public void geometriesWriteAndReadAsGeoJson() throws Exception {
        // A MultiPolygon feature whose first and last positions carry a third value (altitude) and
        // whose others have two. The properties include a null value.
        String json = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"MultiPolygon\",\"coordinates\":"
                + "[[[[11.0,47.0,500.0],[11.4,47.2],[11.3,46.8],[11.0,47.0,500.0]]]]},"
                + "\"properties\":{\"marker-symbol\":null,\"opacity\":0.5}}";

        // The "type" member makes the reader return a GeoJsonFeature.
        GeoJson geoJson = MAPPER.readValue(json, GeoJson.class);

        assertTrue(geoJson instanceof GeoJsonFeature);
        assertEquals(GeoJson.Type.MULTI_POLYGON, ((GeoJsonFeature) geoJson).getGeometry().getType());
        // joinedCoordinates flattens every position of the geometry. The closed ring counts its
        // repeated first position, so there are 4.
        assertEquals(4, geoJson.joinedCoordinates().size());
        assertEquals(500.0, geoJson.joinedCoordinates().get(0).getAltitude(), 0);
        // A position with only two values has no altitude.
        assertFalse(geoJson.joinedCoordinates().get(1).hasAltitude());
        // The trees are compared, so member order and number formatting don't matter. The null
        // property and the two-value positions must be written back as they were read.
        assertEquals(MAPPER.readTree(json), MAPPER.readTree(MAPPER.writeValueAsString(geoJson)));

        // set adds a "meta" member next to "features".
        GeoJsonFeatureCollection withMeta = GeoJsonFeatureCollection.builder()
                .features(Arrays.asList(Point.builder().coordinates(at(47, 11)).build().asFeature()))
                .set("meta", java.util.Collections.singletonMap("length", 12))
                .build();
        GeoJsonFeatureCollection readBack = MAPPER.readValue(MAPPER.writeValueAsString(withMeta), GeoJsonFeatureCollection.class);
        // The extra member comes back as a JSON node, so its values are read with get and asInt.
        assertEquals(12, readBack.get("meta").get("length").asInt());
        // Comparing the two trees checks that reading back loses or adds no member.
        assertEquals(MAPPER.valueToTree(withMeta), MAPPER.valueToTree(readBack));
    }
}
