/*
 * Starts the app against the test server and finds the avalanche report by search. It waits until
 * the report's text shows, taps the legend text and waits for the legend fragment. From that
 * fragment's view it reads one header per row of the levels container, then the text children of
 * the content container.
 */
package com.zendelix.showcase.content.verbose.details

import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.R
import com.zendelix.showcase.modules.ScreenSteps.searchAndTap
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import com.zendelix.showcase.modules.ScreenSteps.waitForScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * From the app's start, the avalanche report found by search opens its legend sheet, which lists
 * the five danger levels and the unknown level, then its notes.
 */
@RunWith(RobolectricTestRunner::class)
class AvalancheLegendFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun listsTheDangerLevelsAndTheNotes() {
        startApp { activity ->
            searchAndTap(activity.window.decorView, "avalanche", "Avalanche report Wetterstein")
            // Waiting for the report's text first makes sure the page, and with it the legend
            // action, has loaded before the tap.
            waitFor(activity.window.decorView) { shows(it, "Fresh wind slabs on shady slopes.") }
            tap(activity.window.decorView, activity.getString(R.string.legend))
            // requireView throws if the fragment returned has no view yet.
            val root = waitForScreen(activity, AvalancheLegendFragment::class.java).requireView()
            val levels = root.findViewById<ViewGroup>(R.id.avalanche_legend_levels_container)
            // The lists are compared in order, so the rows must run from level 1 up to 5 with
            // "Unknown" last; each row needs an avalanche_region_header text view.
            assertEquals(listOf("1 – Low", "2 – Moderate", "3 – Considerable", "4 – High", "5 – Very high", "Unknown"),
                (0 until levels.childCount).map { levels.getChildAt(it).findViewById<TextView>(R.id.avalanche_region_header).text.toString() })

            val content = root.findViewById<ViewGroup>(R.id.avalanche_legend_content_container)
            // mapNotNull drops children that are not TextViews. The count of 7 is only of text
            // children, and notes[1] is the second of them.
            val notes = (0 until content.childCount).mapNotNull { content.getChildAt(it) as? TextView }.map { it.text.toString() }
            assertEquals(7, notes.size)
            assertEquals("Steep slopes: steeper than about 30 degrees.", notes[1])
        }
    }
}
