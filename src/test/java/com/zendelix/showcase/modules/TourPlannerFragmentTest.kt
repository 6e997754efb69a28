package com.zendelix.showcase.modules

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.R
import com.zendelix.showcase.modules.ScreenSteps.findMapView
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.longPress
import com.zendelix.showcase.modules.ScreenSteps.planARoute
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.standAt
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.syncToServer
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import com.zendelix.showcase.modules.ScreenSteps.waitForScreen
import com.zendelix.showcase.tourplanner.TourPlannerViewModel
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * From a point of interest's page a person plans a route there: the route planner opens with the
 * way points from where the device is (A) to the point (B), and the map shows the way that the
 * server routed between them. A plan made on the map shows its length in the tour editor and is
 * sent to the server.
 */
@RunWith(RobolectricTestRunner::class)
class TourPlannerFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun plansFromHereToThePointOfInterest() {
        val app = RuntimeEnvironment.getApplication()
        standAt(47.4917, 11.0955)

        startApp { activity ->
            val root = activity.window.decorView
            layOut(root)
            // the page of the Eibsee viewpoint (47.4563 N, 10.9780 E)
            val page = OoiDetailFragment.newInstance("poi-1", OoiType.POI)
            activity.push(page, null)
            planARoute(activity, page)

            waitFor { activity.topModule as? TourPlannerFragment }
            waitFor(root) { listOf("A", "B", app.getString(R.string.tourplanner_same_way_back)).all { text -> text in it } }

            // the map moves from here to the way that the server routed: halfway between A and B
            var map: MapboxMap? = null
            find(root, MapView::class.java).first().getMapAsync { map = it }
            val target = waitFor {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                map?.cameraPosition?.target?.takeIf { Math.abs(it.longitude - 11.0368) < 1e-3 }
            }
            assertTrue(target.latitude in 47.4563..47.4917)
        }
    }

    @Test
    fun plansOnTheMapAndSavesThePlanToTheServer() {
        signIn("hiker", "alpine-pass")
        startApp { activity ->
            val root = activity.window.decorView
            layOut(root)
            // what the drawer's "Route planner" does
            activity.push(TourPlannerFragment.createDefault(), null)
            waitFor { (activity.topModule as? TourPlannerFragment)?.view }
            // an empty row opens the map, where a long press sets the point, named by its coordinates
            val named = Regex("\\d+\\.\\d{5}, \\d+\\.\\d{5}")
            val map = findMapView(activity.findViewById(R.id.main_map_container))!!
            tap(root, activity.getString(R.string.tourplanner_list_hint_a))
            longPress(map, map.width * 0.3f)
            tap(root, activity.getString(R.string.tourplanner_list_hint_b))
            longPress(map, map.width * 0.7f)
            val texts = waitFor(root) { it.count(named::matches) == 2 && activity.getString(R.string.tourplanner_same_way_back) in it }
            // the way that the server routed from A to B is there before the plan is saved
            val plan = ViewModelProvider(activity.topModule as TourPlannerFragment)[TourPlannerViewModel::class.java]
            waitFor { plan.loadTour(null).value?.path?.segments?.firstOrNull()?.main?.features?.isNotEmpty() }
            tap(root, activity.getString(R.string.save))
            val editor = waitForScreen(activity, EditTourFragment::class.java)
            // the facts row shows the planned way's length and its time at the default routing's speed
            assertTrue(!editor.requireView().findViewById<TextView>(R.id.elevation_distance_text).text.startsWith("0 "))
            assertTrue(!editor.requireView().findViewById<TextView>(R.id.elevation_clock_text).text.startsWith("0:00"))
            editor.requireView().findViewById<View>(R.id.button_left).performClick()
            waitFor { activity.topModule !is EditTourFragment }
            val tours = syncToServer(server, Repository.Type.TOURS)
            val title = texts.filter(named::matches).joinToString(" – ")
            assertTrue(tours, tours.contains("\"title\":\"$title\"") && tours.contains("LineString"))
        }
    }

    private fun <T : View> find(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }
}
