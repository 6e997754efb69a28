package com.zendelix.sdk.objects.geojson.edit;

/**
 * How the geometry of a path or segment came about.
 */
public enum InputType {
    /**
     * Recorded geometry can contain pause segments, see Segment.Meta.isPauseSegment.
     */
    RECORDED,
    GPX,
    ROUTING
}
