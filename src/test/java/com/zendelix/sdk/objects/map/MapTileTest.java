/*
 * Checks MapTile.from against known tile indices of the Web Mercator grid. At zoom z each side has
 * 2^z tiles, x counts eastward from longitude −180 and y counts southward from the grid's north
 * edge. For example, at zoom 10, x = floor((13.405 + 180) / 360 × 1024) = floor(550.1) = 550.
 */
package com.zendelix.sdk.objects.map;

import static org.junit.Assert.assertEquals;

import com.zendelix.sdk.objects.ApiLocation;

import org.junit.Test;

/**
 * The tile containing a location, in the Web Mercator tile grid.
 */
public class MapTileTest {

    @Test
    public void tilesFollowTheWebMercatorGrid() {
        // At zoom 1 there are two tiles per side, and 0,0 on their shared corner falls into tile
        // 1,1.
        assertTile(1, 1, 0.0, 0.0, 1);
        assertTile(550, 335, 52.52, 13.405, 10);
        assertTile(2179, 1421, 48.1372, 11.5756, 12);
        assertTile(235, 153, -33.8688, 151.2093, 8);
        // the grid's corners and beyond
        assertTile(0, 0, 89.0, -180.0, 3);
        assertTile(7, 7, -89.0, 180.0, 3);
    }

    private static void assertTile(int x, int y, double latitude, double longitude, int zoom) {
        MapTile tile = MapTile.from(new ApiLocation(latitude, longitude), zoom);
        // The messages name the axis that fails.
        assertEquals("x", x, tile.getX());
        assertEquals("y", y, tile.getY());
    }
}
