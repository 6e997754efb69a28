/*
 * Tests that building a TourPath computes a TourPathSummary from its segments. A segment uses the
 * recorded values in its collection's "meta" member when it has them, and otherwise values
 * measured from its positions. Pause segments count toward length but not toward track distance.
 * Edits through newBuilder and a JSON round trip are then checked to recompute the summary and
 * keep segment ids.
 */
package com.zendelix.sdk.objects.geojson.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.geojson.LineString;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A path sums its segments up when it is built: the values a recorded segment carries in its
 * meta, or what its positions give, with pause lines left out of the track distance.
 */
public class TourPathTest {

    /**
     * Wraps the positions as one line feature inside a collection, the form a segment's geometry
     * takes here.
     */
    private static GeoJsonFeatureCollection line(ApiLocation... locations) {
        return GeoJsonFeatureCollection.builder()
                .features(Arrays.asList(LineString.builder().coordinates(Arrays.asList(locations)).build().asFeature()))
                .build();
    }

    /**
     * A recorded segment whose meta point comes from the geometry; `pause` marks it as a pause
     * segment.
     */
    private static Segment segment(GeoJsonFeatureCollection geometry, boolean pause) {
        return Segment.builder()
                .from(geometry)
                .meta(Segment.Meta.builder()
                        .point(geometry.getPoint())
                        .inputType(InputType.RECORDED)
                        .isPauseSegment(pause)
                        .build())
                .build();
    }

    @Test
    public void buildSumsTheSegmentsUp() throws Exception {
        // Recorded values for the first segment. The summary takes its 350 m rather than the 0.003
        // degree (about 333.59 m) its positions would give.
        Map<String, Object> recorded = new LinkedHashMap<>();
        recorded.put("length", 350);
        recorded.put("ascent", 40);
        recorded.put("descent", 5);
        recorded.put("duration", 600.0);
        recorded.put("movingTime", 540.0);
        recorded.put("minAltitude", 480.0);
        recorded.put("maxAltitude", 530.0);
        recorded.put("maxSpeed", 6.5);
        GeoJsonFeatureCollection withMeta = line(new ApiLocation(47.0, 11.0), new ApiLocation(47.003, 11.0))
                .newBuilder().set("meta", recorded).build();

        // Measured on its positions: 0.01 degree of latitude, up 30 m then down 10 m.
        GeoJsonFeatureCollection measured = line(
                new ApiLocation(47.0, 11.0, 500.0),
                new ApiLocation(47.005, 11.0, 530.0),
                new ApiLocation(47.01, 11.0, 520.0));
        // A pause line of 0.01 degree with no altitudes.
        GeoJsonFeatureCollection pauseLine = line(new ApiLocation(47.01, 11.0), new ApiLocation(47.02, 11.0));

        Segment first = segment(withMeta, false);
        // build computes the summary; nothing is summed when segments are added.
        TourPath path = TourPath.builder()
                .add(first)
                .add(segment(measured, false))
                .add(segment(pauseLine, true))
                .meta(TourPath.Meta.builder().inputType(InputType.RECORDED).build())
                .build();

        TourPathSummary summary = path.getMeta().getSummary();
        double measuredLength = GeoJsonUtils.length(measured);
        // 0.01° × 111195.08 m per degree = 1111.95 m.
        assertEquals(1111.95, measuredLength, 0.01);
        // Track distance is 350 + 1111.95 = 1461.95; the pause line is left out.
        assertEquals(350 + measuredLength, summary.getTrackDistance(), 0.001);
        // Length adds the pause line as well: 350 + 1111.95 + 1111.95 = 2573.90.
        assertEquals(350 + measuredLength + GeoJsonUtils.length(pauseLine), summary.getLength(), 0.001);
        // Ascent is 40 recorded plus 30 measured (500 to 530). Descent is 5 recorded plus 10
        // measured (530 to 520).
        assertEquals(40 + 30, summary.getAscent(), 0.001);
        assertEquals(5 + 10, summary.getDescent(), 0.001);
        // These values come from the recorded meta. The measured altitudes, 500 to 530, lie inside
        // 480 to 530, so the altitude checks hold either way.
        assertEquals(600, summary.getDuration(), 0);
        assertEquals(540, summary.getMovingTime(), 0);
        assertEquals(480, summary.getMinAltitude(), 0);
        assertEquals(530, summary.getMaxAltitude(), 0);
        assertEquals(6.5, summary.getMaxSpeed(), 0);
        assertEquals(InputType.RECORDED, path.getMeta().getInputType());

        // The box spans every segment, the pause line included, up to latitude 47.02.
        BoundingBox box = path.getBbox();
        assertEquals(47.0, box.getSouthWest().getLatitude(), 0);
        assertEquals(47.02, box.getNorthEast().getLatitude(), 0);
        // 2 + 3 + 2 = 7. The joined positions keep each segment's own ends, so 47.01 appears
        // twice.
        assertEquals(7, path.asGeoJson().joinedCoordinates().size());
        // The segment carries an id, which the edit below must keep.
        assertNotNull(first.getId());

        // Removing the pause line and replacing the first segment sums up again; ids stay.
        TourPath edited = path.newBuilder()
                .remove(2)
                .replace(0, first.newBuilder().from(line(new ApiLocation(46.99, 11.0), new ApiLocation(47.0, 11.0))).build())
                .build();
        List<Segment> segments = edited.getSegments();
        assertEquals(2, segments.size());
        assertEquals(first.getId(), segments.get(0).getId());
        TourPathSummary editedSummary = edited.getMeta().getSummary();
        // With no pause segment left, length and track distance are equal.
        assertEquals(editedSummary.getLength(), editedSummary.getTrackDistance(), 0);
        // Two measured 0.01 degree lines give 2 × 1111.95.
        assertEquals(2 * measuredLength, editedSummary.getLength(), 0.001);
        // Only the measured segment has altitudes, so ascent is its 30 m alone.
        assertEquals(30, editedSummary.getAscent(), 0.001);
        // No segment records a top speed, so it stays null rather than 0.
        assertNull(editedSummary.getMaxSpeed());

        ObjectMapper mapper = ObjectMappers.getSharedMapper();
        String json = mapper.writeValueAsString(path);
        TourPath readBack = mapper.readValue(json, TourPath.class);
        // The trees are compared so member order can't affect the result; the summary and segment
        // ids survive the round trip.
        assertEquals(mapper.readTree(json), mapper.readTree(mapper.writeValueAsString(readBack)));
        assertEquals(first.getId(), readBack.getSegments().get(0).getId());
        assertEquals(summary.getLength(), readBack.getMeta().getSummary().getLength(), 0);
    }
}
