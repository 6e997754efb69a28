/*
 * Builds a 1 km route inline as GeoJSON, with crossings at 400 m and 1000 m, and checks
 * RouteMatcher against fixes placed by metres north and east of its start. The first test reuses
 * one matcher for a sequence of fixes, because the wrong-direction result depends on the fixes
 * matched before. The second test checks NavigationUtils' distance strings under a fixed locale
 * and its sign drawables.
 */
package com.zendelix.navigation.matching

import android.app.Application
import android.location.Location
import com.zendelix.datacollector.RouteCourseConfig
import com.zendelix.format.OoiFormatter
import com.zendelix.navigation.NavigationUtils
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.R
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale

/**
 * Fixes are matched to the nearest point of the route: on or off it by the tolerance, with the
 * covered and remaining distance, the next crossing ahead and a turn back as the wrong direction.
 * Navigation shows distances rounded to its steps and draws left turns as mirrored right turns.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RouteMatcherTest {

    /** 1 km straight north from 47 N, 11 E, a left turn after 400 m and the destination at the end. */
    private val route: GeoJsonFeatureCollection = ObjectMappers.getSharedMapper().readValue(
        """
        {"type":"FeatureCollection","features":[
          {"type":"Feature","geometry":{"type":"LineString","coordinates":[[11.0,47.0],[11.0,${north(1000.0)}]]},"properties":{"length":1000}},
          {"type":"Feature","geometry":{"type":"Point","coordinates":[11.0,${north(400.0)}]},
           "properties":{"crossing":{"announcement":{"sign":{"text":"Turn left","type":"left"}}},"distance":400}},
          {"type":"Feature","geometry":{"type":"Point","coordinates":[11.0,${north(1000.0)}]},
           "properties":{"crossing":{"announcement":{"sign":{"text":"Destination","type":"destination"}}},"distance":1000}}
        ]}
        """.trimIndent(), GeoJsonFeatureCollection::class.java
    )

    /**
     * One degree of latitude is taken as 111,195 m, the mean Earth radius times pi over 180. For
     * example, 400 m gives about 47.0035973.
     */
    private fun north(meters: Double) = 47.0 + meters / 111_195.0

    /**
     * The provider name "test" only labels the Location.
     */
    private fun fix(metersNorth: Double, metersEast: Double = 0.0) = Location("test").apply {
        latitude = north(metersNorth)
        // A degree of longitude shrinks with cos(latitude); at 47 degrees that is about 75,835 m,
        // so 10 m east is about 0.000132 degrees.
        longitude = 11.0 + metersEast / (111_195.0 * Math.cos(Math.toRadians(47.0)))
    }

    @Test
    fun fixesAreMatchedAlongTheRoute() {
        val config = RouteCourseConfig()
        val matcher = RouteMatcher(route)
        // Tolerance of 1 m, because the length comes from the coordinates' metre conversion.
        assertEquals(1000.0, matcher.routeDistance, 1.0)
        assertTrue(NavigationUtils.containsCrossingFeatures(route))

        // A fix 300 m up the route and 10 m east of it: 10 m from the route, 300 m covered, 700 m
        // to go, and the left turn at 400 m lies 100 m ahead.
        val near = matcher.match(fix(300.0, 10.0), config)
        assertTrue(near.onRoute)
        assertEquals(10.0, near.locationMatch.distanceToRoute, 0.5)
        assertEquals(300.0, near.coveredDistance, 1.0)
        assertEquals(700.0, near.remainingDistance, 1.0)
        val next = near.nextCrossing(OutputChannel.UI)!!
        assertEquals("Turn left", next.crossing.announcement.sign.text)
        assertEquals(100.0, next.distance, 1.0)
        // A first fix has no earlier position to turn back from.
        assertFalse(near.wrongDirection)

        // 50 m back along the route: the wrong way
        assertTrue(matcher.match(fix(250.0), config).wrongDirection)
        // forward again, at a walker's few metres a fix
        assertTrue(matcher.match(fix(253.0), config).wrongDirection)
        // The same matcher has to see these fixes in this order. A 3 m step forward from 250 m
        // keeps the wrong-direction flag, and the next 3 m clears it.
        assertFalse(matcher.match(fix(256.0), config).wrongDirection)
        assertFalse(matcher.match(fix(260.0), config).wrongDirection)

        // Past the left turn at 400 m, so the destination is the next crossing.
        val beyond = matcher.match(fix(950.0), config)
        assertEquals(Crossing.Sign.Type.DESTINATION, beyond.nextCrossing(OutputChannel.UI)!!.crossing.announcement.sign.type)
        // With the default config a 10 m offset counts as on route and 80 m as off, so its
        // tolerance lies between these.
        val off = matcher.match(fix(500.0, 80.0), config)
        assertFalse(off.onRoute)
        assertEquals(80.0, off.locationMatch.distanceToRoute, 1.0)
    }

    @Test
    fun distancesAndSignsAsNavigationShowsThem() {
        val locale = Locale.getDefault()
        // The UK locale fixes the decimal point and units of the strings below; the finally block
        // restores the default for other tests.
        Locale.setDefault(Locale.UK)
        try {
            val formatter = OoiFormatter.create(RuntimeEnvironment.getApplication())
            // Each expected string pins the rounding step for its range of distances.
            assertEquals("45 m", NavigationUtils.formatDistance(formatter, 43.0))
            assertEquals("350 m", NavigationUtils.formatDistance(formatter, 347.0))
            assertEquals("1.2 km", NavigationUtils.formatDistance(formatter, 1249.0))
        } finally {
            Locale.setDefault(locale)
        }

        // From the start of the route the next crossing is the left turn.
        val left = RouteMatcher(route).match(fix(0.0), RouteCourseConfig()).nextCrossing(OutputChannel.UI)!!.crossing.announcement.sign
        assertEquals(R.drawable.ic_sign_turn, NavigationUtils.drawableForSign(left))
        // A left sign shares the turn drawable and is flipped when drawn.
        assertTrue(NavigationUtils.shouldFlipSign(left))
        // A null sign gives 0, the null resource id, so no drawable is shown.
        assertEquals(0, NavigationUtils.drawableForSign(null))
    }
}
