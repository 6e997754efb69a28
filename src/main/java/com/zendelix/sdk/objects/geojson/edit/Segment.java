/*
 * Holds one part of an edited path: an id, its geometry as a feature collection, and a Meta with
 * the editor's data. Segments and their metas have no setters and are changed through newBuilder,
 * which copies the current fields into a builder whose build makes a new object.
 * TourPath.asGeoJson gathers every segment's features through asGeoJson.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.WaypointIcon;

import java.util.UUID;

/**
 * One part of an edited path: its geometry ({@code main}, a feature collection whose
 * {@code meta} member may carry the part's measured values) and what the editor knows about it.
 */
public class Segment {

    /**
     * Always set after build, either from an existing segment or as a random UUID string.
     */
    private String id;
    /**
     * May be null; asGeoJson substitutes an empty collection.
     */
    private GeoJsonFeatureCollection main;
    private Meta meta;

    private Segment() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        // The new builder keeps this segment's id, so rebuilding does not mint a new one.
        return new Builder(this);
    }

    public String getId() {
        return id;
    }

    public GeoJsonFeatureCollection getMain() {
        return main;
    }

    public Meta getMeta() {
        return meta;
    }

    /**
     * The segment's point (where it starts or its waypoint sits), from its meta; may be null.
     */
    public ApiLocation getPoint() {
        return meta != null ? meta.point : null;
    }

    /**
     * The segment's geometry; an empty collection when it has none.
     */
    public GeoJsonFeatureCollection asGeoJson() {
        // Returns a fresh empty collection on each call when main is null, so TourPath.asGeoJson
        // can add its features without a null check.
        return main != null ? main : GeoJsonFeatureCollection.builder().build();
    }

    /**
     * Builds a segment; a segment built without an id gets a new unique one.
     */
    public static class Builder {

        private String id;
        private GeoJsonFeatureCollection main;
        private Meta meta;

        Builder() {
        }

        Builder(Segment segment) {
            id = segment.id;
            // The geometry and meta are shared with the source segment, not copied.
            main = segment.main;
            meta = segment.meta;
        }

        /**
         * Takes the geometry.
         */
        public Builder from(GeoJsonFeatureCollection geoJson) {
            // Replaces any geometry taken over from an existing segment.
            this.main = geoJson;
            return this;
        }

        public Builder meta(Meta meta) {
            this.meta = meta;
            return this;
        }

        public Segment build() {
            Segment segment = new Segment();
            // The builder has no id setter, so the id is non-null here only when the builder came
            // from newBuilder. Otherwise a random 36-character UUID string is assigned.
            segment.id = id != null ? id : UUID.randomUUID().toString();
            segment.main = main;
            segment.meta = meta;
            return segment;
        }
    }

    /**
     * What the editor knows about a segment.
     */
    public static class Meta {

        private ApiLocation point;
        private InputType inputType;
        /**
         * A primitive that defaults to false. The NON_DEFAULT rule on its getter leaves false out
         * of JSON, so only pause segments carry the flag.
         */
        private boolean pauseSegment;
        private String title;
        private WaypointIcon.Name waypointIcon;
        private String waypointDescription;
        private RelatedOoi ooi;
        private Routing routing;
        private Address address;

        private Meta() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public Builder newBuilder() {
            return new Builder(this);
        }

        public ApiLocation getPoint() {
            return point;
        }

        public InputType getInputType() {
            return inputType;
        }

        /**
         * True for the straight line that closes a pause of a recording.
         */
        @JsonInclude(JsonInclude.Include.NON_DEFAULT)
        public boolean isPauseSegment() {
            return pauseSegment;
        }

        public String getTitle() {
            return title;
        }

        public WaypointIcon.Name getWaypointIcon() {
            return waypointIcon;
        }

        public String getWaypointDescription() {
            return waypointDescription;
        }

        /**
         * The content object the segment leads to, if any.
         */
        public RelatedOoi getOoi() {
            return ooi;
        }

        public Routing getRouting() {
            return routing;
        }

        /** Where the segment starts, as an address; may be null. */
        public Address getAddress() {
            return address;
        }

        /**
         * Builds a segment meta.
         */
        public static class Builder {

            /**
             * The builder fills this one working Meta. build copies it into a new Meta, so the
             * builder can keep changing without altering metas it already returned.
             */
            private final Meta meta = new Meta();

            Builder() {
            }

            Builder(Meta source) {
                // Copies every field of the source, including ooi, which no builder method sets. A
                // newBuilder round therefore keeps the related object.
                meta.point = source.point;
                meta.inputType = source.inputType;
                meta.pauseSegment = source.pauseSegment;
                meta.title = source.title;
                meta.waypointIcon = source.waypointIcon;
                meta.waypointDescription = source.waypointDescription;
                meta.ooi = source.ooi;
                meta.routing = source.routing;
                meta.address = source.address;
            }

            public Builder point(ApiLocation point) {
                meta.point = point;
                return this;
            }

            public Builder inputType(InputType inputType) {
                meta.inputType = inputType;
                return this;
            }

            /**
             * Named after the getter; it sets the pause flag, which otherwise stays false.
             */
            public Builder isPauseSegment(boolean pauseSegment) {
                meta.pauseSegment = pauseSegment;
                return this;
            }

            public Builder title(String title) {
                meta.title = title;
                return this;
            }

            public Builder waypointIcon(WaypointIcon.Name waypointIcon) {
                meta.waypointIcon = waypointIcon;
                return this;
            }

            public Builder waypointDescription(String waypointDescription) {
                meta.waypointDescription = waypointDescription;
                return this;
            }

            public Builder routing(Routing routing) {
                meta.routing = routing;
                return this;
            }

            public Builder address(Address address) {
                meta.address = address;
                return this;
            }

            public Meta build() {
                Meta built = new Meta();
                built.point = meta.point;
                built.inputType = meta.inputType;
                built.pauseSegment = meta.pauseSegment;
                built.title = meta.title;
                built.waypointIcon = meta.waypointIcon;
                built.waypointDescription = meta.waypointDescription;
                // ooi stays null unless this builder started from an existing Meta.
                built.ooi = meta.ooi;
                built.routing = meta.routing;
                built.address = meta.address;
                return built;
            }
        }
    }
}
