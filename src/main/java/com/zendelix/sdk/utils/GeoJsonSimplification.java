package com.zendelix.sdk.utils;

import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Simplifies lines of geo points with the Douglas-Peucker algorithm, on the ground (latitude and
 * longitude; altitudes are kept with the points but not looked at).
 */
public final class GeoJsonSimplification {

    /**
     * The mean Earth radius.
     */
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private GeoJsonSimplification() {
    }

    /**
     * @param points    the line
     * @param tolerance the largest distance, in metres, a left-out point may have from the
     *                  simplified line
     * @return the points kept, in their order: always the first and the last, and each point further
     * than the tolerance from the line through the points kept around it; lines of up to two
     * points as they are
     */
    public static List<ApiLocation> simplify(List<ApiLocation> points, double tolerance) {
        final int count = points.size();

        if (count <= 2) {
            // A copy, so changing the result never touches the caller's list.
            return new ArrayList<>(points);
        }

        // Project onto a plane in metres (equirectangular around the mean latitude: exact enough
        // for the extent of a track).
        double latitudeSum = 0;
        for (ApiLocation point : points) {
            latitudeSum += point.getLatitude();
        }
        // About 111,195 m per degree of latitude.
        final double metersPerDegree = Math.toRadians(1) * EARTH_RADIUS_METERS;
        // Degrees of longitude shrink with cos(latitude). At 48° one degree is about 74,400 m.
        final double metersPerDegreeLongitude = metersPerDegree * Math.cos(Math.toRadians(latitudeSum / count));

        final double[] x = new double[count];
        final double[] y = new double[count];
        for (int i = 0; i < count; i++) {
            x[i] = points.get(i).getLongitude() * metersPerDegreeLongitude;
            y[i] = points.get(i).getLatitude() * metersPerDegree;
        }

        final boolean[] keep = new boolean[count];
        // The endpoints are never dropped.
        keep[0] = true;
        keep[count - 1] = true;

        // Ranges [first, last] still to look at; a stack instead of recursion for long tracks.
        final Deque<int[]> ranges = new ArrayDeque<>();
        // Neighbouring ranges share their border point, which is already marked as kept.
        ranges.push(new int[]{0, count - 1});

        while (!ranges.isEmpty()) {
            final int[] range = ranges.pop();
            final int first = range[0];
            final int last = range[1];

            // Starting at -1 picks an inner point even at distance 0. farthest stays -1 only for a
            // range with no inner points.
            double maxDistance = -1;
            int farthest = -1;

            for (int i = first + 1; i < last; i++) {
                final double distance = distanceToSegment(x[i], y[i], x[first], y[first], x[last], y[last]);
                if (distance > maxDistance) {
                    maxDistance = distance;
                    farthest = i;
                }
            }

            // Strictly greater: a point exactly at the tolerance is dropped, so with a tolerance
            // of 10 a point at 10.0 m goes.
            if (farthest >= 0 && maxDistance > tolerance) {
                keep[farthest] = true;
                ranges.push(new int[]{first, farthest});
                ranges.push(new int[]{farthest, last});
            }
        }

        final List<ApiLocation> simplified = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (keep[i]) {
                simplified.add(points.get(i));
            }
        }

        return simplified;
    }

    /** The distance of point p from the segment a-b (from a when the segment is a point). */
    private static double distanceToSegment(double px, double py, double ax, double ay, double bx, double by) {
        final double dx = bx - ax;
        final double dy = by - ay;
        final double lengthSquared = dx * dx + dy * dy;

        // t is the projection of p onto a-b in units of the segment length.
        double t = lengthSquared > 0 ? ((px - ax) * dx + (py - ay) * dy) / lengthSquared : 0;
        // Clamped so that points beyond either end are measured to that end. With a=(0,0),
        // b=(10,0) and p=(15,3), t=1.5 becomes 1 and the distance is 5.83.
        t = Math.max(0, Math.min(1, t));

        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }
}
