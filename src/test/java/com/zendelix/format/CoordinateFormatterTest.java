/*
 * Writes positions through a shared CoordinateFormatter in decimal, degree-minute-second, UTM and
 * British and Swiss grid notation, and reads text back through the static parse. parse returns a
 * ProjCoordinate with longitude in x and latitude in y, or null for text it rejects.
 */
package com.zendelix.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendelix.text.CoordinateFormat;

import org.junit.Test;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Positions are written in each notation and read back to about a metre.
 */
public class CoordinateFormatterTest {

    private final CoordinateFormatter formatter = new CoordinateFormatter();

    /**
     * Takes latitude first but compares it with y, since the coordinate keeps longitude in x.
     */
    private static void assertNear(double latitude, double longitude, ProjCoordinate position, double tolerance) {
        assertEquals(longitude, position.x, tolerance);
        assertEquals(latitude, position.y, tolerance);
    }

    @Test
    public void degrees() {
        CoordinateFormatter point = formatter.format(47.123456, -11.5);
        assertEquals("47.123456, -11.500000", point.format(CoordinateFormat.DECIMAL));
        // 0.123456° × 60 = 7.40736', and 0.40736' × 60 = 24.44"; the negative longitude is written
        // as W.
        assertEquals("47° 7' 24.44\" N, 11° 30' 0.00\" W", point.format(CoordinateFormat.GEOGRAPHIC));

        assertNear(47.123456, -11.5, CoordinateFormatter.parse(CoordinateFormat.DECIMAL, "47.123456, -11.5"), 1e-9);
        // A comma may also be the decimal mark, and a trailing S gives a negative latitude.
        assertNear(-33.5, 151.25, CoordinateFormatter.parse(CoordinateFormat.DECIMAL, "33,5 S 151,25 E"), 1e-9);
        // Seconds are written to two decimals, about 3e-6°, so the round trip is held to 1e-5.
        assertNear(47.123456, -11.5, CoordinateFormatter.parse(CoordinateFormat.GEOGRAPHIC,
                point.format(CoordinateFormat.GEOGRAPHIC)), 1e-5);
        // Hemisphere letters may lead and seconds may be left out: S 33 30 is -33.5.
        assertNear(-33.5, 151.25, CoordinateFormatter.parse(CoordinateFormat.GEOGRAPHIC, "S 33 30 E 151 15"), 1e-9);
        // 75 minutes and a latitude of 95 are out of range, so both give null.
        assertNull(CoordinateFormatter.parse(CoordinateFormat.GEOGRAPHIC, "47 75 0 N 11 0 0 E"));
        assertNull(CoordinateFormatter.parse(CoordinateFormat.DECIMAL, "95, 11"));
    }

    @Test
    public void utm() {
        String utm = formatter.format(47.0, 11.0).format(CoordinateFormat.UTM);
        assertTrue(utm, utm.startsWith("32T "));
        // Zone 32 spans 6° to 12° east and band T 40° to 48° north; easting and northing are whole
        // metres.
        assertEquals("32T 652049 5207105", utm);
        assertNear(47.0, 11.0, CoordinateFormatter.parse(CoordinateFormat.UTM, utm), 1e-5);
        // Southern hemisphere by band letter; Norway's widened zone 32
        assertNear(-33.9, 18.4, CoordinateFormatter.parse(CoordinateFormat.UTM,
                formatter.format(-33.9, 18.4).format(CoordinateFormat.UTM)), 1e-5);
        // 5.3° east lies in zone 31 by longitude, yet band V there belongs to zone 32.
        assertTrue(formatter.format(60.4, 5.3).format(CoordinateFormat.UTM).startsWith("32V "));
        // UTM has only zones 1 to 60.
        assertNull(CoordinateFormatter.parse(CoordinateFormat.UTM, "61X 1 2"));
    }

    @Test
    public void nationalGrids() {
        // Ben Nevis summit: NN 16667 71254 on the Ordnance Survey's map
        String ben = formatter.format(56.796891, -5.003675).format(CoordinateFormat.BRITISH_GRID);
        // Only the first three digits of each five-digit part are fixed, leaving room for
        // rounding.
        assertTrue(ben, ben.matches("NN 166\\d\\d 712\\d\\d"));
        assertNear(56.796891, -5.003675, CoordinateFormatter.parse(CoordinateFormat.BRITISH_GRID, ben), 1e-4);
        // Lower case and a six-figure reference without spaces are read; three digits per axis
        // resolve only to 100 m, hence the looser tolerance.
        assertNear(56.796891, -5.003675, CoordinateFormatter.parse(CoordinateFormat.BRITISH_GRID, "nn166712"), 2e-3);

        // The old observatory of Bern is the origin of the Swiss grid: 600000 / 200000
        String bern = formatter.format(46.9510811, 7.4386372).format(CoordinateFormat.SWISS_GRID);
        String[] parts = bern.split(" / ");
        assertEquals(600000, Long.parseLong(parts[0]), 5);
        assertEquals(200000, Long.parseLong(parts[1]), 5);
        // The seven-digit form with leading 2 and 1 and apostrophe separators reads back to the
        // same origin.
        assertNear(46.9510811, 7.4386372, CoordinateFormatter.parse(CoordinateFormat.SWISS_GRID, "2'600'000 / 1'200'000"), 1e-4);
    }
}
