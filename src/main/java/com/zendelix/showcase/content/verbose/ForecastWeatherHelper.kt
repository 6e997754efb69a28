package com.zendelix.showcase.content.verbose

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.format.TemperatureFormatter
import com.zendelix.framework.util.IconStyle
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.weather.Forecast
import com.zendelix.sdk.objects.weather.Icon
import com.zendelix.sdk.objects.weather.Temperature
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.R
import com.zendelix.showcase.R as NavigationR

/**
 * Helper class with utility methods to load icons for forecast weather conditions.
 */
object ForecastWeatherHelper {

    /**
     * The size value becomes part of the icon file name in buildIconUrl. Changing a number changes
     * which file is requested.
     */
    @Suppress("unused")
    enum class IconSize(val size: Int) {
        NORMAL(100), MEDIUM(125), LARGE(150)
    }

    /**
     * Get the icon URL.
     *
     * @param iconBaseUrl The icon base url.
     * @param forecast The weather forecast.
     * @param size The icon size.
     * @param density The icon density.
     *
     * @return The icon URL.
     */
    fun buildIconUrl(iconBaseUrl: String, forecast: Forecast, size: IconSize, density: IconStyle): String {
        val uriBuilder = UriBuilder()
        val uri = Uri.parse(iconBaseUrl)

        // Only the scheme, authority and path are carried over from the base URL, so any query or
        // fragment on iconBaseUrl is dropped. The file name is the code's raw value, the size and
        // the density suffix with no separators. For example, MEDIUM contributes "125" right after
        // the raw value.
        uriBuilder.scheme(uri.scheme)
            .authority(uri.authority)
            .appendPath(uri.path?.removeSurrounding("/"))
            .appendPath(forecast.icon.code.mRawValue + size.size + density.suffix())

        return uriBuilder.build().toString()
    }

    /**
     * Load a forecast icon into the given image view.
     *
     * @param context The Context.
     * @param forecastIcon The ImageView.
     * @param iconBaseUrl The icon base url.
     * @param forecast The weather forecast.
     * @param size The icon size.
     * @param density The icon density.
     */
    fun loadIcon(context: Context, forecastIcon: ImageView?, iconBaseUrl: String, forecast: Forecast, size: IconSize, density: IconStyle) {
        // A null view is a silent no-op, and no image request is made.
        if (forecastIcon == null) {
            return
        }

        val weatherCode = forecast.icon.code
        // The content description comes from the weather code, not the image. It is therefore set
        // even if the image request later fails.
        forecastIcon.contentDescription = context.getString(toStringResId(weatherCode))
        val url = buildIconUrl(iconBaseUrl, forecast, size, density)

        OAGlide.with(context)
            .load(url)
            .into(forecastIcon)
    }

    /**
     * Get the pattern icon URL.
     *
     * @param iconBaseUrl The icon base url.
     * @param forecast The weather forecast.
     * @param density The icon density.
     *
     * @return The pattern icon URL.
     */
    fun buildPatternIconUrl(iconBaseUrl: String, forecast: Forecast, density: IconStyle): String {
        val uriBuilder = UriBuilder()
        val uri = Uri.parse(iconBaseUrl)

        // Same layout as buildIconUrl, with "Pattern" in front. The size is always NORMAL (100),
        // whatever size the caller uses for the regular icon.
        uriBuilder.scheme(uri.scheme)
            .authority(uri.authority)
            .appendPath(uri.path?.removeSurrounding("/"))
            .appendPath("Pattern" + forecast.icon.code.mRawValue + IconSize.NORMAL.size + density.suffix())

        return uriBuilder.build().toString()
    }

    /**
     * Load a forecast pattern icon into the given layout.
     *
     * @param context The Context.
     * @param iconsLayout The CoordinatorLayout.
     * @param iconBaseUrl The icon base url.
     * @param forecast The weather forecast.
     * @param density The icon density.
     */
    fun loadPatternIcon(
        context: Context,
        iconsLayout: CoordinatorLayout?,
        iconBaseUrl: String,
        forecast: Forecast,
        density: IconStyle,
    ) {
        // A null layout is a silent no-op. Otherwise the image is delivered to the layout through
        // CoordinatorLayoutTarget, not set on an ImageView.
        if (iconsLayout == null) {
            return
        }

        val url = buildPatternIconUrl(iconBaseUrl, forecast, density)

        OAGlide.with(context)
            .load(url)
            .into(CoordinatorLayoutTarget(iconsLayout))
    }

