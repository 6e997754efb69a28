package com.zendelix.navigation

import android.location.Location
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.OutputChannel

/**
 * Where the user is on the route being followed, after one location fix. Distances are in meters
 * along the route.
 */
class RouteCourse(
    /** The route being followed. */
    val route: GeoJson,
    val locationMatch: LocationMatch,
    /** True within the config's tolerance of the route. */
    val onRoute: Boolean,
    /** True while the user moves back along the route. */
    val wrongDirection: Boolean,
    /** How much of the route lies behind the matched point. */
    val coveredDistance: Double,
    /** The route's length. */
    val routeDistance: Double,
    private val crossings: List<RouteCrossing>
) {

    /** How much of the route lies ahead of the matched point. */
    val remainingDistance: Double
        get() = (routeDistance - coveredDistance).coerceAtLeast(0.0)

    /**
     * The next crossing ahead with its distance, null when none is left. The route's crossings are
     * announced on every output channel alike.
     */
    fun nextCrossing(channel: OutputChannel): UpcomingCrossing? {
        // The first crossing strictly beyond the covered distance is next, so one exactly at the
        // matched point counts as passed; this is the nearest one ahead only when crossings are in
        // ascending distance.
        val next = crossings.firstOrNull { it.distance > coveredDistance } ?: return null
        // E.g. a crossing at 1200 m with 950 m covered is 250 m ahead.
        return UpcomingCrossing(next.crossing, next.distance - coveredDistance)
    }

    /** A location fix matched to the nearest point of the route. */
    class LocationMatch(
        /** The fix. */
        val location: Location,
        /** The nearest point of the route. */
        val matchedLocation: Location,
        /** Meters between the fix and the route. */
        val distanceToRoute: Double
    )

    /** A crossing of the route at a distance along it. */
    class RouteCrossing(val crossing: Crossing, val distance: Double)

    /** A crossing ahead and the meters to it. */
    class UpcomingCrossing(val crossing: Crossing, val distance: Double)
}
