package com.zendelix.geometry;

import android.location.Location;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeature;
import com.zendelix.sdk.objects.geojson.MultiPolygon;
import com.zendelix.sdk.objects.geojson.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Areas and distances on the earth.
 */
public final class AreaCalculator {

    /** The WGS 84 equatorial radius in metres, as GeoJSON area calculations use it. */
    private static final double EARTH_RADIUS = 6378137d;

    private AreaCalculator() {
    }

    /**
     * The area of a polygon (its outer ring less its holes), a multipolygon or a feature holding
     * one, on the sphere (Chamberlain and Duquette's formula), in square metres; 0 for any other
     * geometry.
     */
    public static double calculateArea(GeoJson geometry) {
        if (geometry instanceof GeoJsonFeature) {
            return calculateArea(((GeoJsonFeature) geometry).getGeometry());
        }
        if (geometry instanceof Polygon) {
            // The first ring is the outer one and the rest are holes; abs makes each ring count
            // the same whichever way it is wound.
            List<List<ApiLocation>> rings = rings(geometry.joinedCoordinates());
            double area = 0;
            for (int i = 0; i < rings.size(); i++) {
                double ringArea = Math.abs(ringArea(rings.get(i)));
                area += i == 0 ? ringArea : -ringArea;
            }
            // Holes larger than the outer ring would make the sum negative; the result never goes
            // below 0.
            return Math.max(area, 0d);
        }
        if (geometry instanceof MultiPolygon) {
            // GeoJSON winds outer rings counterclockwise and holes clockwise, so the signed ring
            // areas add up to the area.
            double area = 0;
            for (List<ApiLocation> ring : rings(geometry.joinedCoordinates())) {
                area += ringArea(ring);
            }
            // A multipolygon wound the other way throughout still gives a positive area.
            return Math.abs(area);
        }
        return 0d;
    }

    /** The distance between two locations in metres (on the WGS 84 ellipsoid). */
    public static double distanceBetween(Location from, Location to) {
        return from.distanceTo(to);
    }

    /** Splits joined rings: each GeoJSON ring ends with its first position. */
    private static List<List<ApiLocation>> rings(List<ApiLocation> positions) {
        List<List<ApiLocation>> rings = new ArrayList<>();
        List<ApiLocation> ring = new ArrayList<>();
        for (ApiLocation position : positions) {
            ring.add(position);
            // A ring needs at least four positions (three corners and the closing one); a position
            // equal to the first before that does not close it.
            ApiLocation first = ring.get(0);
            if (ring.size() >= 4 && position.getLatitude() == first.getLatitude()
                    && position.getLongitude() == first.getLongitude()) {
                rings.add(ring);
                ring = new ArrayList<>();
            }
        }
        // Positions left after the last closed ring count as a ring only when there are three or
        // more.
        if (ring.size() >= 3) {
            rings.add(ring);
        }
        return rings;
    }

    /** The signed area of a ring in square metres, positive when counterclockwise. */
    private static double ringArea(List<ApiLocation> ring) {
        int size = ring.size();
        if (size < 3) {
            return 0d;
        }
        double sum = 0;
        for (int i = 0; i < size; i++) {
            ApiLocation p1 = ring.get(i);
            // The modulo pairs the last position with the first, so the ring is closed even when
            // it does not repeat its first position.
            ApiLocation p2 = ring.get((i + 1) % size);
            // Each edge adds its longitude span in radians times 2 plus the sines of both end
            // latitudes.
            sum += Math.toRadians(p2.getLongitude() - p1.getLongitude())
                    * (2 + Math.sin(Math.toRadians(p1.getLatitude())) + Math.sin(Math.toRadians(p2.getLatitude())));
        }
        // The squared radius turns the sum into square metres; halving completes the formula.
        return sum * EARTH_RADIUS * EARTH_RADIUS / 2d;
    }
}
