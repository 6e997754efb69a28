package com.zendelix.showcase.map.marker;

import android.content.Context;
import android.text.TextUtils;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bounding boxes of content and of the project region (the area the app is made for), and the
 * sampling and statistics of an elevation profile's points.
 */
public class BoundingBoxUtils {

    private BoundingBoxUtils() {
    }

    // region content

    /**
     * The area an ooi covers: its geometry's box, else a box around its point.
     *
     * @return null when the ooi has neither
     */
    public static BoundingBox boundingBoxOf(OoiSnippet ooi) {
        if (ooi == null) {
            return null;
        }
        // Tracks try their own box before the geometry's; tours try the geometry's box before
        // their path's.
        BoundingBox box = null;
        if (ooi instanceof Track) {
            box = ((Track) ooi).getBbox();
            if (box == null) {
                box = bboxOf(((Track) ooi).getGeoJson());
            }
        } else if (ooi instanceof Tour) {
            box = bboxOf(((Tour) ooi).getGeoJson());
            if (box == null && ((Tour) ooi).getPath() != null) {
                box = ((Tour) ooi).getPath().getBbox();
            }
        } else if (ooi instanceof Condition) {
            box = bboxOf(((Condition) ooi).getGeoJson());
        } else if (ooi instanceof Region) {
            box = bboxOf(((Region) ooi).getGeoJson());
        } else if (ooi instanceof Guide) {
            box = bboxOf(((Guide) ooi).getGeoJson());
        } else if (ooi instanceof OtherSnippet) {
            box = ((OtherSnippet) ooi).getBbox();
        }
        // A box that is not valid counts as none, and the ooi's point is tried instead.
        if (box != null && box.isValid()) {
            return box;
        }
        ApiLocation point = ooi.getPoint();
        if (point == null) {
            return null;
        }
        // A box around the single point, kept only when isValid accepts it.
        BoundingBox pointBox = BoundingBox.builder().points(Collections.singletonList(point)).build();
        return pointBox.isValid() ? pointBox : null;
    }

    /**
     * The box around all the snippets that can be shown on the map.
     *
     * @return null when none of them can
     */
    public static BoundingBox fromSnippets(List<? extends OoiSnippet> snippets) {
        List<ApiLocation> corners = new ArrayList<>();
        if (snippets != null) {
            for (OoiSnippet snippet : snippets) {
                BoundingBox box = boundingBoxOf(snippet);
                if (box != null) {
                    // The two corners of each box are enough: the box around all corners covers
                    // every snippet's box.
                    corners.add(box.getSouthWest());
                    corners.add(box.getNorthEast());
                }
            }
        }
        BoundingBox result = BoundingBox.builder().points(corners).build();
        // Null unless the combined box is valid.
        return result.isValid() ? result : null;
    }

    /**
     * Whether the snippet has a place on the map.
     */
    public static boolean isMappable(OoiSnippet snippet) {
        return boundingBoxOf(snippet) != null;
    }

    private static BoundingBox bboxOf(GeoJson geoJson) {
        return geoJson != null ? geoJson.getBbox() : null;
    }

    // endregion

    // region project region

    /**
     * The project region from {@code project__bounding_box} ("south,west,north,east" in degrees).
     *
     * @return null when the build sets no region (the whole world)
     */
    public static BoundingBox projectRegion(Context context) {
        return parseBoundingBox(context.getString(R.string.project__bounding_box));
    }

