/*
 * Hosts WeatherDayFragment in MainActivity through show, which commits the fragment synchronously
 * and then polls for up to 5 s while its LoadingStateView is BUSY. The first test loads "tour-1"
 * and checks the header, the warnings, the period titles and the rows, then draws the page into a
 * bitmap. The second test loads "poi-1" and expects the error state. Both tests read text through
 * the text helper, which returns a TextView's text as a String.
 */
package com.zendelix.showcase.modules

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.views.LoadingStateView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * One day of a tour's forecast, loaded from the API server and shown in MainActivity: header,
 * warnings, graphs and one row per period; an object without a forecast shows the error state.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherDayFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun drawsTheServersForecastOfTheDay() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val root = show(controller.get(), WeatherDayFragment.newInstance("tour-1", null, OoiType.TOUR, 1))

            // IDLE means loading finished without error. If show timed out, the state would still
            // be BUSY and this assertion fails first.
            assertEquals(LoadingStateView.State.IDLE, root.findViewById<LoadingStateView>(R.id.loading_state).state)
            assertEquals("Tomorrow", text(root, R.id.weather_current_date))
            assertEquals("Thunderstorms with rain", text(root, R.id.weather_current_period))
            // The thunderstorm warning is shown and the storm warning is gone for this forecast.
            assertEquals(View.VISIBLE, root.findViewById<View>(R.id.weather_module_danger_thunderstorm).visibility)
            assertEquals(View.GONE, root.findViewById<View>(R.id.weather_module_danger_storm).visibility)
            // The height is shown in feet, the temperatures in °F and the rain in inches.
            assertEquals("At the start of the tour (4,101 ft)", text(root, R.id.weather_module_tour_start_point))
            // The first three titled periods head the page.
            assertEquals(listOf("Night", "Morning", "Afternoon"), listOf(R.id.weather_period_top_first_title,
                R.id.weather_period_top_second_title, R.id.weather_period_top_third_title).map { text(root, it) })
            assertEquals(View.VISIBLE, root.findViewById<View>(R.id.weather_graphs).visibility)

            val rows = root.findViewById<LinearLayout>(R.id.weather_module_day_container)
            // Four period rows in the day container. Index 2 below is the third row, the
            // afternoon.
            assertEquals(4, rows.childCount)
            val afternoon = rows.getChildAt(2)
            assertEquals("66 °F", text(afternoon, R.id.weather_module_period_temperature))
            // Precipitation reads as probability, then amount.
            assertEquals("80% / 0.22 in", text(afternoon, R.id.weather_module_period_precipitation))

            // The graphs draw the day with its neighbours' periods.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            // There is no assertion after the draw, so this part fails only if measuring, layout
            // or drawing the graphs throws.
            root.draw(Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)))
        }
    }

    @Test
    fun showsTheErrorStateWithoutAForecast() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val root = show(controller.get(), WeatherDayFragment.newInstance("poi-1", null, OoiType.POI, 0))

            // An object without a forecast ends in ERRONEOUS instead of IDLE.
            assertEquals(LoadingStateView.State.ERRONEOUS, root.findViewById<LoadingStateView>(R.id.loading_state).state)
            // In the error state the swipe refresh layout, and with it the content, is hidden.
            assertEquals(View.GONE, root.findViewById<View>(R.id.swipe_refresh_layout).visibility)
        }
    }

    private fun show(activity: MainActivity, fragment: WeatherDayFragment): View {
        // commitNow creates the view at once, so requireView right after cannot fail for lack of a
        // view.
        activity.supportFragmentManager.beginTransaction().replace(R.id.main_fragment_container, fragment).commitNow()
        val loading = fragment.requireView().findViewById<LoadingStateView>(R.id.loading_state)
        val until = System.currentTimeMillis() + 5000
        // The loop ends when loading leaves BUSY or after 5 s. The sleep lets background work
        // progress, and the idle runs the results it posts to the main thread.
        while (loading.state == LoadingStateView.State.BUSY && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return fragment.requireView()
    }

    private fun text(root: View, id: Int): String = root.findViewById<TextView>(id).text.toString()
}
