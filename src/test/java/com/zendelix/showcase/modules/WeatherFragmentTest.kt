/*
 * Opens the tour "Zugspitze via Reintal" through search and its Weather entry, checks the three
 * days' high / low temperatures, then taps "Tomorrow" and waits for that day's module and its
 * forecast text.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.modules.ScreenSteps.searchAndOpen
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A tour's page opens its forecast from the server, one row a day (title, high / low); tapping a day pages to that day.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun showsTheForecastByDayAndOpensADay() {
        startApp { activity ->
            val root = activity.window.decorView
            // Searches for "gorge" and opens the result with this title.
            searchAndOpen(root, "gorge", "Zugspitze via Reintal")
            tap(root, "Weather")

            // All three day titles and their high / low pairs must be shown at the same time for
            // the wait to end.
            waitFor(root) { texts -> listOf("Today", "70° / 48°", "Tomorrow", "66° / 50°",
                "Day after tomorrow", "73° / 52°").all { shows(texts, it) } }
            tap(root, "Tomorrow")

            // Tapping a day replaces the top module with WeatherDayModule, which then loads that
            // day's text.
            waitFor { activity.topModule as? WeatherDayModule }
            waitFor(root) { shows(it, "Thunderstorms with rain") }
        }
    }
}
