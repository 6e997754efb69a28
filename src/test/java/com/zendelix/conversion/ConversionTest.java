/*
 * Checks the conversion factors of MapSizeUtils and its time and speed helpers, the spherical area
 * AreaCalculator gives a polygon with and without a hole, and how CompassDirection.fromDegrees
 * maps bearings to points.
 */
package com.zendelix.conversion;

import static org.junit.Assert.assertEquals;

import com.zendelix.geometry.AreaCalculator;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.Polygon;
import com.zendelix.utils.CompassDirection;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Unit conversions, polygon areas on the sphere and compass points.
 */
public class ConversionTest {

    @Test
    public void units() {
        MapSizeUtils utils = MapSizeUtils.getInstance();
        // 1 m is 3.28084 ft, so 1000 ft are 304.8 m and 2 mi are 2 × 5280 = 10560 ft.
        assertEquals(3.28084, utils.metersToFeet(1), 1e-5);
        assertEquals(304.8, utils.feetToMeters(1000), 1e-9);
        assertEquals(10560, utils.milesToFeet(2), 1e-9);
        assertEquals(5_000_000, utils.getDensityScale(5), 1e-9);
        // toSeconds takes milliseconds and toMillis takes seconds; toKmh takes metres per second:
        // 10 × 3.6 = 36.
        assertEquals(12.345, MapSizeUtils.time().toSeconds(12_345), 1e-9);
        assertEquals(1500, MapSizeUtils.time().toMillis(1.5));
        assertEquals(36, MapSizeUtils.speed().toKmh(10), 1e-9);
    }

    @Test
    public void polygonAreas() {
        // A 0.1° square at the equator is about 11.1 km by 11.1 km.
        List<ApiLocation> outer = Arrays.asList(new ApiLocation(0, 0), new ApiLocation(0, 0.1),
                new ApiLocation(0.1, 0.1), new ApiLocation(0.1, 0), new ApiLocation(0, 0));
        double square = AreaCalculator.calculateArea(Polygon.builder().coordinates(Arrays.asList(outer)).build());
        // 0.1° of arc is about 11.13 km, so the square is about 123.9 km².
        assertEquals(123.9e6, square, 0.2e6);

        // A hole takes its area off.
        List<ApiLocation> hole = Arrays.asList(new ApiLocation(0.025, 0.025), new ApiLocation(0.075, 0.025),
                new ApiLocation(0.075, 0.075), new ApiLocation(0.025, 0.075), new ApiLocation(0.025, 0.025));
        // The second ring is the hole; it spans the middle half of each side, a quarter of the
        // square.
        double withHole = AreaCalculator.calculateArea(Polygon.builder().coordinates(Arrays.asList(outer, hole)).build());
        assertEquals(square * 0.75, withHole, 0.01e6);
    }

    @Test
    public void compassPoints() {
        // (22 + 22) / 45 = 0 gives NORTH and (23 + 22) / 45 = 1 gives NORTH_EAST; -30 normalises
        // to 330 and 720 to 0.
        assertEquals(CompassDirection.NORTH, CompassDirection.fromDegrees(22));
        assertEquals(CompassDirection.NORTH_EAST, CompassDirection.fromDegrees(23));
        assertEquals(CompassDirection.SOUTH_WEST, CompassDirection.fromDegrees(225));
        assertEquals(CompassDirection.NORTH_WEST, CompassDirection.fromDegrees(-30));
        assertEquals(CompassDirection.NORTH, CompassDirection.fromDegrees(720));
    }
}
