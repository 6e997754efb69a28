/*
 * Models a landing page in full with no fields of its own: getType reports LANDING_PAGE, and apply
 * hands the page to the matching handle overload.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A landing page in full (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class LandingPage extends OoiDetailed {

    private LandingPage() {
    }

    @Override
    public OoiType getType() {
        return OoiType.LANDING_PAGE;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
