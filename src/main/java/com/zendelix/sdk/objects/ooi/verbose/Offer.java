/*
 * Models an offer in full with no fields of its own: getType reports OFFER, and apply hands the
 * offer to the matching handle overload.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * An offer in full (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Offer extends OoiDetailed {

    private Offer() {
    }

    @Override
    public OoiType getType() {
        return OoiType.OFFER;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
