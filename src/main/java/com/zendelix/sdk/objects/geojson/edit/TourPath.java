package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.GeoJsonFeature;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The editable path of a tour or track: its segments in order, and its meta (how it came about,
 * its routing and the summary of its segments).
 */
public class TourPath {

    private List<Segment> segments;
    private Meta meta;
    /**
     * The path this one was cropped from; set only through Builder#crop, and null otherwise.
     */
    private TourPath original;

    private TourPath() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Never null.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Segment> getSegments() {
        // A path read from JSON without segments has null here. Callers still get an empty list,
        // and the view they get cannot change the path.
        return segments != null ? Collections.unmodifiableList(segments) : Collections.emptyList();
    }

    public Meta getMeta() {
        return meta;
    }

    /**
     * The path as it was before it was cropped (see {@link Builder#crop}), or null when it was not.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public TourPath getOriginal() {
        return original;
    }

    /**
     * All segments' features in one collection, in segment order.
     */
    public GeoJsonFeatureCollection asGeoJson() {
        // Features keep segment order, so the first segment's features come first.
        List<GeoJsonFeature> features = new ArrayList<>();
        for (Segment segment : getSegments()) {
            features.addAll(segment.asGeoJson().getFeatures());
        }
        return GeoJsonFeatureCollection.builder()
                .features(features)
                .build();
    }

    /**
     * The smallest box around all segments' positions, or null when there are none.
     */
    @JsonIgnore
    public BoundingBox getBbox() {
        // Rebuilds the whole collection on every call, so a caller needing the box often should
        // keep it.
        return asGeoJson().getBbox();
    }

    /**
     * Builds a path; {@link #build()} sums the segments up into the meta's summary.
     */
    public static class Builder {

        private final List<Segment> segments = new ArrayList<>();
        private Meta meta;
        private TourPath original;
        private Long cutStartTime;
        private Long cutEndTime;

        Builder() {
        }

        Builder(TourPath path) {
            // Copied into the builder's own list, so editing the builder never changes this path.
            segments.addAll(path.getSegments());
            meta = path.meta;
            original = path.original;
            // The cut times live only in the summary. Reading them back here lets a rebuilt
            // cropped path keep its cut.
            if (path.meta != null && path.meta.summary != null) {
                cutStartTime = path.meta.summary.getCutStartTime();
                cutEndTime = path.meta.summary.getCutEndTime();
            }
        }

        /**
         * Marks the path as cropped from the original path: the kept part runs from cutStartTime to
         * cutEndTime (seconds from the original's start). A null original undoes the mark.
         */
        public Builder crop(TourPath original, Long cutStartTime, Long cutEndTime) {
            this.original = original;
            // Clearing the original also clears both times, so a summary never carries a cut
            // without an original.
            this.cutStartTime = original != null ? cutStartTime : null;
            this.cutEndTime = original != null ? cutEndTime : null;
            return this;
        }

        public Builder segments(List<Segment> segments) {
            // A null list empties the path, the same as an empty one.
            this.segments.clear();
            if (segments != null) {
                this.segments.addAll(segments);
            }
            return this;
        }

        public Builder add(Segment segment) {
            segments.add(segment);
            return this;
        }

        public Builder replace(int index, Segment segment) {
            // An index outside 0..size-1 throws IndexOutOfBoundsException.
            segments.set(index, segment);
            return this;
        }

        public Builder remove(int index) {
            // Later segments move down by one, so indexes held by the caller shift.
            segments.remove(index);
            return this;
        }

        public Builder meta(Meta meta) {
            this.meta = meta;
            return this;
        }

        public TourPath build() {
            TourPath path = new TourPath();
            // A copy, so edits made to the builder after build() do not reach the built path.
            path.segments = new ArrayList<>(segments);
            path.original = original;
            // The summary is always recomputed from the segments, and any summary in the given
            // meta is replaced. The given Meta is copied, not changed.
            path.meta = (meta != null ? meta.newBuilder() : Meta.builder())
                    .summary(TourPathSummary.of(segments).withCut(cutStartTime, cutEndTime))
                    .build();
            return path;
        }
    }

    /**
     * How a path came about, its routing and its summary.
     */
    public static class Meta {

        private InputType inputType;
        private Routing routing;
        private TourPathSummary summary;

        private Meta() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public Builder newBuilder() {
            // Carries the summary over too, but TourPath.Builder#build replaces it anyway.
            return new Builder()
                    .inputType(inputType)
                    .routing(routing)
                    .summary(summary);
        }

        public InputType getInputType() {
            return inputType;
        }

        public Routing getRouting() {
            return routing;
        }

        public TourPathSummary getSummary() {
            return summary;
        }

        /**
         * Builds a path meta.
         */
        public static class Builder {

            private InputType inputType;
            private Routing routing;
            private TourPathSummary summary;

            public Builder inputType(InputType inputType) {
                this.inputType = inputType;
                return this;
            }

            public Builder routing(Routing routing) {
                this.routing = routing;
                return this;
            }

            /**
             * Package-private so that only a path's build() sets the summary.
             */
            Builder summary(TourPathSummary summary) {
                this.summary = summary;
                return this;
            }

            public Meta build() {
                Meta meta = new Meta();
                meta.inputType = inputType;
                meta.routing = routing;
                meta.summary = summary;
                return meta;
            }
        }
    }
}
