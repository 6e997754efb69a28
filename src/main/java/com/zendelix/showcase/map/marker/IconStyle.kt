package com.zendelix.showcase.map.marker

/**
 * How the map draws a group of overlays: where a marker's image hangs from its point ("center",
 * "bottom" ...) and by how much it is shifted (x, y in dp); lines and areas have neither.
 */
enum class IconStyle(val anchor: String?, val offset: FloatArray?) {
    GEOJSON(null, null),
    GEOJSON_SINGLE(null, null),
    GEOJSON_TEMPLATE(null, null),
    GEOJSON_PLANNING(null, null),
    GEOJSON_MY_MAP(null, null),
    GEOJSON_REGIONS(null, null),
    GEOJSON_OVERLAY_POLYGONS(null, null),
    GEOJSON_OFFLINE_MAPS(null, null),
    /**
     * Icons of these groups sit centred on their point, while waypoint icons hang from their
     * bottom.
     */
    GEOJSON_MAP_ICONS("center", null),
    GEOJSON_NEARBY("center", null),
    GEOJSON_IMAGE_ICONS("center", null),
    GEOJSON_TRACKING(null, null),
    GEOJSON_TRACKING_IMAGE_ICONS("center", null),
    GEOJSON_WAYPOINT_ICONS("bottom", null),
    GEOJSON_WAYPOINT_ICONS_OVERLAY("bottom", null),
    /**
     * Buddy beacon pins hang from their bottom and are shifted 4 dp on y; this is the only style
     * with an offset.
     */
    GEOJSON_BUDDY_BEACON_ICONS("bottom", floatArrayOf(0f, 4f))
}
