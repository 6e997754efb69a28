/*
 * Snaps each location fix onto a route polyline. It reports how far along the route the fix lies,
 * whether it is close enough to count as on the route, and whether the user is heading back. The
 * constructor flattens the route's line features into one point list with running distances, then
 * places each crossing at its distance along that line. match() projects every fix and keeps
 * progress, lowest and lastCovered between calls, so one instance serves one walk and fixes must
 * arrive in time order. Once a match exists, project() prefers the pass of the line nearest to it.
 */
package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.datacollector.RouteCourseConfig
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Matches location fixes to a navigation route: a feature collection of the route's line(s) and
 * its crossings (point features with a {@code crossing} and their {@code distance} along the
 * route). Each fix is matched to the nearest point of the line; where the line passes the same
 * place twice, the pass nearer to the last match wins. The matcher follows one walk along the
 * route: it remembers how far the user got, to tell when they turn back.
 */
class RouteMatcher(val route: GeoJsonFeatureCollection) {

    /**
     * Every vertex of all line features, in feature order; adjacent points always differ in
     * latitude or longitude.
     */
    private val points: List<ApiLocation>
    /**
     * cumulative[i] holds the meters along the line from points[0] to points[i], and cumulative[0]
     * is 0; points 100 m apart give 0, 100, 200.
     */
    private val cumulative: DoubleArray
    /**
     * Kept sorted by ascending distance along the route.
     */
    private val crossings: List<RouteCourse.RouteCrossing>

    /** The route's length in meters. */
    val routeDistance: Double

    /** The farthest covered distance since the user last went the right way. */
    private var progress = 0.0
    /**
     * The along value of the last on-route match, null until the first one; project() uses it as
     * the hint for choosing between passes, and off-route fixes leave it unchanged.
     */
    private var lastCovered: Double? = null

    /** The least covered distance since the farthest point was last set. */
    private var lowest = 0.0

    init {
        val line = ArrayList<ApiLocation>()
        for (feature in route.features.orEmpty()) {
            val type = feature.geometry?.type
            if (type == GeoJson.Type.LINE_STRING || type == GeoJson.Type.MULTI_LINE_STRING) {
                // Features are appended end to end, so a feature starting where the previous one
                // ended adds no repeated joint.
                for (point in feature.joinedCoordinates()) {
                    val last = line.lastOrNull()
                    if (last == null || last.latitude != point.latitude || last.longitude != point.longitude) {
                        line.add(point)
                    }
                }
            }
        }
        points = line
        cumulative = DoubleArray(line.size)
        for (i in 1 until line.size) {
            cumulative[i] = cumulative[i - 1] + distance(line[i - 1], line[i])
        }
        routeDistance = if (line.isEmpty()) 0.0 else cumulative[line.size - 1]

        // Must come after points and cumulative are set, because the fallback below projects onto
        // that line.
        crossings = route.features.orEmpty()
            .filter { NavigationUtils.isCrossingFeature(it, null) }
            .mapNotNull { feature ->
                val crossing = NavigationUtils.crossingOf(feature) ?: return@mapNotNull null
                // A stored distance wins; otherwise a point feature is projected with no hint,
                // which takes the plain nearest pass. A crossing with neither is dropped.
                val along = NavigationUtils.distanceOf(feature)
                    ?: feature.asPoint()?.coordinates?.let { project(it.latitude, it.longitude, null).along }
                    ?: return@mapNotNull null
                RouteCourse.RouteCrossing(crossing, along)
            }
            .sortedBy { it.distance }
    }

    /** Where the fix lies on the route. */
    fun match(location: Location, config: RouteCourseConfig): RouteCourse {
        val projection = project(location.latitude, location.longitude, lastCovered)
        val matched = Location("route").apply {
            latitude = projection.latitude
            longitude = projection.longitude
        }
        // Compared in meters; a fix exactly at the tolerance still counts as on route.
        val onRoute = projection.distance <= config.onRouteTolerance

        var wrongDirection = false
        // Only on-route fixes update the walk state, so an off-route fix always reports
        // wrongDirection as false.
        if (onRoute) {
            val previous = lastCovered
            // A new farthest point also resets the lowest point to it, so lowest only tracks the
            // dip after the current farthest point.
            if (projection.along > progress) {
                progress = projection.along
                lowest = projection.along
            }
            lowest = min(lowest, projection.along)
            // With tolerance 30 and progress 500, a match at 400 is 100 behind, so wrongDirection
            // is set and lowest becomes 400. A later match at 411 is more than 10 (a third of 30)
            // above lowest, so the block below restarts progress at 411 and clears the flag.
            wrongDirection = progress - projection.along > config.wrongDirectionTolerance
            // Going forward again after turning back: the farthest point starts anew from here.
            if (wrongDirection && previous != null && projection.along > lowest + config.wrongDirectionTolerance / 3) {
                progress = projection.along
                lowest = projection.along
                wrongDirection = false
            }
            lastCovered = projection.along
        }

        // The raw fix and its snapped copy go out with the offset between them; along is reported
        // even when the fix is off route.
        return RouteCourse(
            route,
            RouteCourse.LocationMatch(location, matched, projection.distance),
            onRoute,
            wrongDirection,
            projection.along,
            routeDistance,
            crossings
        )
    }

