/*
 * Holds an avalanche report as read from JSON: its area as GeoJSON, the current report and earlier
 * ones; getType fixes the kind as AVALANCHE_REPORT, and apply hands the object to the matching
 * OoiDetailedAction method.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.ooi.Report;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import java.util.Collections;
import java.util.List;

/**
 * An avalanche report of a region, the current one and its history (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class AvalancheReport extends OoiDetailed {

    private GeoJson geoJson;
    private Report report;
    private List<Report> history;

    private AvalancheReport() {
    }

    @Override
    public OoiType getType() {
        return OoiType.AVALANCHE_REPORT;
    }

    public GeoJson getGeoJson() {
        return geoJson;
    }

    public Report getReport() {
        return report;
    }

    /**
     * History never comes back null: a missing list reads as an empty one, and NON_EMPTY leaves it
     * out of written JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Report> getHistory() {
        return history != null ? history : Collections.emptyList();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
