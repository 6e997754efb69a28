package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * A geographic rectangle given by its south-west and north-east corners (JSON via ObjectMappers).
 * Longitudes run west to east without crossing the antimeridian.
 */
public class BoundingBox {

    /**
     * Corners may be null, for example after Builder.points with no points. Only isValid checks
     * for that; the other methods need both corners set.
     */
    private ApiLocation southWest;
    private ApiLocation northEast;

    private BoundingBox() {
    }

    private BoundingBox(ApiLocation southWest, ApiLocation northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shares the corner objects. padding replaces corners rather than changing them, so this box
     * stays as it is.
     */
    public Builder newBuilder() {
        return new Builder().southWest(southWest).northEast(northEast);
    }

    public ApiLocation getSouthWest() {
        return southWest;
    }

    public ApiLocation getNorthEast() {
        return northEast;
    }

    /** @return true when both corners are valid and south-west lies south and west of north-east */
    @JsonIgnore
    public boolean isValid() {
        // West above east, as in a box across the antimeridian, counts as invalid.
        return southWest != null && northEast != null
                && southWest.isValid() && northEast.isValid()
                && southWest.getLatitude() <= northEast.getLatitude()
                && southWest.getLongitude() <= northEast.getLongitude();
    }

    /** @return true when the box covers a single point (no north-south and no east-west extent) */
    @JsonIgnore
    public boolean isEmptySpan() {
        // Exact comparison: a box from one point, or from equal points, has an empty span.
        return southWest.getLatitude() == northEast.getLatitude()
                && southWest.getLongitude() == northEast.getLongitude();
    }

    /** @return the point halfway between the corners */
    @JsonIgnore
    public ApiLocation getCenter() {
        // Plain average: longitudes 10 and 20 give 15. This only holds because the box never
        // crosses the antimeridian.
        return new ApiLocation(
                (southWest.getLatitude() + northEast.getLatitude()) / 2,
                (southWest.getLongitude() + northEast.getLongitude()) / 2);
    }

    /** @return true when the location lies inside the box or on its edge */
    public boolean contains(ApiLocation location) {
        // Edges count as inside.
        return location.getLatitude() >= southWest.getLatitude()
                && location.getLatitude() <= northEast.getLatitude()
                && location.getLongitude() >= southWest.getLongitude()
                && location.getLongitude() <= northEast.getLongitude();
    }

    /** @return true when the boxes share at least one point; false for a null box */
    public boolean intersects(BoundingBox other) {
        // Touching edges count as intersecting, so intersect can return a box with zero width or
        // height. The other box's corners must not be null.
        return other != null
                && other.southWest.getLatitude() <= northEast.getLatitude()
                && other.northEast.getLatitude() >= southWest.getLatitude()
                && other.southWest.getLongitude() <= northEast.getLongitude()
                && other.northEast.getLongitude() >= southWest.getLongitude();
    }

    /** @return the area both boxes cover, or null when they do not intersect */
    public BoundingBox intersect(BoundingBox other) {
        if (!intersects(other)) {
            return null;
        }

        // Larger south-west and smaller north-east: latitudes 0..10 and 5..15 give 5..10.
        return new BoundingBox(
                new ApiLocation(
                        Math.max(southWest.getLatitude(), other.southWest.getLatitude()),
                        Math.max(southWest.getLongitude(), other.southWest.getLongitude())),
                new ApiLocation(
                        Math.min(northEast.getLatitude(), other.northEast.getLatitude()),
                        Math.min(northEast.getLongitude(), other.northEast.getLongitude())));
    }

    /** @return west, south, east, north (the GeoJSON bbox order) */
    public double[] asFlatArray() {
        // Longitude comes first here, unlike in the ApiLocation constructor.
        return new double[]{
                southWest.getLongitude(),
                southWest.getLatitude(),
                northEast.getLongitude(),
                northEast.getLatitude()};
    }

    /**
     * Corners are neither checked nor ordered. points produces ordered ones.
     */
    public static class Builder {

        private ApiLocation southWest;
        private ApiLocation northEast;

        private Builder() {
        }

        public Builder southWest(ApiLocation southWest) {
            this.southWest = southWest;
            return this;
        }

        public Builder northEast(ApiLocation northEast) {
            this.northEast = northEast;
            return this;
        }

        /** Sets the corners to the smallest box around the points (null points are skipped). */
        public Builder points(List<ApiLocation> points) {
            // NaN marks that no point has been seen yet. Only south is tested, because all four
            // are set together.
            double south = Double.NaN;
            double west = Double.NaN;
            double north = Double.NaN;
            double east = Double.NaN;

            for (ApiLocation point : points) {
                if (point == null) {
                    continue;
                }
                if (Double.isNaN(south)) {
                    south = north = point.getLatitude();
                    west = east = point.getLongitude();
                } else {
                    south = Math.min(south, point.getLatitude());
                    north = Math.max(north, point.getLatitude());
                    west = Math.min(west, point.getLongitude());
                    east = Math.max(east, point.getLongitude());
                }
            }

            // An empty list, or one with only nulls, clears both corners, and build then gives a
            // box with null corners.
            if (Double.isNaN(south)) {
                southWest = null;
                northEast = null;
            } else {
                southWest = new ApiLocation(south, west);
                northEast = new ApiLocation(north, east);
            }

            return this;
        }

        /** Extends every side by the same number of meters. */
        public Builder padding(long meters) {
            return padding(new long[]{meters, meters, meters, meters});
        }

        /** Extends the sides by meters, given as left (west), top (north), right (east), bottom (south). */
        public Builder padding(long[] meters) {
            // Both corners must be set. West and south move from south-west, north and east from
            // north-east. For example, 1000 m north adds about 0.009 degrees of latitude.
            // East-west shifts are measured at the corner's latitude, so the same meters give more
            // degrees nearer the poles. Negative meters move a side inward. A shift past the
            // antimeridian wraps, and the box then fails isValid.
            double west = southWest.destinationPoint(meters[0], 270).getLongitude();
            double north = northEast.destinationPoint(meters[1], 0).getLatitude();
            double east = northEast.destinationPoint(meters[2], 90).getLongitude();
            double south = southWest.destinationPoint(meters[3], 180).getLatitude();

            // New corners without altitude.
            southWest = new ApiLocation(south, west);
            northEast = new ApiLocation(north, east);

            return this;
        }

        public BoundingBox build() {
            return new BoundingBox(southWest, northEast);
        }
    }
}