    /**
     * One candidate point on the line: the snapped position, its meters from the fix, and its
     * meters along the line.
     */
    private class Projection(val latitude: Double, val longitude: Double, val distance: Double, val along: Double)

    /**
     * The nearest point of the line to a position, in a plane around each segment's start (exact
     * enough for the short segments of a route).
     */
    private fun project(latitude: Double, longitude: Double, near: Double?): Projection {
        /**
         * With no line, the fix itself comes back at distance 0 and along 0.
         */
        if (points.isEmpty()) {
            return Projection(latitude, longitude, 0.0, 0.0)
        }
        if (points.size == 1) {
            val only = points[0]
            return Projection(only.latitude, only.longitude, distance(only.latitude, only.longitude, latitude, longitude), 0.0)
        }

        val candidates = ArrayList<Projection>(points.size - 1)
        for (i in 0 until points.size - 1) {
            val a = points[i]
            val b = points[i + 1]
            // Works in a flat plane with origin a: meters per radian of longitude shrink with the
            // cosine of a's latitude, while latitude uses the full radius.
            val kx = EARTH_RADIUS * cos(Math.toRadians(a.latitude))
            val bx = Math.toRadians(b.longitude - a.longitude) * kx
            val by = Math.toRadians(b.latitude - a.latitude) * EARTH_RADIUS
            val px = Math.toRadians(longitude - a.longitude) * kx
            val py = Math.toRadians(latitude - a.latitude) * EARTH_RADIUS
            // t is the fraction along a→b of the foot of the perpendicular, clamped to the
            // segment. For b 100 m east of a and a fix 30 m east and 10 m north, t is 0.3,
            // distance 10 and along cumulative[i] + 30. A zero-length segment uses t 0.
            val length2 = bx * bx + by * by
            val t = if (length2 > 0) ((px * bx + py * by) / length2).coerceIn(0.0, 1.0) else 0.0
            val dx = px - t * bx
            val dy = py - t * by
            candidates.add(
                Projection(
                    a.latitude + t * (b.latitude - a.latitude),
                    a.longitude + t * (b.longitude - a.longitude),
                    sqrt(dx * dx + dy * dy),
                    cumulative[i] + t * (cumulative[i + 1] - cumulative[i])
                )
            )
        }
        /**
         * There are at least two points here, so at least one candidate exists.
         */
        val best = candidates.minByOrNull { it.distance }!!
        if (near == null) {
            return best
        }
        /**
         * Passes within SAME_PLACE of the nearest distance tie, and the one whose along is closest
         * to the hint wins. A line passing one spot at along 200 and 900, with the fix 3 m from
         * both and the last match at 880, gives 900. Adjacent segments of a single pass can tie as
         * well.
         */
        return candidates
            .filter { it.distance <= best.distance + SAME_PLACE }
            .minByOrNull { abs(it.along - near) }!!
    }

    companion object {
        /**
         * In meters, shared by the haversine and the flat projection so segment lengths and
         * projected offsets agree.
         */
        private const val EARTH_RADIUS = 6371008.8

        /** Passes of the line this close to the nearest one count as the same place. */
        private const val SAME_PLACE = 5.0

        private fun distance(from: ApiLocation, to: ApiLocation): Double =
            distance(from.latitude, from.longitude, to.latitude, to.longitude)

        /** Meters between two positions (haversine). */
        private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val phi1 = Math.toRadians(lat1)
            val phi2 = Math.toRadians(lat2)
            val dPhi = phi2 - phi1
            val dLambda = Math.toRadians(lon2 - lon1)
            val a = sin(dPhi / 2) * sin(dPhi / 2) + cos(phi1) * cos(phi2) * sin(dLambda / 2) * sin(dLambda / 2)
            // The min keeps rounding from pushing asin's argument above 1 for nearly opposite
            // points.
            return 2 * EARTH_RADIUS * asin(min(1.0, sqrt(a)))
        }
    }
}
