/*
 * Covers BoundingBox containment, intersection, center, validity, construction from points and
 * padding in metres. It also covers the distance, destination point and JSON form of ApiLocation.
 * The box helper takes south, west, north, east, while ApiLocation takes latitude then longitude
 * and asFlatArray returns west, south, east, north.
 */
package com.zendelix.sdk.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendelix.sdk.api.ObjectMappers;

import java.util.Arrays;

import org.junit.Test;

/**
 * Bounding-box maths and the location maths it rests on.
 */
public class BoundingBoxTest {

    /**
     * Builds a box from its south-west and north-east corners in the order south, west, north,
     * east.
     */
    private static BoundingBox box(double south, double west, double north, double east) {
        return BoundingBox.builder()
                .southWest(new ApiLocation(south, west))
                .northEast(new ApiLocation(north, east))
                .build();
    }

    @Test
    public void containsIntersectsAndCenter() {
        BoundingBox alps = box(46, 10, 48, 12);

        assertTrue(alps.contains(new ApiLocation(47, 11)));
        // Edges are inclusive, so the north-east corner itself lies inside.
        assertTrue(alps.contains(new ApiLocation(48, 12)));
        assertFalse(alps.contains(new ApiLocation(47, 12.5)));

        assertEquals(47, alps.getCenter().getLatitude(), 0);
        // The center is the midpoint of each side: (46 + 48) / 2 = 47 and (10 + 12) / 2 = 11.
        assertEquals(11, alps.getCenter().getLongitude(), 0);

        BoundingBox east = box(47, 11.5, 49, 13);
        assertTrue(alps.intersects(east));
        // Boxes that meet only at a corner count as intersecting.
        assertTrue(alps.intersects(box(48, 12, 49, 13)));
        assertFalse(alps.intersects(box(40, 0, 41, 1)));
        assertFalse(alps.intersects(null));

        // The overlap takes the larger south and west and the smaller north and east: south
        // max(46, 47) = 47, west max(10, 11.5) = 11.5, north min(48, 49) = 48, east min(12, 13) =
        // 12.
        assertArrayEquals(new double[]{11.5, 47, 12, 48}, alps.intersect(east).asFlatArray(), 0);
        // Disjoint boxes have no intersection and give null.
        assertNull(alps.intersect(box(40, 0, 41, 1)));
        assertArrayEquals(new double[]{10, 46, 12, 48}, alps.asFlatArray(), 0);
    }

    @Test
    public void validityEmptySpanAndPoints() {
        assertTrue(box(46, 10, 48, 12).isValid());
        // A south edge above the north edge is invalid, as is a latitude of 95 or a box without a
        // south-west corner.
        assertFalse(box(48, 10, 46, 12).isValid());
        assertFalse(box(46, 10, 95, 12).isValid());
        assertFalse(BoundingBox.builder().northEast(new ApiLocation(1, 1)).build().isValid());

        BoundingBox around = BoundingBox.builder()
                .points(Arrays.asList(new ApiLocation(47.2, 11.4), null, new ApiLocation(46.9, 11.9), new ApiLocation(47.0, 11.1)))
                .build();
        // The null point is skipped, and the box takes the extremes of the rest: west 11.1, south
        // 46.9, east 11.9, north 47.2.
        assertArrayEquals(new double[]{11.1, 46.9, 11.9, 47.2}, around.asFlatArray(), 0);
        assertFalse(around.isEmptySpan());

        BoundingBox point = BoundingBox.builder().points(Arrays.asList(new ApiLocation(47, 11), new ApiLocation(47, 11))).build();
        assertTrue(point.isValid());
        // Identical points give a valid box with no span.
        assertTrue(point.isEmptySpan());
    }

    @Test
    public void paddingExtendsEachSideByMeters() {
        BoundingBox box = box(47, 11, 47.1, 11.1);
        // Judging by the assertions, the array order is west 1000, north 2000, east 0 and south
        // 500 metres.
        BoundingBox padded = box.newBuilder().padding(new long[]{1000, 2000, 0, 500}).build();

        // one degree of latitude is about 111.2 km
        assertEquals(47.1 + 2000 / 111195.0, padded.getNorthEast().getLatitude(), 1e-6);
        // The south edge moves 500 m, about 0.0045 degrees of latitude.
        assertEquals(47 - 500 / 111195.0, padded.getSouthWest().getLatitude(), 1e-6);
        assertEquals(11.1, padded.getNorthEast().getLongitude(), 1e-9);
        // The west edge lies 1000 m west along the same parallel.
        assertEquals(1000, new ApiLocation(47, 11).distanceTo(new ApiLocation(47, padded.getSouthWest().getLongitude())), 1);

        // A single value pads all four sides. At latitude 47, 10 km is about 0.13 degrees of
        // longitude, so 0.05 beyond the east edge is inside and 0.2 beyond it is not.
        BoundingBox all = box.newBuilder().padding(10000L).build();
        assertTrue(all.contains(new ApiLocation(47.05, 11.05 + 0.1 + 0.05)));
        assertFalse(all.contains(new ApiLocation(47.05, 11.05 + 0.1 + 0.2)));
    }

    @Test
    public void locationDistanceAndDestination() throws Exception {
        ApiLocation innsbruck = new ApiLocation(47.2692, 11.4041);
        ApiLocation munich = new ApiLocation(48.1351, 11.5820);
        // About 97.2 km, accepted within 500 m.
        assertEquals(97_200, innsbruck.distanceTo(munich), 500);
        assertEquals(0, innsbruck.distanceTo(innsbruck), 0);

        // A bearing of 0 goes due north and leaves the longitude unchanged, while 270 goes west.
        ApiLocation north = innsbruck.destinationPoint(1000, 0);
        assertEquals(1000, innsbruck.distanceTo(north), 0.5);
        assertEquals(innsbruck.getLongitude(), north.getLongitude(), 1e-9);
        ApiLocation west = innsbruck.destinationPoint(1000, 270);
        assertTrue(west.getLongitude() < innsbruck.getLongitude());
        assertEquals(1000, innsbruck.distanceTo(west), 0.5);

        assertFalse(innsbruck.hasAltitude());
        // Without an altitude, getAltitude returns NaN.
        assertTrue(Double.isNaN(innsbruck.getAltitude()));
        assertTrue(innsbruck.isValid());
        assertFalse(new ApiLocation(91, 0).isValid());

        // the altitude is optional in JSON too
        String json = ObjectMappers.getSharedMapper().writeValueAsString(innsbruck);
        // An absent altitude is left out of the JSON, and a present one is written after latitude
        // and longitude.
        assertEquals("{\"latitude\":47.2692,\"longitude\":11.4041}", json);
        ApiLocation high = ObjectMappers.getSharedMapper().readValue("{\"latitude\":47.0,\"longitude\":11.0,\"altitude\":2962.0}", ApiLocation.class);
        assertTrue(high.hasAltitude());
        assertEquals(2962, high.getAltitude(), 0);
        assertEquals("{\"latitude\":47.0,\"longitude\":11.0,\"altitude\":2962.0}", ObjectMappers.getSharedMapper().writeValueAsString(high));
    }
}
