/*
 * Models a tour in full, adding path, geometry, metrics, waypoints, points of interest,
 * coordinates, difficulties, rating, open state, stage data, client edit, sync flag, tags, season,
 * winter details and expositions to the shared detailed fields. A tour comes from JSON reading
 * through the private no-arg constructor, or from the nested Builder. The builder has setters for
 * only part of these fields. The rest are carried over from the tour that newBuilder started from,
 * and stay null or false for a builder made by builder().
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Difficulty;
import com.zendelix.sdk.objects.ooi.Exposition;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.objects.ooi.RelatedPoi;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.WayTypeInfo;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.WinterInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A tour in full, with its path, geometry and metrics (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Tour extends OoiDetailed {

    private TourPath path;
    private GeoJson geoJson;
    private Metrics metrics;
    private WayTypeInfo wayTypeInfo;
    private List<Waypoint> waypoints;
    private List<RelatedPoi> pois;
    private List<CoordinatesItem> coordinates;
    private List<Difficulty> difficulties;
    private RatingInfo ratingInfo;
    private OpenState openState;
    private List<StageTourInfo> stageTourInfo;
    /**
     * A primitive, so it reads false when absent; NON_DEFAULT on its getter then leaves false out
     * of written JSON.
     */
    private boolean stagesTour;
    /**
     * A raw Jackson tree, held as JSON nodes rather than mapped to a typed class.
     */
    private ObjectNode clientEdit;
    /**
     * Boxed so that null, which the getter treats as allowed, stays distinct from an explicit
     * false.
     */
    private Boolean syncAllowed;
    private List<Tag> properties;
    private Season season;
    private WinterInfo winterInfo;
    /**
     * A set, so an exposition can appear at most once.
     */
    private Set<Exposition> expositions;

    private Tour() {
    }

    private Tour(Builder builder) {
        // The parent constructor fills the shared fields first. Fields that have builder setters
        // then take the builder's value, and the others come from builder.source. So
        // Tour.builder().path(p).build() has path p but null geometry, empty waypoints and
        // stagesTour false, while tour.newBuilder().build() keeps every value of tour.
        super(builder);
        path = builder.path;
        geoJson = builder.source != null ? builder.source.geoJson : null;
        metrics = builder.metrics;
        wayTypeInfo = builder.source != null ? builder.source.wayTypeInfo : null;
        waypoints = builder.source != null ? builder.source.waypoints : null;
        pois = builder.source != null ? builder.source.pois : null;
        coordinates = builder.source != null ? builder.source.coordinates : null;
        difficulties = builder.source != null ? builder.source.difficulties : null;
        ratingInfo = builder.ratingInfo;
        openState = builder.source != null ? builder.source.openState : null;
        stageTourInfo = builder.source != null ? builder.source.stageTourInfo : null;
        // With no source the primitive falls back to false, the same value a tour gets when its
        // JSON omits the flag.
        stagesTour = builder.source != null ? builder.source.stagesTour : false;
        clientEdit = builder.clientEdit;
        syncAllowed = builder.syncAllowed;
        properties = builder.properties;
        season = builder.season;
        winterInfo = builder.winterInfo;
        expositions = builder.expositions;
    }

    /** The tour's attributes (e.g. family friendly), as tags. */
    public List<Tag> getProperties() {
        // Unlike the list getters below, this returns null when unset rather than an empty list.
        return properties;
    }

    /** The months in which the tour is recommended, or null. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Season getSeason() {
        return season;
    }

    /** Winter details (e.g. cross-country skiing techniques, last grooming), or null. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public WinterInfo getWinterInfo() {
        return winterInfo;
    }

    /** The expositions the tour crosses, or null. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Set<Exposition> getExpositions() {
        return expositions;
    }

    @Override
    public OoiType getType() {
        return OoiType.TOUR;
    }

    public TourPath getPath() {
        return path;
    }

    public GeoJson getGeoJson() {
        return geoJson;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public WayTypeInfo getWayTypeInfo() {
        return wayTypeInfo;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Waypoint> getWaypoints() {
        // This and the following list getters substitute an empty list for null, so callers need
        // no null check, and NON_EMPTY omits empty lists when writing.
        return waypoints != null ? waypoints : Collections.emptyList();
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<RelatedPoi> getPois() {
        return pois != null ? pois : Collections.emptyList();
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<CoordinatesItem> getCoordinates() {
        return coordinates != null ? coordinates : Collections.emptyList();
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Difficulty> getDifficulties() {
        return difficulties != null ? difficulties : Collections.emptyList();
    }

    public RatingInfo getRatingInfo() {
        return ratingInfo;
    }

    public OpenState getOpenState() {
        return openState;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<StageTourInfo> getStageTourInfo() {
        return stageTourInfo != null ? stageTourInfo : Collections.emptyList();
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isStagesTour() {
        // NON_DEFAULT writes the flag only when it is true.
        return stagesTour;
    }

    public ObjectNode getClientEdit() {
        // Null unless the JSON or the builder supplied an edit tree.
        return clientEdit;
    }

    /** False while the tour must stay on the device (the sync does not send it); null means allowed. */
    public Boolean getSyncAllowed() {
        return syncAllowed;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builds a tour; {@link #newBuilder()} starts from a copy of an existing one.
     */
    public static class Builder extends OoiDetailedBuilder<Builder, Tour> {

        /**
         * The tour newBuilder started from, or null. build reads the fields that have no setter
         * from it.
         */
        private final Tour source;
        private TourPath path;
        private Metrics metrics;
        private ObjectNode clientEdit;
        private Boolean syncAllowed;
        private Season season;
        private WinterInfo winterInfo;
        private Set<Exposition> expositions;
        private RatingInfo ratingInfo;
        private List<Tag> properties;

        public Builder() {
            source = null;
        }

        Builder(Tour source) {
            // The parent builder takes the shared fields; the nine settable tour fields are copied
            // below by reference.
            super(source);
            this.source = source;
            path = source.path;
            metrics = source.metrics;
            clientEdit = source.clientEdit;
            syncAllowed = source.syncAllowed;
            season = source.season;
            winterInfo = source.winterInfo;
            expositions = source.expositions;
            ratingInfo = source.ratingInfo;
            properties = source.properties;
        }

        public Builder ratingInfo(RatingInfo ratingInfo) {
            this.ratingInfo = ratingInfo;
            return this;
        }

        public RatingInfo getRatingInfo() {
            // Returns the rating as currently set, including one copied in by newBuilder.
            return ratingInfo;
        }

        public Builder properties(List<Tag> properties) {
            this.properties = properties;
            return this;
        }

        public List<Tag> getProperties() {
            return properties;
        }

        public Builder season(Season season) {
            this.season = season;
            return this;
        }

        public Builder winterInfo(WinterInfo winterInfo) {
            this.winterInfo = winterInfo;
            return this;
        }

        public Builder expositions(Set<Exposition> expositions) {
            this.expositions = expositions;
            return this;
        }

        /** Sets or removes the label that marks the tour as reachable by public transport. */
        public Builder publicTransportFriendly(boolean friendly) {
            // Builds a fresh list instead of editing labels in place, so the list the builder
            // received is left unchanged.
            List<Label> next = labels != null ? new ArrayList<>(labels) : new ArrayList<>();
            // Removing first and then adding means repeated calls with true leave a single entry;
            // remove drops only the first occurrence.
            next.remove(Label.PUBLIC_TRANSPORT_FRIENDLY);
            if (friendly) {
                next.add(Label.PUBLIC_TRANSPORT_FRIENDLY);
            }
            // An emptied list becomes null. For example, labels holding only
            // PUBLIC_TRANSPORT_FRIENDLY, with friendly false, end as null, and getLabels on the
            // built tour then returns an empty list.
            labels = next.isEmpty() ? null : next;
            return this;
        }

        public Builder path(TourPath path) {
            this.path = path;
            return this;
        }

        public Builder metrics(Metrics metrics) {
            this.metrics = metrics;
            return this;
        }

        public Builder clientEdit(ObjectNode clientEdit) {
            this.clientEdit = clientEdit;
            return this;
        }

        public Builder syncAllowed(Boolean syncAllowed) {
            // Null is kept as null, which the tour's getter describes as allowed.
            this.syncAllowed = syncAllowed;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Tour build() {
            // Each call makes a new tour from the builder's current state and source, so one
            // builder can build several tours.
            return new Tour(this);
        }
    }

    /**
     * The place of a tour within a multi-stage tour.
     */
    public static class StageTourInfo {

        /**
         * The tour's stage number within the multi-stage tour; an int, so it reads 0 when the JSON
         * omits it.
         */
        private int stage;

        private StageTourInfo() {
        }

        public int getStage() {
            return stage;
        }
    }
}