    /**
     * Get the formatted temperature.
     *
     * @param temperatureInCelsius The temperature in Celsius
     * @param temperatureFormatter The [TemperatureFormatter]
     *
     * @return The formatted temperature.
     */
    fun formatTemperature(temperatureInCelsius: Int, temperatureFormatter: TemperatureFormatter?): String {
        // Returning an empty string here is the signal setTemperatureText uses to hide its view.
        if (temperatureFormatter == null) {
            return ""
        }

        return temperatureFormatter.format(temperatureInCelsius)
    }

    /**
     * Set the temperature to the given TextView.
     *
     * @param textView The TextView.
     * @param context The Context.
     * @param temperatureInCelsius The temperature in Celsius.
     * @param temperatureFormatter The [TemperatureFormatter]
     * @param doColoring True, to color the text by temperature.
     */
    fun setTemperatureText(
        textView: TextView?,
        context: Context,
        temperatureInCelsius: Int,
        temperatureFormatter: TemperatureFormatter?,
        doColoring: Boolean,
    ) {
        val temperature = formatTemperature(temperatureInCelsius, temperatureFormatter)
        // An empty result means formatTemperature had no formatter, or the formatter's display
        // text was empty. Either way the view is hidden below instead of showing blank text.
        if (temperature != "") {
            textView?.text = temperature

            if (doColoring) {
                // The bands are contiguous and cover every Int. For example, -1 gives
                // underneath_zero, 0 and 14 give low, 15 and 29 give mid, and 30 and above give
                // high.
                val color = when (temperatureInCelsius) {
                    in Int.MIN_VALUE until 0 -> {
                        ContextCompat.getColor(context, R.color.weather_temperature_underneath_zero)
                    }
                    in 0..14 -> {
                        ContextCompat.getColor(context, R.color.weather_temperature_low)
                    }
                    in 15..29 -> {
                        ContextCompat.getColor(context, R.color.weather_temperature_mid)
                    }
                    else -> {
                        ContextCompat.getColor(context, R.color.weather_temperature_high)
                    }
                }

                textView?.setTextColor(color)
            }
        } else {
            // A null textView is tolerated on both branches, but the temperature is still
            // formatted first.
            textView?.visibility = View.GONE
        }
    }

    /**
     * Build the text for the temperature range, optionally with the low value in html tags.
     */
    fun formatLowToHigh(context: Context, temperature: Temperature, temperatureFormatter: TemperatureFormatter, withTags: Boolean): String {
        // valueText is used here, while formatTemperature uses display.
        val high = temperatureFormatter.formatValue(temperature.high)
        var low = temperatureFormatter.formatValue(temperature.low)

        // Only the low value gets the tag. The tag only renders when the result goes through
        // TextViewUtils.setHtmlText, as in showTemperatureRange. Elsewhere it would appear as
        // literal text.
        if (withTags) {
            low = "<strong>$low</strong>"
        }

        // The argument order follows the low_to_high string's placeholders. High goes into arg1
        // and low into arg2, so swapping them swaps the values in the sentence.
        return TextBuilder.from(context, NavigationR.string.low_to_high).append(high).append(low).build()
    }

    /**
     * Show the temperature "from" to "to".
     *
     * @param context The [Context].
     * @param textViewTemperatureLowToHigh The [TextView].
     * @param temperature The [Temperature]
     * @param temperatureFormatter The [TemperatureFormatter].
     * @param withTags True, for html tags.
     */
    fun showTemperatureRange(
        context: Context,
        textViewTemperatureLowToHigh: TextView?,
        temperature: Temperature,
        temperatureFormatter: TemperatureFormatter,
        withTags: Boolean,
    ) {
        // Returns before formatting, so nothing is computed for a missing view.
        if (textViewTemperatureLowToHigh == null) {
            return
        }

        TextViewUtils.setHtmlText(textViewTemperatureLowToHigh, formatLowToHigh(context, temperature, temperatureFormatter, withTags))
    }

