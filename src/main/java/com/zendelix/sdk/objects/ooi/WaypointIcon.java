package com.zendelix.sdk.objects.ooi;

/**
 * An icon that waypoints can show (JSON via ObjectMappers). Its fields come with the content model.
 */
public class WaypointIcon {

    /**
     * The names of the waypoint icons.
     */
    public enum Name {
        FLAG
    }
}
