package com.zendelix.showcase.modules

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.standAt
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * From a point of interest's page a person plans a route there: the route planner opens with the
 * way points from where the device is (A) to the point (B), and the map shows the way that the
 * server routed between them.
 */
@RunWith(RobolectricTestRunner::class)
class TourPlannerFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun plansFromHereToThePointOfInterest() {
        val app = RuntimeEnvironment.getApplication()
        standAt(47.4917, 11.0955)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().use { controller ->
            val activity = controller.get()
            val root = activity.window.decorView
            layOut(root)
            // the page of the Eibsee viewpoint (47.4563 N, 10.9780 E)
            val page = OoiDetailFragment.newInstance("poi-1", OoiType.POI)
            activity.push(page, null)
            val toolbar = waitFor {
                layOut(root)
                page.view?.findViewById<Toolbar>(R.id.toolbar)?.takeIf { it.menu.findItem(R.id.ooi_menu_plan_a_route)?.isVisible == true }
            }
            toolbar.menu.performIdentifierAction(R.id.ooi_menu_plan_a_route, 0)
            val chooser = waitFor { chooser(activity.supportFragmentManager)?.dialog?.takeIf { it.isShowing } }.window!!.decorView
            layOut(chooser)
            clickable(find(chooser, TextView::class.java).first { it.text.toString() == app.getString(R.string.tourplanner) }).performClick()
            find(chooser, TextView::class.java).first { it.text.toString() == app.getString(R.string.tourplanner_next) }.performClick()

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

    /** The getting-there chooser, wherever the page shows it. */
    private fun chooser(manager: FragmentManager): AlertDialogFragment? =
        manager.fragments.firstNotNullOfOrNull { it as? AlertDialogFragment ?: chooser(it.childFragmentManager) }

    private fun clickable(view: View): View = if (view.hasOnClickListeners()) view else clickable(view.parent as View)

    private fun <T : View> find(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }
}
