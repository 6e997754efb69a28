package com.zendelix.showcase.modules

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * From a point of interest's page a person plans a route there: the route planner opens with the
 * way from where the device is (A) to the point (B), routed by the server, ready to be edited.
 */
@RunWith(RobolectricTestRunner::class)
class TourPlannerFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun plansFromHereToThePointOfInterest() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.4917
            longitude = 11.0955
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(here)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().use { controller ->
            val activity = controller.get()
            shadowOf(Looper.getMainLooper()).idle()
            val page = OoiDetailFragment.newInstance("poi-1", OoiType.POI)
            activity.push(page, null)

            val toolbar = waitFor { page.view?.findViewById<Toolbar>(R.id.toolbar)?.takeIf { it.menu.findItem(R.id.ooi_menu_plan_a_route)?.isVisible == true } }
            toolbar.menu.performIdentifierAction(R.id.ooi_menu_plan_a_route, 0)
            val chooser = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
            val plannerItem = waitFor {
                layOut(chooser.window!!.decorView)
                find(chooser.window!!.decorView) { it is TextView && it.text.toString() == app.getString(R.string.tourplanner) }
            }
            clickableAncestor(plannerItem).performClick()

            val texts = waitFor {
                layOut(activity.window.decorView)
                Screens.visibleTexts(activity.window.decorView).takeIf { app.getString(R.string.tourplanner_reverse_track) in it }
            }
            assertTrue(texts.containsAll(listOf("A", "B", app.getString(R.string.tourplanner_same_way_back))))
        }
    }

    private fun clickableAncestor(view: View): View =
        if (view.hasOnClickListeners() || view.parent !is View) view else clickableAncestor(view.parent as View)

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                find(view.getChildAt(i), match)?.let { return it }
            }
        }
        return null
    }

    private fun layOut(root: View) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    private fun <T> waitFor(value: () -> T?): T {
        val until = System.currentTimeMillis() + 10000
        var result = value()
        while (result == null && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            result = value()
        }
        return result!!
    }
}
