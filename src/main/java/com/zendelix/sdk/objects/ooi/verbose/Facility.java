/*
 * Full facility as an OoiDetailed subtype with a location number, responsible persons, documents,
 * activities, signpost info and an announcement distance. Builder gathers the fields, and build()
 * passes it to the private constructor. A builder made by newBuilder() also keeps its source
 * facility, from which the constructor reads documents and notificationDistance. Getters turn null
 * lists into empty ones, and those marked NON_EMPTY are then left out of JSON.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.geojson.Point;
import com.zendelix.sdk.objects.ooi.SignpostInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import java.util.Collections;
import java.util.List;

/**
 * A facility in full, with its responsible persons and documents (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Facility extends OoiDetailed {

    /** How near, in meters, a user comes before this place is announced; 0 when unset. */
    private double notificationDistance;

    private String locationNumber;
    private List<UserSnippet> responsiblePersons;
    private List<Document> documents;
    private List<Category> activities;
    private SignpostInfo signpostInfo;

    private Facility() {
    }

    private Facility(Builder builder) {
        super(builder);
        locationNumber = builder.locationNumber;
        responsiblePersons = builder.responsiblePersons;
        // Documents start as the source's, or null for a fresh builder, and only a non-null
        // builder.documents replaces them. So documents(null) keeps the source's documents.
        documents = builder.source != null ? builder.source.documents : null;
        // The builder has no setter for this: it is 0 for builder() and passes through
        // newBuilder() unchanged.
        notificationDistance = builder.source != null ? builder.source.notificationDistance : 0;
        if (builder.documents != null) {
            documents = builder.documents;
        }
        signpostInfo = builder.signpostInfo;
        activities = builder.activities;
    }

    @Override
    public OoiType getType() {
        return OoiType.FACILITY;
    }

    public String getLocationNumber() {
        return locationNumber;
    }

    /**
     * Because the getter turns null into an empty list, NON_EMPTY leaves the property out of JSON
     * whether the list is null or empty.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<UserSnippet> getResponsiblePersons() {
        return responsiblePersons != null ? responsiblePersons : Collections.emptyList();
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public SignpostInfo getSignpostInfo() {
        return signpostInfo;
    }

    /**
     * Never returns null.
     */
    public List<Document> getDocuments() {
        return documents != null ? documents : Collections.emptyList();
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Category> getActivities() {
        return activities != null ? activities : Collections.emptyList();
    }

    public double getNotificationDistance() {
        return notificationDistance;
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
     * Builds a facility; {@link #newBuilder()} starts from a copy of an existing one.
     */
    public static class Builder extends OoiDetailedBuilder<Builder, Facility> {

        /**
         * The facility newBuilder() started from, null for builder(). The constructor reads it at
         * build time instead of the builder copying documents and notificationDistance.
         */
        private final Facility source;
        private String locationNumber;
        private List<UserSnippet> responsiblePersons;
        private List<Category> activities;
        /**
         * Stays null until documents() is called, even on a builder from newBuilder(); null here
         * means the source's documents are kept.
         */
        private List<Document> documents;
        private SignpostInfo signpostInfo;

        public Builder() {
            source = null;
        }

        /**
         * Copies four fields; documents and notificationDistance come from source when build()
         * runs.
         */
        Builder(Facility source) {
            super(source);
            this.source = source;
            locationNumber = source.locationNumber;
            responsiblePersons = source.responsiblePersons;
            activities = source.activities;
            signpostInfo = source.signpostInfo;
        }

        public Builder locationNumber(String locationNumber) {
            this.locationNumber = locationNumber;
            return this;
        }

        public Builder responsiblePersons(List<UserSnippet> responsiblePersons) {
            this.responsiblePersons = responsiblePersons;
            return this;
        }

        public Builder activities(List<Category> activities) {
            this.activities = activities;
            return this;
        }

        public Builder signpostInfo(SignpostInfo signpostInfo) {
            this.signpostInfo = signpostInfo;
            return this;
        }

        /** @return the signpost as set so far (that of the facility the builder started from by default) */
        public SignpostInfo signpostInfo() {
            return signpostInfo;
        }

        /** Replaces the documents (by default those of the facility the builder started from). */
        public Builder documents(List<Document> documents) {
            this.documents = documents;
            return this;
        }

        /**
         * Sets the position to the coordinates of the point; null clears it.
         */
        public Builder point(Point point) {
            // Passes the point's coordinates, or null for a null point, to the inherited point
            // overload.
            return point(point != null ? point.getCoordinates() : null);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Facility build() {
            return new Facility(this);
        }
    }
}
