/*
 * Records a track through TrackRecorderService against the local API server of ApiServerRule. Fine
 * location is granted and GPS enabled first, then MainActivity and the service are started. The
 * test waits until the signed-in user has been read, because that read ends any recording, and
 * only then starts recording. Three simulated fixes are fed in, and recording is stopped. The id
 * from trackStatistics identifies the saved track, which is loaded from RepositoryManager's tracks
 * and checked for count, length, duration and coordinates.
 */
package com.zendelix.showcase.trackrecorder

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.dialogs.FragmentLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The recorder service records a track from the device's location fixes while the app runs, and
 * stores it with its length among the SDK's tracks when the recording stops.
 */
@RunWith(RobolectricTestRunner::class)
class TrackRecorderServiceTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun threeFixesAreSavedAsATrackWithItsLength() {
        // Permission and the GPS provider are set before the activity and service start, so checks
        // made while they start already see them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val service = Robolectric.buildService(TrackRecorderService::class.java, Intent(controller.get(), TrackRecorderService::class.java))
                .create().get()
            // the service reads the signed-in user as it starts (and then ends any recording): wait for the answer
            var userRead = false
            FragmentLauncher.loadUser(service) { userRead = true }
            waitFor { userRead }
            // Gives work that follows the user read time to finish before the session is touched.
            idle()

            service.getTrackSession()
            var savedId: String? = null
            // observeForever needs no lifecycle owner; the id of the latest event is kept, and it
            // is read as the saved track's id.
            service.trackStatistics.observeForever { event -> savedId = event.id }
            service.startRecording()

            // three fixes 100 m apart to the north (0.0009 degrees of latitude each)
            for (i in 0..2) {
                // Twenty seconds of looper time pass before each fix, so the SystemClock values
                // set below differ between fixes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
                shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    // i = 0, 1, 2 gives 47.0, 47.0009 and 47.0018; one degree of latitude is about
                    // 111 km, so the line is about 200 m long.
                    latitude = 47.0 + i * 0.0009
                    longitude = 11.0
                    accuracy = 5f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
                idle()
            }
            service.stopRecording()
            // Saving finishes after stopRecording returns, so poll until an event carries an id.
            waitFor { savedId != null }
            val tracks = RepositoryManager.instance(app).tracks
            assertEquals(1, tracks.countRequest.sync())
            val track = tracks.loadTrack(savedId).sync()
            assertNotNull(track)
            // Two steps of about 100 m give about 200 m; the 2 m tolerance absorbs the exact
            // distance formula.
            assertEquals(200.0, track!!.metrics.length.toDouble(), 2.0)
            // the path's summary counts seconds, the metrics minutes
            assertEquals(track.path.meta.summary.duration / 60, track.metrics.duration.minimal, 0.01)
            val line = track.path.segments[0].asGeoJson().joinedCoordinates()
            // Rounding to four decimals turns a stored 47.00090000001 into 47.0009, so
            // floating-point noise does not break the comparison.
            assertEquals(listOf(47.0, 47.0009, 47.0018), line.map { Math.round(it.latitude * 10000) / 10000.0 })
        }
    }

    /**
     * Sleeps in real time before draining the looper, so work on other threads can post results
     * that the idle then runs.
     */
    private fun idle() {
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls up to 5 s in 10 ms steps, draining the main looper each time; on timeout it returns
     * and the caller's assertion decides.
     */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