    /**
     * Maps a weather code to the string resource used as the icon's content description.
     */
    fun toStringResId(code: Icon.Code): Int {
        // This when has no else branch, so it must cover every Icon.Code. A new code will not
        // compile until it is mapped here.
        return when (code) {
            // Day and night variants share one description.
            Icon.Code.CLOUD_BRIGHT_RAIN_DRIZZLE,
            Icon.Code.CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT,
            -> {
                NavigationR.string.WeatherCode_CloudBrightRainDrizzle
            }
            Icon.Code.CLOUD_BRIGHT_RAIN_EASY,
            Icon.Code.CLOUD_BRIGHT_RAIN_EASY_NIGHT,
            -> {
                NavigationR.string.WeatherCode_CloudBrightRainEasy
            }
            Icon.Code.CLOUD_BRIGHT_RAIN_HARD,
            Icon.Code.CLOUD_BRIGHT_RAIN_HARD_NIGHT,
            -> {
                NavigationR.string.WeatherCode_CloudBrightRainHard
            }
            Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_EASY,
            Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT,
            -> {
                NavigationR.string.WeatherCode_CloudBrightRainSnowEasy
            }
            Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_HARD,
            Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_HARD_NIGHT,
            -> {
                NavigationR.string.WeatherCode_CloudBrightRainSnowHard
            }
            Icon.Code.CLOUD_BRIGHT_SNOW_DRIZZLE,
            Icon.Code.CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT,
            -> {
                NavigationR.string.WeatherCode_CloudBrightSnowDrizzle
            }
            Icon.Code.CLOUD_BRIGHT_SNOW_EASY,
            Icon.Code.CLOUD_BRIGHT_SNOW_EASY_NIGHT,
            -> {
                NavigationR.string.WeatherCode_CloudBrightSnowEasy
            }
            Icon.Code.CLOUD_BRIGHT_SNOW_HARD,
            Icon.Code.CLOUD_BRIGHT_SNOW_HARD_NIGHT,
            -> {
                NavigationR.string.WeatherCode_CloudBrightSnowHard
            }
            Icon.Code.CLOUD_THUNDER_RAIN,
            Icon.Code.CLOUD_THUNDER_RAIN_NIGHT,
            -> {
                NavigationR.string.WeatherCode_CloudThunderRain
            }
            Icon.Code.CLOUD_THUNDER_RAIN_SNOW,
            Icon.Code.CLOUD_THUNDER_RAIN_SNOW_NIGHT,
            -> {
                NavigationR.string.WeatherCode_CloudThunderRainSnow
            }
            Icon.Code.CLOUD_THUNDER_SNOW,
            Icon.Code.CLOUD_THUNDER_SNOW_NIGHT,
            -> {
                NavigationR.string.WeatherCode_CloudThunderSnow
            }
            Icon.Code.CLOUDY_BRIGHT,
            Icon.Code.CLOUDY_BRIGHT_NIGHT,
            -> {
                NavigationR.string.WeatherCode_CloudyBright
            }
            Icon.Code.SUN_BRIGHT_CLOUD,
            Icon.Code.SUN_BRIGHT_CLOUD_NIGHT,
            -> {
                NavigationR.string.WeatherCode_SunBrightCloud
            }
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_DRIZZLE,
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT,
            -> {
                NavigationR.string.WeatherCode_SunCloudBrightRainDrizzle
            }
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_EASY,
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_EASY_NIGHT,
            -> {
                NavigationR.string.WeatherCode_SunCloudBrightRainEasy
            }
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_HARD,
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_HARD_NIGHT,
            -> {
                NavigationR.string.WeatherCode_SunCloudBrightRainHard
            }
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY,
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT,
            -> {
                NavigationR.string.WeatherCode_SunCloudBrightRainSnowEasy
            }
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW,
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_NIGHT,
            -> {
                NavigationR.string.WeatherCode_SunCloudBrightRainSnow
            }
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_DRIZZLE,
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT,
            -> {
                NavigationR.string.WeatherCode_SunCloudBrightSnowDrizzle
            }
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_EASY,
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_EASY_NIGHT,
            -> {
                NavigationR.string.WeatherCode_SunCloudBrightSnowEasy
            }
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_HARD,
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_HARD_NIGHT,
            -> {
                NavigationR.string.WeatherCode_SunCloudBrightSnowHard
            }
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_THUNDER,
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_THUNDER_NIGHT,
            -> {
                NavigationR.string.WeatherCode_SunCloudBrightRainThunder
            }
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER,
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER_NIGHT,
            -> {
                NavigationR.string.WeatherCode_SunCloudBrightRainSnowThunder
            }
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_THUNDER,
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_THUNDER_NIGHT,
            -> {
                NavigationR.string.WeatherCode_SunCloudBrightSnowThunder
            }
            Icon.Code.SUN_CLOUDY_BRIGHT,
            Icon.Code.SUN_CLOUDY_BRIGHT_NIGHT,
            -> {
                NavigationR.string.WeatherCode_SunCloudyBright
            }
            // SUNNY and SUNNY_NIGHT are the only pair with separate strings.
            Icon.Code.SUNNY -> {
                NavigationR.string.WeatherCode_Sunny
            }
            Icon.Code.SUNNY_NIGHT -> {
                NavigationR.string.WeatherCode_Sunny_Night
            }
        }
    }
}