    /**
     * @param value "south,west,north,east" in degrees
     * @return null for an empty or malformed value
     */
    public static BoundingBox parseBoundingBox(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // split drops trailing empty strings, so "1,2,3," gives three parts and is refused.
        String[] parts = value.split(",");
        if (parts.length != 4) {
            return null;
        }
        try {
            // Order is south, west, north, east: "47.0,10.5,48.0,12.0" gives south-west (47.0,
            // 10.5) and north-east (48.0, 12.0).
            BoundingBox box = BoundingBox.builder()
                    .southWest(new ApiLocation(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())))
                    .northEast(new ApiLocation(Double.parseDouble(parts[2].trim()), Double.parseDouble(parts[3].trim())))
                    .build();
            return box.isValid() ? box : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Whether the location lies outside the project region; never for a build without a region.
     */
    public static boolean isOutsideProjectRegion(Context context, ApiLocation location) {
        return isOutside(projectRegion(context), location);
    }

    /**
     * Whether the box lies wholly outside the project region (shares no point with it).
     */
    public static boolean isOutsideProjectRegion(Context context, BoundingBox box) {
        return isOutside(projectRegion(context), box);
    }

    static boolean isOutside(BoundingBox region, ApiLocation location) {
        // No region means nothing is outside; a null location is never outside either.
        return region != null && location != null && !region.contains(location);
    }

    static boolean isOutside(BoundingBox region, BoundingBox box) {
        // Sharing any part with the region counts as inside.
        return region != null && box != null && !region.intersects(box);
    }

    /**
     * Whether {@code inner} lies wholly inside {@code outer}.
     */
    public static boolean isInside(BoundingBox inner, BoundingBox outer) {
        return inner != null && outer != null
                && outer.contains(inner.getSouthWest()) && outer.contains(inner.getNorthEast());
    }

    /**
     * The length of the box's diagonal in km.
     */
    public static double getDiagonalKm(BoundingBox box) {
        // distanceTo gives meters, divided by 1000 for km.
        return box.getSouthWest().distanceTo(box.getNorthEast()) / 1000.0;
    }

    // endregion

    // region profile

    /**
     * Points along the line at equal steps, so that a line of few points draws a smooth profile:
     * {@code count} points, or fewer when a step would be shorter than {@code resolution} meters.
     * Latitude, longitude and altitude are interpolated; the first and the last point stay.
     */
    public static List<ApiLocation> sample(List<ApiLocation> points, int count, double resolution) {
        // Too few points, or a count below 2, returns the given list itself.
        if (points == null || points.size() < 2 || count < 2) {
            return points;
        }
        List<Double> distances = cumulativeDistances(points);
        double length = distances.get(distances.size() - 1);
        // All points in one place give length 0; the input is returned so the step below never
        // divides zero.
        if (length <= 0) {
            return points;
        }
        // Example: length 1000 m, count 11, resolution 150 gives step max(100, 150) = 150 and
        // steps = 6; points at 0, 150 … 900 m, then the end point, 8 in all.
        double step = Math.max(length / (count - 1), resolution);
        int steps = (int) Math.floor(length / step);

        List<ApiLocation> result = new ArrayList<>();
        int segment = 0;
        for (int i = 0; i <= steps; i++) {
            double at = i * step;
            // The segment only moves forward as "at" grows, and stops at the second-to-last point
            // so segment + 1 stays in range.
            while (segment < points.size() - 2 && distances.get(segment + 1) < at) {
                segment++;
            }
            result.add(interpolate(points.get(segment), points.get(segment + 1),
                    distances.get(segment), distances.get(segment + 1), at));
        }
        // The end point is added when the last step stops short of it; when the steps reach the
        // length exactly, the last sample already lies at the end.
        if (steps * step < length) {
            result.add(points.get(points.size() - 1));
        }
        return result;
    }

    private static ApiLocation interpolate(ApiLocation from, ApiLocation to, double fromDistance, double toDistance,
                                           double at) {
        double span = toDistance - fromDistance;
        // A segment of zero length (a repeated point) gives f = 0 instead of dividing by zero; f
        // is held within 0 to 1.
        double f = span <= 0 ? 0 : Math.min(1, Math.max(0, (at - fromDistance) / span));
        double latitude = from.getLatitude() + (to.getLatitude() - from.getLatitude()) * f;
        double longitude = from.getLongitude() + (to.getLongitude() - from.getLongitude()) * f;
        // Altitude is kept only when both ends have one; otherwise the point has none.
        if (from.hasAltitude() && to.hasAltitude()) {
            return new ApiLocation(latitude, longitude, from.getAltitude() + (to.getAltitude() - from.getAltitude()) * f);
        }
        return new ApiLocation(latitude, longitude);
    }

    private static List<Double> cumulativeDistances(List<ApiLocation> points) {
        List<Double> distances = new ArrayList<>(points.size());
        double sum = 0;
        // One entry per point: 0 for the first, then the running sum of distances up to each
        // point.
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) {
                sum += points.get(i - 1).distanceTo(points.get(i));
            }
            distances.add(sum);
        }
        return distances;
    }

    /**
     * The figures of a profile: altitudes and length from the line as recorded ({@code raw}), the
     * distance of each drawn point ({@code drawn}) from the start.
     */
    public static ProfileStats statsFor(List<ApiLocation> raw, List<ApiLocation> drawn) {
        // Min and max stay null when no raw point has an altitude, so hasMinAltitude and
        // hasMaxAltitude are false.
        Double min = null;
        Double max = null;
        for (ApiLocation point : raw) {
            if (point.hasAltitude()) {
                min = min == null ? point.getAltitude() : Math.min(min, point.getAltitude());
                max = max == null ? point.getAltitude() : Math.max(max, point.getAltitude());
            }
        }
        // A single point has no length, so null.
        Double length = raw.size() > 1 ? cumulativeDistances(raw).get(raw.size() - 1) : null;
        // Distances follow the drawn points so that each matches a point of the profile.
        return new ProfileStats(min, max, length, cumulativeDistances(drawn));
    }

    /** See {@link #statsFor}. */
    public static class ProfileStats {

        private final Double minAltitude;
        private final Double maxAltitude;
        private final Double length;
        private final List<Double> distances;

        ProfileStats(Double minAltitude, Double maxAltitude, Double length, List<Double> distances) {
            this.minAltitude = minAltitude;
            this.maxAltitude = maxAltitude;
            this.length = length;
            this.distances = distances;
        }

        public boolean hasMinAltitude() {
            return minAltitude != null;
        }

        public boolean hasMaxAltitude() {
            return maxAltitude != null;
        }

        public boolean hasLength() {
            return length != null;
        }

        /**
         * Call only when hasMinAltitude is true; unboxing a null throws a NullPointerException.
         * The same holds for maxAltitude and length.
         */
        public double minAltitude() {
            return minAltitude;
        }

        public double maxAltitude() {
            return maxAltitude;
        }

        /** In meters. */
        public double length() {
            return length;
        }

        /** In meters from the start, one for each drawn point. */
        public List<Double> distances() {
            return distances;
        }
    }

    // endregion
}
