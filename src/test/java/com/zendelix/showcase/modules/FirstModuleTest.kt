package com.zendelix.showcase.modules

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * From the app's start: the first module searches the area the map shows, puts the server's
 * content on the map as markers and lists it; back on the map, a tap on a marker opens its snippet
 * sheet, and a tap on two markers at one spot lists both.
 */
@RunWith(RobolectricTestRunner::class)
class FirstModuleTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun searchThisAreaMarksAndListsTheServersContent() {
        val app = RuntimeEnvironment.getApplication()
        startApp { activity ->
            val root = activity.window.decorView
            layOut(root)
            val mapView = find(root, MapView::class.java)!!
            var ready: MapboxMap? = null
            mapView.getMapAsync { ready = it }
            // The map is handed over asynchronously; the callback is awaited before the camera is
            // moved.
            val map = waitFor { ready }

            // the person moves the map over the Wetterstein and searches there
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(47.45, 11.05), 11.0))
            // Laid out again after the camera move, before the search button is tapped.
            layOut(root)
            tap(root, app.getString(R.string.StartSearch))
            assertTrue(waitFor { map.markers.any { it.title == "Partnach Gorge entrance" } })
            assertTrue(map.markers.map { it.title }.toString(), map.markers.any { it.title == "Zugspitze via Reintal" })

            tap(root, app.getString(R.string.list))
            // The list shows the area's content, which includes the range itself.
            waitFor(root) { shows(it, "Wetterstein Mountains") }
            tap(root, app.getString(R.string.map))
            // Back on the map, the list's texts must no longer be visible.
            assertFalse(shows(Screens.visibleTexts(root), "Partnach Gorge entrance"))

            // a tap on the marker, as the map hands it on
            tapOn(mapView, map, map.markers.first { it.title == "Partnach Gorge entrance" }.position)
            waitFor(root) { shows(it, "Partnach Gorge entrance") }

            // a tap where the range and its avalanche report lie on one spot lists both
            tapOn(mapView, map, LatLng(47.42, 11.05))
            // The cluster sheet lives under its tag in some child of the top module's fragments,
            // so every one is searched.
            val cluster = waitFor { activity.topModule!!.childFragmentManager.fragments.firstNotNullOfOrNull { (it.childFragmentManager.findFragmentByTag("cluster_map_snippet_bottom_sheet") as? DialogFragment)?.dialog } }
            waitFor(cluster.window!!.decorView) { shows(it, "Wetterstein Mountains") && shows(it, "Avalanche report Wetterstein") }
        }
    }

    /**
     * Taps the map at a geographic position: converts it to a screen point, sends down and up 50
     * ms apart, then idles 1 s so delayed click handling runs.
     */
    private fun tapOn(mapView: MapView, map: MapboxMap, position: LatLng) {
        val point = map.projection.toScreenLocation(position)
        val time = SystemClock.uptimeMillis()
        // Both events carry the same down time, as one gesture's events must.
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y - 4, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y - 4, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Depth-first search: the view itself before its children, the first match wins, and null
     * comes back if none matches.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }
}
