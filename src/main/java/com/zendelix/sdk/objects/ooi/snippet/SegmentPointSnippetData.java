package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.geojson.edit.InputType;

/**
 * A point between segments of a planned route an {@link OtherSnippet} shows (JSON via
 * ObjectMappers). A point that does not exist yet is a proposal for a new one.
 */
public class SegmentPointSnippetData extends OtherSnippetData {

    private InputType segmentInputType;

    /**
     * The accessor is exists(), not isExists(), so the annotation is needed to bind the field to
     * the JSON property.
     */
    @JsonProperty("exists")
    private boolean exists;

    private SegmentPointSnippetData() {
        super(Type.SEGMENT_POINT);
    }

    public InputType getSegmentInputType() {
        return segmentInputType;
    }

    /** @return true when the point is part of the route, false for a proposed point */
    public boolean exists() {
        return exists;
    }
}
