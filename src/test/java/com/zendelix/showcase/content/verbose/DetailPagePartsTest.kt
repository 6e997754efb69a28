package com.zendelix.showcase.content.verbose

import android.view.View
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.MainActivity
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
 * From the app's start, through search, the parts of a detail page: the category row, the author,
 * the footer of actions and a recorded track's statistics, each with the server's data.
 */
@RunWith(RobolectricTestRunner::class)
class DetailPagePartsTest {

    @get:Rule
    val server = ApiServerRule()

    /** Searches the word and opens the listed object with the title; returns the shown texts. */
    private fun open(root: View, word: String, title: String): List<String> {
        layOut(root)
        type(root, word)
        waitFor(root) { shows(it, "Search for “$word”") }
        tap(root, "Search for “$word”")
        waitFor(root) { shows(it, title) && !shows(it, "Search for") }
        tap(root, title)
        return waitFor(root) { "Wetterstein Mountains" in it }
    }

    @Test
    fun aTourPageShowsItsCategoryAuthorAndActionFooter() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().use {
            val root = it.get().window.decorView
            val texts = open(root, "Reintal", "Zugspitze via Reintal")
            println("TOUR PAGE: $texts")
            waitFor(root) { page -> listOf("Hiking trail", "Wetterstein Mountains", "Carl Climber", "Download").all { text -> text in page } }
        }
    }

    @Test
    fun aTrackPageShowsItsStatistics() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().use {
            val root = it.get().window.decorView
            val texts = open(root, "Riessersee", "Riessersee morning run")
            println("TRACK PAGE: $texts")
            waitFor(root) { page -> listOf("Total distance", "Moving time", "Average speed", "Heidi Hiker").all { text -> text in page } }
        }
    }
}
