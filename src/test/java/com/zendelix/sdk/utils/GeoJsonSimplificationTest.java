package com.zendelix.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Douglas-Peucker on an L-shaped track whose legs wobble by about a metre.
 */
public class GeoJsonSimplificationTest {

    @Test
    public void keepsTheCornerAndDropsTheWobble() {
        List<ApiLocation> track = new ArrayList<>();
        // east along 47 N (about 760 m), every other point about 1 m north of the line
        for (int i = 0; i <= 10; i++) {
            // Odd points sit 0.00001° north, about 1.1 m; the first leg also climbs 1 m per point.
            track.add(new ApiLocation(47.0 + (i % 2) * 0.00001, 11.0 + i * 0.001, 1000.0 + i));
        }
        // then north (about 1.1 km), wobbling about 1 m east
        for (int i = 1; i <= 10; i++) {
            // Starts at 1 so the corner is not repeated; 0.000013° of longitude at 47° is about 1
            // m.
            track.add(new ApiLocation(47.0 + i * 0.001, 11.01 + (i % 2) * 0.000013));
        }
        // Index 10 is the last point of the east leg, at 47.0 N, 11.01 E.
        ApiLocation corner = track.get(10);

        // A tolerance of 5 lies between the 1 m wobble and the 630 m corner; assertSame checks
        // that the input instances themselves are returned.
        List<ApiLocation> simplified = GeoJsonSimplification.simplify(track, 5);
        assertEquals(3, simplified.size());
        assertSame(track.get(0), simplified.get(0));
        assertSame(corner, simplified.get(1));
        assertSame(track.get(track.size() - 1), simplified.get(2));

        // the corner is about 630 m off the line from start to end
        assertEquals(2, GeoJsonSimplification.simplify(track, 1000).size());
        // a tolerance below the wobble keeps every point
        assertEquals(track.size(), GeoJsonSimplification.simplify(track, 0.5).size());
    }
}
