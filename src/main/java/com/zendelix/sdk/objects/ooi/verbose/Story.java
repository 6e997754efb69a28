package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A story in full (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Story extends OoiDetailed {

    /**
     * Story has no fields beyond the common ones and is only created by JSON reading.
     */
    private Story() {
    }

    @Override
    public OoiType getType() {
        return OoiType.STORY;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
