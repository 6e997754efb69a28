/*
 * Describes a webcam with its embed URL and the fixed type WEBCAM; it has only a private
 * constructor and no builder, so instances come from deserialization.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A webcam in full (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Webcam extends OoiDetailed {

    private String embedUrl;

    private Webcam() {
    }

    @Override
    public OoiType getType() {
        return OoiType.WEBCAM;
    }

    public String getEmbedUrl() {
        return embedUrl;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
