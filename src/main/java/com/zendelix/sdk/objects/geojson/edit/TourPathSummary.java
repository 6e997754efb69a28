package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;

import java.util.List;

/**
 * The totals of a path, added up from its segments. Distances and altitudes are in meters,
 * times in seconds, speeds in km/h.
 */
public class TourPathSummary {

    private double length;
    private double trackDistance;
    private double ascent;
    private double descent;
    private double duration;
    private double movingTime;
    private Double minAltitude;
    private Double maxAltitude;
    private Double maxSpeed;
    private Long cutStartTime;
    private Long cutEndTime;

    private TourPathSummary() {
    }

    /**
     * All segments' length, pause lines included.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getLength() {
        return length;
    }

    /**
     * The length without the straight lines that close pauses.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getTrackDistance() {
        return trackDistance;
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getAscent() {
        return ascent;
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getDescent() {
        return descent;
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getDuration() {
        return duration;
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getMovingTime() {
        return movingTime;
    }

    /**
     * Null when no segment knows an altitude.
     */
    public Double getMinAltitude() {
        return minAltitude;
    }

    /**
     * Null when no segment knows an altitude.
     */
    public Double getMaxAltitude() {
        return maxAltitude;
    }

    /**
     * Null when no segment knows a speed.
     */
    public Double getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Adds up the segments. A segment's values come from the {@code meta} member of its geometry
     * (length, ascent, descent, duration, movingTime, minAltitude, maxAltitude, maxSpeed, as the
     * recorder writes them); what it lacks is measured on its positions: the length along them,
     * ascent and descent as the sums of the altitude rises and falls, and the altitude range.
     */
    /** Where a cropped path starts within its original path, in seconds; null when it was not cropped. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long getCutStartTime() {
        return cutStartTime;
    }

    /** Where a cropped path ends within its original path, in seconds; null when it was not cropped. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long getCutEndTime() {
        return cutEndTime;
    }

    /**
     * Changes this summary in place and returns it. It is called only on a summary fresh from
     * of().
     */
    TourPathSummary withCut(Long cutStartTime, Long cutEndTime) {
        this.cutStartTime = cutStartTime;
        this.cutEndTime = cutEndTime;
        return this;
    }

    /**
     * Each value comes from the segment's meta when that holds it as a number, otherwise from its
     * positions. Duration, moving time and max speed are never measured, so segments without them
     * add nothing.
     */
    static TourPathSummary of(List<Segment> segments) {
        TourPathSummary summary = new TourPathSummary();

        for (Segment segment : segments) {
            GeoJsonFeatureCollection geoJson = segment.asGeoJson();
            JsonNode meta = geoJson.get("meta");
            List<ApiLocation> coordinates = geoJson.joinedCoordinates();

            // The recorded length is preferred over the length measured along the positions.
            double segmentLength = number(meta, "length") != null
                    ? number(meta, "length")
                    : GeoJsonUtils.length(geoJson);
            summary.length += segmentLength;
            // A segment without meta counts as track. Pause segments add to length only.
            if (segment.getMeta() == null || !segment.getMeta().isPauseSegment()) {
                summary.trackDistance += segmentLength;
            }

            Double ascent = number(meta, "ascent");
            Double descent = number(meta, "descent");
            // If either value is missing, both are measured, but only the missing one is used.
            if (ascent == null || descent == null) {
                double[] climb = climb(coordinates);
                ascent = ascent != null ? ascent : climb[0];
                descent = descent != null ? descent : climb[1];
            }
            summary.ascent += ascent;
            summary.descent += descent;

            Double duration = number(meta, "duration");
            summary.duration += duration != null ? duration : 0;
            Double movingTime = number(meta, "movingTime");
            summary.movingTime += movingTime != null ? movingTime : 0;

            // The range merges the meta's values with every position's altitude, so a position
            // outside the recorded range widens it.
            summary.minAltitude = min(summary.minAltitude, number(meta, "minAltitude"));
            summary.maxAltitude = max(summary.maxAltitude, number(meta, "maxAltitude"));
            for (ApiLocation location : coordinates) {
                if (location != null && location.hasAltitude()) {
                    summary.minAltitude = min(summary.minAltitude, location.getAltitude());
                    summary.maxAltitude = max(summary.maxAltitude, location.getAltitude());
                }
            }

            summary.maxSpeed = max(summary.maxSpeed, number(meta, "maxSpeed"));
        }

        return summary;
    }

    /**
     * The sums of the rises and of the falls between positions that have altitudes.
     */
    private static double[] climb(List<ApiLocation> coordinates) {
        double up = 0;
        double down = 0;
        Double previous = null;

        for (ApiLocation location : coordinates) {
            if (location == null || !location.hasAltitude()) {
                continue;
            }
            // The first position with an altitude only sets the starting point. Positions without
            // one are skipped, so a difference can span a gap. For altitudes 100, 120, 110 and 130
            // this gives up 40 and down 10.
            if (previous != null) {
                double difference = location.getAltitude() - previous;
                if (difference > 0) {
                    up += difference;
                } else {
                    // A zero difference lands here and changes nothing.
                    down -= difference;
                }
            }
            previous = location.getAltitude();
        }

        return new double[]{up, down};
    }

    private static Double number(JsonNode meta, String name) {
        JsonNode value = meta != null ? meta.get(name) : null;
        // Values that are not JSON numbers, quoted numbers included, count as missing.
        return value != null && value.isNumber() ? value.doubleValue() : null;
    }

    private static Double min(Double a, Double b) {
        // Null means unknown, not zero, so min(null, 5.0) is 5.0.
        if (a == null || b == null) {
            return a != null ? a : b;
        }
        return Math.min(a, b);
    }

    private static Double max(Double a, Double b) {
        if (a == null || b == null) {
            return a != null ? a : b;
        }
        return Math.max(a, b);
    }
}
