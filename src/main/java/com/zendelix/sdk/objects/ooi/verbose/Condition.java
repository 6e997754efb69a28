/*
 * Full condition report as an OoiDetailed subtype that adds a geometry, an inspection day and an
 * activity category. Builder's setters return the self() type of the generic OoiDetailedBuilder,
 * so inherited setters chain with these. newBuilder() copies the common fields through
 * super(source) plus the three own fields, and build() hands everything to the private
 * constructor. apply() passes this to the action's handle overload for Condition; @JsonTypeInfo
 * with Id.NONE writes no type id for this class.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import java.util.Date;

/**
 * A condition report in full, with its geometry (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Condition extends OoiDetailed {

    private GeoJson geoJson;
    private Date dayOfInspection;
    private Category activity;

    private Condition() {
    }

    private Condition(Builder builder) {
        super(builder);
        geoJson = builder.geoJson;
        dayOfInspection = builder.dayOfInspection;
        activity = builder.activity;
    }

    @Override
    public OoiType getType() {
        return OoiType.CONDITION;
    }

    public GeoJson getGeoJson() {
        return geoJson;
    }

    public Date getDayOfInspection() {
        return dayOfInspection;
    }

    public Category getActivity() {
        return activity;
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
     * Builds a condition; {@link #newBuilder()} starts from a copy of an existing one.
     */
    public static class Builder extends OoiDetailedBuilder<Builder, Condition> {

        private GeoJson geoJson;
        private Date dayOfInspection;
        private Category activity;

        public Builder() {
        }

        /**
         * Reached through newBuilder(); the GeoJson, Date and Category objects are shared with the
         * source, not copied.
         */
        Builder(Condition source) {
            super(source);
            geoJson = source.geoJson;
            dayOfInspection = source.dayOfInspection;
            activity = source.activity;
        }

        /**
         * Named geometry, but it sets the geoJson field that getGeoJson() returns.
         */
        public Builder geometry(GeoJson geoJson) {
            this.geoJson = geoJson;
            return this;
        }

        public Builder dayOfInspection(Date dayOfInspection) {
            this.dayOfInspection = dayOfInspection;
            return this;
        }

        public Builder activity(Category activity) {
            this.activity = activity;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Condition build() {
            return new Condition(this);
        }
    }
}
