/*
 * Models a region in full, adding its GeoJson area and, for protected areas, a nested
 * ProtectedAreaInfo. Both classes have only a private empty constructor and getters, so their
 * fields are filled reflectively during JSON reading.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.ooi.Restriction;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import java.util.Collections;
import java.util.List;

/**
 * A region in full, with its area geometry (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Region extends OoiDetailed {

    private GeoJson geoJson;
    /**
     * Null for a region that was read without protected-area data.
     */
    private ProtectedAreaInfo protectedAreaInfo;

    private Region() {
    }

    @Override
    public OoiType getType() {
        return OoiType.REGION;
    }

    public GeoJson getGeoJson() {
        return geoJson;
    }

    public ProtectedAreaInfo getProtectedAreaInfo() {
        return protectedAreaInfo;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * What applies in a protected area.
     */
    public static class ProtectedAreaInfo {

        /**
         * Kept as the plain string the JSON holds.
         */
        private String area;
        /**
         * Restrictions and rules share the Restriction type; only the property name keeps the two
         * lists apart.
         */
        private List<Restriction> restrictions;
        private List<Restriction> rules;

        private ProtectedAreaInfo() {
        }

        public String getArea() {
            return area;
        }

        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public List<Restriction> getRestrictions() {
            // Both list getters return an empty list instead of null, so callers can iterate
            // without checks; NON_EMPTY omits an empty list when writing.
            return restrictions != null ? restrictions : Collections.emptyList();
        }

        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public List<Restriction> getRules() {
            return rules != null ? rules : Collections.emptyList();
        }
    }
}
