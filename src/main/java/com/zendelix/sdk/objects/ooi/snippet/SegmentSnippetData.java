package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.geojson.edit.InputType;
import com.zendelix.sdk.objects.ooi.WaypointIcon;

/**
 * A segment of a planned route an {@link OtherSnippet} shows (JSON via ObjectMappers): how it was
 * made and the icon of its end point.
 */
public class SegmentSnippetData extends OtherSnippetData {

    private InputType segmentInputType;
    private WaypointIcon.Name waypointIconName;

    /**
     * Private: made only from JSON; the type is SEGMENT from the start, matching its registered
     * name.
     */
    private SegmentSnippetData() {
        super(Type.SEGMENT);
    }

    public InputType getSegmentInputType() {
        return segmentInputType;
    }

    /** May be null. */
    public WaypointIcon.Name getWaypointIconName() {
        return waypointIconName;
    }
}
