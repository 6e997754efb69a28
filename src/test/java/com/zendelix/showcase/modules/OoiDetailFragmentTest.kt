package com.zendelix.showcase.modules

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileSheet
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.type
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * From the app's start: a listed card opens its detail page with title, description and action
 * buttons; from the page of a tour open getting there and its elevation profile, from the page of
 * a POI its contact and its gallery, each showing the object's data, back between them.
 */
@RunWith(RobolectricTestRunner::class)
class OoiDetailFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun aListedCardOpensItsPageAndThePageItsSubPages() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().use { controller ->
            val activity = controller.get()
            val root = activity.window.decorView
            layOut(root)
            type(root, "gorge")
            waitFor(root) { shows(it, "Partnach Gorge entrance") }
            tap(root, "Search for “gorge”")
            waitFor(root) { shows(it, "Zugspitze via Reintal") && !shows(it, "Search for") }

            tap(root, "Zugspitze via Reintal")
            val tour = waitFor { activity.topModule as? OoiDetailFragment }
            println("TOUR " + waitFor(root) { "Elevation profile" in it })
            waitFor(root) { "Two days through the Reintal to the Zugspitze." in it && "Getting there" in it }

            tap(root, "Getting there")
            println("GETTING THERE " + waitFor(root) { "Bus 1 from the station to the Olympic ski stadium." in it })
            activity.onBackPressed()
            waitFor(root) { "Bus 1 from the station to the Olympic ski stadium." !in it && "Elevation profile" in it }

            tap(root, "Elevation profile")
            val sheet = waitFor { tour.childFragmentManager.fragments.filterIsInstance<ElevationProfileSheet>().firstOrNull() }
            val sheetRoot = sheet.dialog!!.window!!.decorView
            val drawn = waitFor {
                layOut(sheetRoot)
                drawnTexts(sheet.requireView().findViewById(R.id.elevation_profile)).takeIf { it.isNotEmpty() }
            }
            println("PROFILE " + drawn)
            sheet.requireView().findViewById<View>(R.id.button_close).performClick()
            waitFor { !sheet.isAdded }

            activity.onBackPressed()
            waitFor(root) { shows(it, "Zugspitze via Reintal") && "Elevation profile" !in it }
            var tries = 0
            while (!shows(Screens.visibleTexts(root), "Partnach Gorge entrance") && tries++ < 10) {
                recyclers(root).forEach { it.scrollBy(0, 500) }
                layOut(root)
            }
            tap(root, "Partnach Gorge entrance")
            println("POI " + waitFor(root) { "Ticket office at the lower end of the gorge." in it && "Contact" in it })

            tap(root, "Contact")
            println("CONTACT " + waitFor(root) { it.any { t -> t.contains("+49 0000 000000") } })
            activity.onBackPressed()
            waitFor(root) { it.none { t -> t.contains("+49 0000 000000") } && "Gallery" in it }

            tap(root, "Gallery")
            println("GALLERY " + waitFor(root) { "Ticket office" in it })
        }
    }

    private fun recyclers(view: View): List<RecyclerView> = when {
        !view.isShown -> emptyList()
        view is RecyclerView -> listOf(view)
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { recyclers(view.getChildAt(it)) }
        else -> emptyList()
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
