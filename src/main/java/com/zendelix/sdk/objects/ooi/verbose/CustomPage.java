/*
 * Models a custom page in full with no fields of its own: getType reports CUSTOM_PAGE, and apply
 * hands the page to the action's custom-page handle overload.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A custom page in full (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class CustomPage extends OoiDetailed {

    private CustomPage() {
    }

    @Override
    public OoiType getType() {
        return OoiType.CUSTOM_PAGE;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
