/*
 * Two walks from the app's start against a local API server. The first lays the screen out to
 * check where the area chip sits, types a word, picks the search offered among the suggestions,
 * then filters by difficulty and checks which results remain. The second moves the map to an empty
 * area and searches there. It checks that the map's no-result message shows and that no dialog
 * reports a lost connection.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import android.view.View
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.zendelix.showcase.modules.ScreenSteps.find
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.type
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * From the app's start: a word typed into the search bar is offered as a search among the
 * server's suggestions; picking it lists what matches, and the filter screen narrows the list. A
 * search in an area where the server has nothing says that nothing was found.
 */
@RunWith(RobolectricTestRunner::class)
class SearchResultsFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun aWordListsItsMatchesAndTheFilterNarrowsThem() {
        startApp { activity ->
            val root = activity.window.decorView
            // A real layout pass is needed for the window positions compared below.
            layOut(root)
            // the "search this area" chip lies below the search bar, not on it
            val chip = ArrayList<android.view.View>().also { root.findViewsWithText(it, "Search this area", android.view.View.FIND_VIEWS_WITH_TEXT) }.single()
            // single() fails unless exactly one view shows that text; the chip's top in the window
            // must not lie above the app bar's bottom.
            assertTrue(IntArray(2).also { chip.getLocationInWindow(it) }[1] >= root.findViewById<android.view.View>(R.id.app_bar_start).bottom)

            type(root, "gorge")
            // Both matches show among the suggestions before the search is picked.
            waitFor(root) { shows(it, "Partnach Gorge circuit") && shows(it, "Partnach Gorge entrance") }
            // The offered search's label quotes the word with typographic quotes, so the text must
            // match exactly.
            tap(root, "Search for “gorge”")
            // the best match heads the list of what holds the word
            waitFor(root) { shows(it, "Zugspitze via Reintal") && !shows(it, "Search for") }

            // Opens the filter screen, which lists difficulties from the server's data.
            root.findViewById<android.view.View>(R.id.filter_panel_filter_button).performClick()
            waitFor(root) { "Easy" in it && "Difficult" in it }
            tap(root, "Easy")
            // Applies the chosen filter.
            root.findViewById<android.view.View>(R.id.standard_action_button).performClick()
            // The Reintal tour drops out, so it is not among the easy results.
            waitFor(root) { shows(it, "Partnach Gorge circuit") && !shows(it, "Zugspitze via Reintal") }
        }
    }

    @Test
    fun anEmptyAreaSaysThatNothingWasFound() {
        startApp { activity ->
            val root = activity.window.decorView
            // Lays out before the map is looked up and moved, then again after.
            layOut(root)
            // the map moved to where the server has nothing, then searched
            root.findViewById<View>(R.id.main_map_container).find(MapView::class.java).first()
                .getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(60.0, -30.0), 13.0)) }
            // Idles the main looper, so the camera move has run before the area search.
            layOut(root)
            tap(root, "Search this area")
            // the map says so; no dialog claims a lost connection
            waitFor(root) { shows(it, activity.getString(R.string.map_generic_option_no_result_message)) }
            // Every shown dialog's visible texts are checked, not just the top one.
            assertTrue(ShadowDialog.getShownDialogs().none { activity.getString(R.string.no_server_connect) in Screens.visibleTexts(it.window!!.decorView) })
        }
    }
}
