/*
 * Models a guide in full, adding its area geometry as GeoJson. getType reports GUIDE, and apply
 * calls the action's guide overload.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A guide in full, with its area geometry (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Guide extends OoiDetailed {

    private GeoJson geoJson;

    private Guide() {
    }

    @Override
    public OoiType getType() {
        return OoiType.GUIDE;
    }

    public GeoJson getGeoJson() {
        // May be null: unlike the list getters, no default is substituted.
        return geoJson;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
