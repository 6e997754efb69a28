package com.zendelix.showcase.framework

import android.content.Context
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import java.util.Locale
import java.util.UUID

/**
 * Snippets for things on the map that are no content of their own: a typed-in location, a buddy
 * beacon, a track's waypoints and a route's crossings. They are "other" snippets whose data says
 * what they are, made the way the SDK reads snippets from JSON.
 */
object WaypointSnippetProvider {

    /**
     * A location snippet titled with its coordinates. With [showOnMap] it carries the point, so
     * the map shows it; without, it stands for the place alone.
     */
    @JvmStatic
    @JvmOverloads
    fun create(context: Context, location: ApiLocation, showOnMap: Boolean = false): OoiSnippet {
        // Locale.US, so the title's decimal separator does not follow the device language.
        val title = OoiFormatter.create(context, Locale.US).coordinateFormatter
            .format(location.latitude, location.longitude)
            .format(com.zendelix.text.CoordinateFormat.DECIMAL)
        val data = mapper().createObjectNode().put("type", "LOCATION")
        // The id comes from the coordinates, so the same place always gets the same id.
        return snippet("location-${location.latitude},${location.longitude}", title, location.takeIf { showOnMap }, data)
    }

    /** The snippet of a buddy's beacon, with its latest message. */
    @JvmStatic
    fun toSnippet(buddyBeacon: BuddyBeacon): OoiSnippet {
        val data = mapper().createObjectNode().put("type", "BUDDY_BEACON")
        data.set<JsonNode>("buddyBeacon", mapper().valueToTree(buddyBeacon))
        val message = mapper().valueToTree<JsonNode>(buddyBeacon.message)
        // A message without a readable point gives a snippet without a point instead of throwing.
        val point = message?.get("point")?.let { runCatching { mapper().treeToValue(it, ApiLocation::class.java) }.getOrNull() }
        // The beacon id stands in as title when the message has no text.
        return snippet(buddyBeacon.id, message?.get("text")?.asText() ?: buddyBeacon.id, point, data)
    }

    /** A snippet for each waypoint of a track that has a point. */
    @JvmStatic
    fun fromWaypoints(context: Context, waypoints: List<Waypoint>?): List<OoiSnippet> =
        waypoints.orEmpty().filter { it.point != null }.map { waypoint ->
            val data = mapper().createObjectNode().put("type", "WAYPOINT")
            data.set<JsonNode>("waypoint", mapper().valueToTree(waypoint))
            // A random id, so each call gives new ids and snippets of one waypoint from two calls
            // do not match.
            snippet("waypoint-${UUID.randomUUID()}", waypoint.title ?: "", waypoint.point, data)
        }

    /** A snippet for each point feature that carries a crossing. */
    @JvmStatic
    fun fromFeatures(context: Context, features: List<GeoJsonFeature>): List<OoiSnippet> =
        features.mapNotNull { feature ->
            val tree = mapper().valueToTree<JsonNode>(feature)
            val coordinates = tree.path("geometry").path("coordinates")
            val crossing = tree.path("properties").path("crossing")
            // path() yields missing nodes rather than null, so size() is 0 without geometry.
            // GeoJSON orders [longitude, latitude], hence the swap below.
            if (coordinates.size() < 2 || !crossing.isObject) {
                return@mapNotNull null
            }
            val data = mapper().createObjectNode().put("type", "CROSSING")
            data.set<JsonNode>("crossing", crossing)
            snippet("crossing-${UUID.randomUUID()}", "", ApiLocation(coordinates[1].asDouble(), coordinates[0].asDouble()), data)
        }

    private fun snippet(id: String, title: String, point: ApiLocation?, data: ObjectNode): OoiSnippet {
        // Built as JSON and read by the shared mapper, so the snippet comes out as one read from
        // the API would. "other" plus the data's type says what it is.
        val json = mapper().createObjectNode().put("id", id).put("title", title).put("type", "other")
        point?.let { json.set<JsonNode>("point", mapper().valueToTree(it)) }
        json.set<JsonNode>("data", data)
        return mapper().treeToValue(json, OoiSnippet::class.java)
    }

    private fun mapper() = ObjectMappers.getSharedMapper()
}
