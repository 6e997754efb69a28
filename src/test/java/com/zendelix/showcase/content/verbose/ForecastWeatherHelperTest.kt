/*
 * Calls ForecastWeatherHelper directly, with Robolectric providing resources and views. Forecasts
 * come from small JSON strings read by the SDK's shared mapper. Temperature colours are compared
 * with the resolved colour values, and the description test pairs each night code with its day
 * code by name.
 */
package com.zendelix.showcase.content.verbose

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.IconStyle
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.weather.Forecast
import com.zendelix.sdk.objects.weather.Icon
import com.zendelix.showcase.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules of the forecast helper: icon file URLs, temperature colour bands and the text hidden
 * without a formatter, and the descriptions shared by day and night codes.
 */
@RunWith(RobolectricTestRunner::class)
class ForecastWeatherHelperTest {

    /**
     * The application context resolves colours, strings and the formatter.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun iconUrlsKeepOnlyTheBasePathAndNameTheCodeSizeAndDensity() {
        // Only the icon code is set, so the URLs below depend on nothing else in the forecast.
        val forecast = ObjectMappers.getSharedMapper().readValue("""{"icon":{"code":"sunny_night"}}""", Forecast::class.java)
        val base = "https://icons.example.invalid/weather/?v=2#top"

        // From the base, "?v=2#top" is dropped. Then "sunny_night", "125" for MEDIUM and "xhdpi"
        // follow with no separators; the pattern URL instead puts "Pattern" first and uses "100".
        assertEquals("https://icons.example.invalid/weather/sunny_night125xhdpi",
            ForecastWeatherHelper.buildIconUrl(base, forecast, ForecastWeatherHelper.IconSize.MEDIUM, IconStyle.XHDPI))
        // The pattern is always of the normal size.
        assertEquals("https://icons.example.invalid/weather/Patternsunny_night100mdpi",
            ForecastWeatherHelper.buildPatternIconUrl(base, forecast, IconStyle.MDPI))
    }

    @Test
    fun temperaturesAreColouredByBandAndHiddenWithoutAFormatter() {
        val formatter = OoiFormatter.create(context).temperatureFormatter
        // Each key sits on one side of a band edge: -1/0, 14/15 and 29/30. So the colours change
        // exactly at 0, 15 and 30 °C.
        val bands = mapOf(-1 to R.color.weather_temperature_underneath_zero, 0 to R.color.weather_temperature_low,
            14 to R.color.weather_temperature_low, 15 to R.color.weather_temperature_mid,
            29 to R.color.weather_temperature_mid, 30 to R.color.weather_temperature_high)
        for ((celsius, color) in bands) {
            val view = TextView(context)
            ForecastWeatherHelper.setTemperatureText(view, context, celsius, formatter, true)
            // The message names the temperature, so a failure shows which band is off.
            assertEquals("$celsius °C", ContextCompat.getColor(context, color), view.currentTextColor)
        }

        val hidden = TextView(context)
        // With a null formatter, the view is set to GONE whatever the temperature.
        ForecastWeatherHelper.setTemperatureText(hidden, context, 10, null, true)
        assertEquals(View.GONE, hidden.visibility)
    }

    @Test
    fun dayAndNightCodesShareTheirDescriptionExceptClearSkies() {
        // The day code is found by dropping the "_NIGHT" suffix; valueOf throws if some night code
        // has no such day code.
        for (code in Icon.Code.values().filter { it.name.endsWith("_NIGHT") && it != Icon.Code.SUNNY_NIGHT }) {
            val day = Icon.Code.valueOf(code.name.removeSuffix("_NIGHT"))
            assertEquals(code.name, ForecastWeatherHelper.toStringResId(day), ForecastWeatherHelper.toStringResId(code))
        }
        // SUNNY_NIGHT is left out of the loop because its text differs from SUNNY's; these values
        // come from the default string resources.
        assertEquals("Clear", context.getString(ForecastWeatherHelper.toStringResId(Icon.Code.SUNNY_NIGHT)))
        assertEquals("Sunny", context.getString(ForecastWeatherHelper.toStringResId(Icon.Code.SUNNY)))
    }
}
