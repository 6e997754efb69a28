package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.Waypoint;

/**
 * The waypoint an {@link OtherSnippet} shows (JSON via ObjectMappers).
 */
public class WaypointSnippetData extends OtherSnippetData {

    private Waypoint waypoint;

    /**
     * Private: made only from JSON, with the type set to WAYPOINT.
     */
    private WaypointSnippetData() {
        super(Type.WAYPOINT);
    }

    /** May be null. */
    public Waypoint getWaypoint() {
        return waypoint;
    }
}
