package com.zendelix.sdk.objects.map;

import com.zendelix.sdk.objects.ApiLocation;

/**
 * A tile of the Web Mercator tile grid (the "slippy map" scheme: x grows eastwards, y southwards,
 * 2^zoom tiles along each axis).
 */
public final class MapTile {

    /** The largest latitude the grid covers. */
    private static final double MAX_LATITUDE = 85.05112878;

    private final int x;
    private final int y;

    private MapTile(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * @return the tile at the given zoom level that contains the location; locations beyond the
     * grid's edges give the edge tiles
     */
    public static MapTile from(ApiLocation location, int zoom) {
        // The zoom must lie in 0..30. At 31 or more the int shift no longer gives 2^zoom.
        int count = 1 << zoom;
        // Clamping keeps tan and cos finite. Near ±90° the y formula runs off to infinity.
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, location.getLatitude()));
        double latRad = Math.toRadians(latitude);

        // At zoom 1, longitude 0 gives x = 180 / 360 * 2 = 1.0, and latitude 0 gives y = 1.0, so
        // the tile is (1, 1).
        double x = (location.getLongitude() + 180.0) / 360.0 * count;
        double y = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * count;

        // Longitude 180 gives x == count, and values beyond ±180 fall outside the grid. Clamping
        // maps both to the edge tiles.
        return new MapTile(clamp((int) Math.floor(x), count), clamp((int) Math.floor(y), count));
    }

    private static int clamp(int index, int count) {
        return Math.max(0, Math.min(count - 1, index));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
