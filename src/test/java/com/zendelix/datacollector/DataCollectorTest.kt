package com.zendelix.datacollector

import android.app.Application
import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A recording sums distance and moving time over the recorded fixes, skips fixes too close to the
 * last one, counts ascent and descent only beyond the altitude threshold, and leaves the way
 * between pausing and resuming out of the track while the pause counts as paused time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataCollectorTest {

    /** A fix the given meters north of 47 N, 11 E. */
    private fun fix(metersNorth: Double, altitude: Double, seconds: Int) = Location("test").apply {
        // 111,195 m is one degree of latitude on a sphere of radius 6371 km.
        latitude = 47.0 + metersNorth / 111_195.0
        longitude = 11.0
        this.altitude = altitude
        // Location time is in milliseconds.
        time = seconds * 1000L
    }

    @Test
    fun figuresOfARecordingWithAPause() {
        val collector = DataCollector(RouteCourseConfig())
        collector.start(0L)

        assertTrue(collector.addLocation(fix(0.0, 1000.0, 0)).recorded)
        assertTrue(collector.addLocation(fix(100.0, 1003.0, 50)).recorded)
        // one meter on: not recorded, and the speed drops below the threshold
        val close = collector.addLocation(fix(101.0, 1003.0, 60))
        assertFalse(close.recorded)
        assertTrue(close.lowSpeedChanged)
        assertTrue(collector.addLocation(fix(200.0, 1008.0, 100)).recorded)

        collector.pause(110_000L)
        assertFalse(collector.addLocation(fix(300.0, 1008.0, 150)).recorded)
        collector.start(200_000L)
        // a kilometer away and 108 m lower after the pause: neither distance nor descent
        collector.addLocation(fix(1200.0, 900.0, 300))
        collector.addLocation(fix(1300.0, 890.0, 350))

        val figures = collector.snapshot(360_000L)
        // The fixes at 0, 100 and 200 m give 200 m, and 1200 to 1300 m gives 100 m; the jump
        // across the pause is left out.
        assertEquals(300.0, figures.totalDistance, 1.0)
        assertEquals(300.0, figures.movedDistance, 1.0)
        // 0 to 100 s plus 300 to 350 s, i.e. 100 s + 50 s.
        assertEquals(150_000L, figures.movedMilliseconds)
        assertEquals(8.0, figures.totalAscent, 0.001)
        // Only 900 → 890 counts; 1008 → 900 spans the pause.
        assertEquals(10.0, figures.totalDescent, 0.001)
        assertEquals(890.0, figures.minAltitude, 0.001)
        assertEquals(1008.0, figures.maxAltitude, 0.001)
        // 0 to 110 s plus 200 to 360 s, i.e. 110 s + 160 s; the pause is 110 to 200 s.
        assertEquals(270_000L, figures.trackedMilliseconds)
        assertEquals(90_000L, figures.pausedMilliseconds)
        // 300 m over 150 s of moving time.
        assertEquals(2.0, figures.averageSpeed, 0.01)
        // The fixes at 0, 100, 200, 1200 and 1300 m.
        assertEquals(5, collector.latestLocations().size)
        assertEquals(6, collector.originalLocations().size)
    }
}
