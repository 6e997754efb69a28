package com.zendelix.showcase.modules

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.R
import com.zendelix.showcase.community.login.LoginBottomSheetFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileSheet
import com.zendelix.showcase.modules.ScreenSteps.bindService
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.searchAndOpen
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.tapMore
import com.zendelix.showcase.modules.ScreenSteps.type
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import com.zendelix.showcase.modules.ScreenSteps.waitForScreen
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * From the app's start: a listed card opens its detail page with title, description and action
 * buttons; the page of a tour opens getting there and the elevation profile, the page of a POI its
 * contact and its gallery, each showing the object's data, with back between them.
 */
@RunWith(RobolectricTestRunner::class)
class OoiDetailFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun aListedCardOpensItsPageAndThePageItsSubPages() {
        startApp { activity ->
            val root = activity.window.decorView
            layOut(root)
            type(root, "gorge")
            waitFor(root) { shows(it, "Partnach Gorge entrance") }
            tap(root, "Search for “gorge”")
            waitFor(root) { shows(it, "Zugspitze via Reintal") && !shows(it, "Search for") }

            tap(root, "Zugspitze via Reintal")
            val tour = waitFor { activity.topModule as? OoiDetailFragment }
            waitFor(root) { "Two days through the Reintal to the Zugspitze." in it &&
                listOf("Getting there", "Gallery", "Elevation profile").all { action -> action in it } }

            tap(root, "Getting there")
            waitFor(root) { "Bus 1 from the station to the Olympic ski stadium." in it }
            activity.onBackPressed()
            waitFor(root) { "Bus 1 from the station to the Olympic ski stadium." !in it && "Elevation profile" in it }

            tap(root, "Elevation profile")
            val sheet = waitFor { tour.childFragmentManager.fragments.filterIsInstance<ElevationProfileSheet>().firstOrNull() }
            // the altitude axis reaches above the summit (2962 m)
            waitFor {
                layOut(sheet.dialog!!.window!!.decorView)
                "11,200 ft" in drawnTexts(sheet.requireView().findViewById(R.id.elevation_profile))
            }
            sheet.requireView().findViewById<View>(R.id.button_close).performClick()
            waitFor { !sheet.isAdded }

            activity.onBackPressed()
            waitFor(root) { shows(it, "Zugspitze via Reintal") && "Elevation profile" !in it }
            searchAndOpen(root, "entrance", "Partnach Gorge entrance")
            waitFor(root) { "Ticket office at the lower end of the gorge." in it && "Contact" in it }

            tap(root, "Contact")
            waitFor(root) { it.any { text -> text.contains("+49 0000 000000") } }
            activity.onBackPressed()
            waitFor(root) { it.none { text -> text.contains("+49 0000 000000") } && "Gallery" in it }

            tap(root, "Gallery")
            waitFor(root) { it.any { text -> text.endsWith(": Ticket office") } }
        }
    }

    @Test
    fun navigationFromThePageNeedsAPaidMembership() {
        bindService(TrackRecorderService::class.java)
        for ((user, password) in listOf("hiker" to "alpine-pass", "climber" to "summit-pass")) {
            signIn(user, password)
            startApp { activity ->
                searchAndOpen(activity.window.decorView, "circuit", "Partnach Gorge circuit")
                tapMore(activity, waitFor { activity.topModule as? OoiDetailFragment }, activity.getString(R.string.ooi_menu_start_navigation))
                // a basic member gets the community page, a Pro member the recorder
                if (user == "hiker") waitForScreen(activity, LoginBottomSheetFragment::class.java)
                else waitForScreen(activity, TrackRecorderModuleFragment::class.java)
                assertEquals(user == "climber", activity.topModule is TrackRecorderModuleFragment)
            }
        }
    }

    /** The texts that the view draws (the profile draws its axis labels itself). */
    private fun drawnTexts(view: View): List<String> {
        val texts = ArrayList<String>()
        view.draw(object : Canvas(Bitmap.createBitmap(1080, 800, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts.add(text)
            }
        })
        return texts
    }
}
