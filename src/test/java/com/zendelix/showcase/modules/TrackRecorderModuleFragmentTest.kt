/*
 * Drives the track recorder screen from start to saved track under Robolectric. Before the app
 * starts, the test grants both location permissions, turns on location and the GPS provider in the
 * shadow LocationManager, and registers a real TrackRecorderService's binder for bindService. It
 * then feeds four simulated fixes, finishes through the overview dialog, checks the edit page's
 * title and layout, crops the track and syncs it to the test server. The helpers withText and
 * layOut keep no state: withText searches the view tree, and layOut forces a fixed 1080 by 1920
 * layout, draining the main looper before and after.
 */
package com.zendelix.showcase.modules

import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.syncToServer
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat
import java.util.Date

/**
 * The track recorder starts recording, follows the location fixes, finishes on "Finish" and the
 * overview's finish button, and opens the recorded track's edit page (its facts row clear of the
 * buttons), where cropping the track to two thirds shortens the length shown and sent.
 */
@RunWith(RobolectricTestRunner::class)
class TrackRecorderModuleFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun recordsFixesAndOpensTheTracksEditPage() {
        signIn("hiker", "alpine-pass")
        // Granted before the app starts, so any permission check made while the screen is up
        // passes without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Location has to be on and the GPS provider enabled before simulateLocation below, since
        // the fixes are sent on GPS_PROVIDER.
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // the system hands the bound service's binder to the screen
        val service = Robolectric.buildService(TrackRecorderService::class.java).create().get()
        // Any bindService for this component name now gets the binder from onBind of the service
        // built above. It is registered before startApp so the binding already finds it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackRecorderService::class.java),
            service.onBind(Intent(app, TrackRecorderService::class.java)))

        startApp { activity ->
            // what the "record a track" menu item does
            activity.push(TrackRecorderModuleFragment.newInstance(activity), null)
            // Waits for the view as well as the fragment, because requireView below throws while
            // the view is null.
            val recorder = waitFor { (activity.topModule as? TrackRecorderModuleFragment)?.takeIf { it.view != null } }
            // Gives every view a size before the tree is searched and clicked.
            layOut(activity.window.decorView)

            // withText returns null until a shown TextView reads exactly "Start", so waitFor keeps
            // retrying until the button is on screen.
            waitFor { recorder.requireView().withText(app.getString(R.string.start)) }.performClick()
            // Four fixes, each 0.001° of latitude further north, 10 m higher and 5 s later on both
            // clocks. For example, i = 3 gives 47.473, 1030 m and +15000 ms, or 15000 × 1_000_000
            // ns of elapsed realtime.
            for (i in 0 until 4) {
                shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 47.47 + i * 0.001
                    longitude = 10.98
                    altitude = 1000.0 + i * 10
                    accuracy = 5f
                    time = System.currentTimeMillis() + i * 5000L
                    elapsedRealtimeNanos = (SystemClock.elapsedRealtime() + i * 5000L) * 1_000_000
                })
                // Each fix is handled on the main looper before the next one is simulated.
                shadowOf(Looper.getMainLooper()).idle()
            }
            layOut(activity.window.decorView)
            // the recording's time and distance stand above the bottom bar, not under it
            assertTrue(!ScreenSteps.overlap(recorder.requireView().findViewById(R.id.elevation_profile_header_layout), activity.findViewById(R.id.main_bottom_bar)))
            waitFor { recorder.requireView().withText(app.getString(R.string.finish)) }.performClick()
            // The overview dialog is looked up in the recorder's child fragments and then in the
            // activity's, so the test passes whichever manager shows it.
            val overview = waitFor { recorder.childFragmentManager.fragments.filterIsInstance<EndTrackOverviewDialog>().firstOrNull()
                ?: activity.supportFragmentManager.fragments.filterIsInstance<EndTrackOverviewDialog>().firstOrNull() }
            // Lets the dialog create its view, because requireView below needs it.
            shadowOf(Looper.getMainLooper()).idle()
            overview.requireView().findViewById<View>(R.id.button_right).performClick()

            val editor = waitFor { (activity.topModule as? TrackEditFragment)?.takeIf { it.view != null } }
            layOut(activity.window.decorView)
            val texts = Screens.visibleTexts(editor.requireView())
            // The title must begin with the default tracking title built from today's date in the
            // default date format. The failure message lists every visible text.
            assertTrue(texts.toString(), texts.any { it.startsWith(app.getString(R.string.default_title_tracking, DateFormat.getDateInstance().format(Date()))) })
            assertTrue(!ScreenSteps.overlap(editor.requireView().findViewById(R.id.elevation_profile_header_layout), editor.requireView().findViewById(R.id.button_left)))
            // The recorded length is kept so the wait after cropping can detect a change.
            val length = editor.requireView().findViewById<TextView>(R.id.elevation_distance_text).text.toString()
            ScreenSteps.tap(activity.window.decorView, app.getString(R.string.crop_track))
            // Counts as ready only once the crop button is shown. layOut runs on each try, so
            // sizes are current before bar.width is read.
            val crop = waitFor { (activity.topModule as? TrackCropModule)?.view?.takeIf { layOut(activity.window.decorView); it.findViewById<View>(R.id.crop_track_button).isShown } }
            // the right thumb dragged from the bar's end to two thirds, then the crop button
            val bar = crop.findViewById<View>(R.id.crop_track_range)
            // Pressing one pixel inside the bar's right end and lifting at two thirds moves the
            // right thumb. With a width of 900, the press is at 899 and the release at 600. No
            // ACTION_MOVE is sent between them.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.width - 1f, bar.height / 2f, 0))
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.width * 2 / 3f, bar.height / 2f, 0))
            // The height check makes the test fail here, through !!, if the button was never laid
            // out.
            crop.findViewById<View>(R.id.crop_track_button).takeIf { it.height > 0 }!!.performClick()
            // Waits until the edit page shows a length other than the recorded one, meaning the
            // crop was applied.
            waitFor { (activity.topModule as? TrackEditFragment)?.view?.findViewById<TextView>(R.id.elevation_distance_text)?.takeIf { it.text.toString() != length } }
            editor.requireView().findViewById<TextView>(R.id.edit_title).text = "Morning walk along the Inn"
            ScreenSteps.tap(activity.window.decorView, app.getString(R.string.save))
            // the server gets the cropped track, shorter than the recorded one it keeps as the original
            val tracks = syncToServer(server, Repository.Type.TRACKS)
            // The first entry of the synced tracks' "results" array.
            val stored = ObjectMappers.getSharedMapper().readTree(tracks)["results"][0]
            // The cropped track's metrics length must be below the length in the original path's
            // summary. The failure message is the whole synced JSON.
            assertTrue(tracks, tracks.contains("Morning walk along the Inn") && stored["metrics"]["length"].asInt() < stored["path"]["original"]["meta"]["summary"]["length"].asInt())
        }
    }

    /**
     * Depth-first search in child order that returns the first shown TextView whose text equals
     * the given string exactly, or null if there is none.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text && isShown -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /**
     * The first idle runs pending work before measuring. The second runs anything that measuring
     * or layout posted.
     */
    private fun layOut(root: View) {
        shadowOf(Looper.getMainLooper()).idle()
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
