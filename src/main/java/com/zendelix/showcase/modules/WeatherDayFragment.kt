/*
 * Shows one day of a weather forecast for a single item, chosen by an id, an item type and a day
 * index that the factory packs into the fragment's arguments. onCreate reads and checks those
 * arguments and sets up the view model and formatters. onCreateView caches the views and wires up
 * swipe-to-refresh and reload. onActivityCreated then observes the forecast. Each value it emits
 * sets the loading state, and a non-null forecast goes to bindForecast. bindForecast fills the
 * date, the warnings, the graphs, up to three header slots through bindPeriodHeader, and one
 * inflated row per period.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.text.LocaleProvider
import com.zendelix.text.TextBuilder
import com.zendelix.format.AltitudeFormatter
import com.zendelix.format.DateFormatter
import com.zendelix.format.DurationFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.format.PercentFormatter
import com.zendelix.format.SpeedFormatter
import com.zendelix.format.TemperatureFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.util.IconStyle
import com.zendelix.framework.util.TextFormatUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.R
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.Importance
import com.zendelix.sdk.objects.weather.Period
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.viewmodel.WeatherDayViewModel
import com.zendelix.showcase.content.verbose.ForecastWeatherHelper
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import java.util.TimeZone

/**
 * Every view reference is nullable and is reached through safe calls, so binding quietly skips any
 * id the inflated layout lacks.
 */
class WeatherDayFragment : BaseFragment() {

    /**
     * Always build the fragment through this factory, because onCreate throws unless the id and
     * day arguments set here are present.
     */
    companion object Factory {

        /**
         * A non-null title goes under module_title. Otherwise the resource id of the generic
         * weather string goes under module_title_id. This class itself reads only ooi_id, ooi_type
         * and weather_day.
         */
        fun newInstance(ooiId: String, title: String?, ooiType: OoiType, weatherDay: Int): WeatherDayFragment {
            val fragment = WeatherDayFragment()

            val args = Bundle()
            if (title != null) {
                args.putString("module_title", title)
            } else {
                args.putInt("module_title_id", R.string.weather)
            }

            args.putString("ooi_id", ooiId)
            args.putSerializable("ooi_type", ooiType)
            args.putInt("weather_day", weatherDay)

            fragment.arguments = args

            return fragment
        }

    }

    /**
     * Decides which side of the wind and precipitation texts gets which compound drawable in each
     * period row.
     */
    private var rightToLeft: Boolean = false

    private var ooiId: String? = null

    /**
     * Stays OTHER when the argument is missing or is not an OoiType. Only TOUR changes what
     * bindForecast shows.
     */
    private var ooiType: OoiType = OoiType.OTHER

    /**
     * Index into forecast.days. The value -1 means unset and makes onCreate throw. Index 0 is
     * labelled today and 1 tomorrow.
     */
    private var currentDay: Int = -1

    /**
     * Read from resources in onCreate and passed to every icon load, both in period rows and in
     * header slots.
     */
    private var measurementSystem: IconStyle = IconStyle.DEFAULT

    private lateinit var viewModel: WeatherDayViewModel

    /**
     * Kept so bindForecast can look up the many views that have no cached field.
     */
    private var rootView: View? = null
    private var currentDateView: TextView? = null
    private var dayContainer: LinearLayout? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null

    private var temperatureGraph: TemperatureWeatherGraph? = null
    private var precipitationGraph: PrecipitationWeatherGraph? = null
    private var sunshineGraph: SunshineWeatherGraph? = null

    private var temperatureDividerView: AppCompatTextView? = null
    private var temperatureUnderneathZeroView: AppCompatTextView? = null
    private var iconTemperatureUnderneathZeroView: AppCompatImageView? = null
    private var weatherGraphsContainer: LinearLayout? = null
    private var snowfallHintContainer: LinearLayout? = null
    private var rainfallHintContainer: LinearLayout? = null
    private var snowfallUnitView: TextView? = null
    private var rainfallUnitView: TextView? = null

    private var precipitationHintView: AppCompatTextView? = null

    private lateinit var temperatureFormatter: TemperatureFormatter
    private lateinit var speedFormatter: SpeedFormatter
    private lateinit var altitudeFormatter: AltitudeFormatter
    private lateinit var dateFormatter: DateFormatter
    private lateinit var timeFormatter: DurationFormatter
    private lateinit var percentFormatter: PercentFormatter

    /**
     * Runs before onCreateView, so the formatters and viewModel are initialized by the time any
     * view or forecast is bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        rightToLeft = resources.getBoolean(R.bool.is_right_to_left)

        arguments?.let { args ->
            ooiId = args.getString("ooi_id")
            // A safe cast with an elvis fallback keeps the current default when the serialized
            // value is absent or of another type.
            ooiType = args.getSerializable("ooi_type") as? OoiType ?: ooiType
            currentDay = args.getInt("weather_day", -1)
        }

        // Any fragment not built through newInstance fails here at once, rather than later at an
        // index lookup.
        if (ooiId == null || currentDay == -1) {
            throw IllegalArgumentException("WeatherDayModuleFragment needs an ooi and day to be initialized correctly")
        }

        // Scoped to this fragment, so the view model and its loaded forecast outlive view
        // recreation.
        viewModel = ViewModelProvider(this).get(WeatherDayViewModel::class.java)
        measurementSystem = IconStyle.fromResources(resources)

        // All six formatters come from one OoiFormatter instance built from this context.
        val formatter = OoiFormatter.create(requireContext())
        temperatureFormatter = formatter.temperatureFormatter
        speedFormatter = formatter.speedFormatter
        altitudeFormatter = formatter.altitudeFormatter
        dateFormatter = formatter.dateFormatter
        timeFormatter = formatter.durationFormatter
        percentFormatter = formatter.percentFormatter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Every field lookup below targets this inflated root. A layout without one of the ids
        // leaves that field null.
        val viewBinder = ViewBinder.inflate(R.layout.fragment_weather_day_page, inflater, container)
        rootView = viewBinder.root
        rootView?.let { rootView ->
            currentDateView = rootView.findViewById(R.id.weather_current_date)
            dayContainer = rootView.findViewById(R.id.weather_module_day_container)
            swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout)
            loadingStateView = rootView.findViewById(R.id.loading_state)
            temperatureGraph = rootView.findViewById(R.id.temperature_weather_graph)
            temperatureDividerView = rootView.findViewById(R.id.temperature_divider)
            temperatureUnderneathZeroView = rootView.findViewById(R.id.temperature_underneath_zero)
            iconTemperatureUnderneathZeroView = rootView.findViewById(R.id.icon_temperature_underneath_zero)
            weatherGraphsContainer = rootView.findViewById(R.id.weather_graphs)
            precipitationGraph = rootView.findViewById(R.id.precipitation_weather_graph)
            snowfallHintContainer = rootView.findViewById(R.id.weather_precipitation_snowfall_hint)
            rainfallHintContainer = rootView.findViewById(R.id.weather_precipitation_rainfall_hint)
            snowfallUnitView = rootView.findViewById(R.id.weather_precipitation_snowfall_unit)
            rainfallUnitView = rootView.findViewById(R.id.weather_precipitation_rainfall_unit)
            precipitationHintView = rootView.findViewById(R.id.weather_precipitation_hint)
            sunshineGraph = rootView.findViewById(R.id.sunshine_weather_graph)
        }

        // Raises the pull distance needed to trigger a refresh to 180 dp, converted to pixels for
        // this screen.
        swipeRefreshLayout?.setDistanceToTriggerSync(DisplayUtils.dpToPx(requireContext(), 180f))
        // The spinner turns on here and is cleared only by setLoadingState, which runs when the
        // observed data emits again.
        swipeRefreshLayout?.setOnRefreshListener {
            swipeRefreshLayout?.isRefreshing = true
            viewModel.refresh()
        }

        // Shows the busy state, which hides the swipe container, before asking the view model to
        // retry.
        loadingStateView?.setOnReloadClickListener {
            setLoadingState(LoadingStateView.State.BUSY)
            viewModel.retry()
        }

        return viewBinder.root
    }

    /**
     * BUSY and ERRONEOUS states, with or without message, hide the swipe container. IDLE states
     * show it. Any other state leaves its visibility unchanged.
     */
    private fun setLoadingState(state: LoadingStateView.State) {
        loadingStateView?.setState(state)
        when (state) {
            LoadingStateView.State.BUSY, LoadingStateView.State.BUSY_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
            LoadingStateView.State.IDLE, LoadingStateView.State.IDLE_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.VISIBLE
            }
            LoadingStateView.State.ERRONEOUS, LoadingStateView.State.ERRONEOUS_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
            else -> {
            }
        }
        // Runs for every state, so any refresh spinner stops once a result or error has been
        // applied.
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Observing with viewLifecycleOwner ties the observer to the view, so a recreated view
     * registers afresh. The ooiId check cannot fail after onCreate's validation.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ooiId?.let { ooiId ->
            setLoadingState(LoadingStateView.State.BUSY)
            // A null forecast is treated as a load failure and shows the error state. Nothing is
            // bound in that case.
            viewModel.loadForecast(ooiId).observe(viewLifecycleOwner) { forecast ->
                if (forecast != null) {
                    setLoadingState(LoadingStateView.State.IDLE)
                    bindForecast(forecast)
                } else {
                    setLoadingState(LoadingStateView.State.ERRONEOUS)
                }
            }
        }
    }

    /**
     * Can run again on every emission, so it clears the period rows before re-adding them. Several
     * visibility changes made here are never reverted on later calls.
     */
    private fun bindForecast(forecast: WeatherForecast) {
        // currentDay must be within the forecast's day list; otherwise the list index throws.
        val day = forecast.days[currentDay]
        var hasRain = false
        var hasSnow = false
        var temperatureForGraph: MutableList<Period>

        // With fewer than three periods the whole graph block is hidden and no graph receives
        // data.
        if (day.periods.size < 3) {
            weatherGraphsContainer?.visibility = View.GONE
        } else {
            // Extend the graph data with the adjacent periods of the previous and next day
            temperatureForGraph = CollectionUtils.safeCopy(day.periods)
            // For example, at day index 2 of five days with four periods, the list becomes the
            // last period of day 1, the four periods, then the first period of day 3. That is six
            // entries. The first day and the last day get only one neighbour.
            if (currentDay >= 1) {
                forecast.days[currentDay - 1].periods.lastOrNull()?.let { newPeriod ->
                    temperatureForGraph.add(0, newPeriod)
                }
            }
            if (currentDay < forecast.days.size - 1) {
                forecast.days[currentDay + 1].periods.firstOrNull()?.let { newPeriod ->
                    temperatureForGraph.add(newPeriod)
                }
            }
            // Only the temperature and precipitation graphs get the extended periods. The sunshine
            // graph gets the unmodified day.
            val data = day.newBuilder()
                    .periods(temperatureForGraph)
                    .build()
            temperatureGraph?.setData(data)
            precipitationGraph?.setData(data)
            sunshineGraph?.setData(day)

            precipitationHintView?.text = TextFormatUtils.format(getString(R.string.weather_precipitation_probability))

            // The below-zero label, its icon and the divider are always hidden when graphs are
            // shown.
            temperatureUnderneathZeroView?.visibility = View.GONE
            iconTemperatureUnderneathZeroView?.visibility = View.GONE
            temperatureDividerView?.visibility = View.GONE
        }


        snowfallUnitView?.text = altitudeFormatter.snowLabel()
        rainfallUnitView?.text = altitudeFormatter.rainLabel()

        // The device's default zone id formats sunrise, sunset and every period's start and end
        // time.
        val timeZone = TimeZone.getDefault().id

        // Index 0 and 1 get fixed words. Any later day shows its formatted date.
        currentDateView?.text = when (currentDay) {
            0 -> resources.getString(R.string.today)
            1 -> resources.getString(R.string.tomorrow)
            else -> dateFormatter.format(day.date).format(65558)
        }
        // Made visible before the period loop. The check after the loop hides it again when no
        // period had a title.
        rootView?.findViewById<ConstraintLayout>(R.id.weather_period_top)?.visibility = View.VISIBLE
        // Both warnings share one wrapper, so either condition shows it. Nothing here hides the
        // wrapper or either warning again.
        if (day.forecast.main.probabilityOfThunderstorm == Importance.HIGH) {
            rootView?.findViewById<LinearLayout>(R.id.weather_module_danger_wrapper)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.weather_module_danger_thunderstorm)?.visibility = View.VISIBLE
        }
        if (day.forecast.wind.strength == Importance.EXTREME) {
            rootView?.findViewById<LinearLayout>(R.id.weather_module_danger_wrapper)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.weather_module_danger_storm)?.visibility = View.VISIBLE
        }

        // The start-point altitude appears only for tours whose point has a real altitude. A NaN
        // altitude, or any other type, hides the line.
        if (!forecast.point.altitude.isNaN() && ooiType == OoiType.TOUR) {
            val altitude = altitudeFormatter.format(forecast.point.altitude)
            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.text = TextBuilder.from(requireContext(), R.string.weather_tourStartpoint).append(altitude).build()
        } else {
            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.visibility = View.GONE
        }

        // Maps the day's icon code to a string resource that describes the weather.
        rootView?.findViewById<TextView>(R.id.weather_current_period)?.text = resources.getString(ForecastWeatherHelper.toStringResId(day.forecast.icon.code))

        rootView?.findViewById<TextView>(R.id.weather_module_day_sunrise)?.text = dateFormatter.format(day.forecast.astronomy.sunrise, timeZone).format(1)
        rootView?.findViewById<TextView>(R.id.weather_module_day_sunset)?.text = dateFormatter.format(day.forecast.astronomy.sunset, timeZone).format(1)
        rootView?.findViewById<TextView>(R.id.weather_module_day_sun)?.text = timeFormatter.formatHours(day.forecast.main.hoursOfSun)

        // Clearing first keeps repeated emissions from stacking duplicate rows.
        dayContainer?.removeAllViews()
        // Counts the header slots filled so far, from 0 to 3. It also selects which slot's views
        // the next titled period fills.
        var header = 0
        for (period in day.periods) {
            // These flags cover only the day's own periods, not the neighbours added for the
            // graphs. They decide which hint containers stay visible.
            if (period.forecast.precipitation.snow > 0) {
                hasSnow = true
            }
            if (period.forecast.precipitation.rain > 0) {
                hasRain = true
            }
            val currentForecast = period.forecast

            // Inflated without a parent, and added to dayContainer at the end of the loop body.
            val periodRow = layoutInflater.inflate(R.layout.view_weather_period_row, null)
            // Only periods with a non-empty title fill header slots, in order, up to three.
            // Untitled periods still get a row below.
            if (header < 3 && !period.title.isNullOrEmpty()) {
                when (header) {
                    0 -> bindPeriodHeader(period,
                            forecast.iconBaseUrl,
                            rootView?.findViewById(R.id.weather_period_top_first_title),
                            rootView?.findViewById(R.id.weather_period_top_first_icon),
                            rootView?.findViewById(R.id.weather_period_top_first_temperature),
                            rootView?.findViewById(R.id.weather_period_top_first_temperature_chill),
                            rootView?.findViewById(R.id.weather_period_top_first_snow_line))
                    1 -> bindPeriodHeader(period,
                            forecast.iconBaseUrl,
                            rootView?.findViewById(R.id.weather_period_top_second_title),
                            rootView?.findViewById(R.id.weather_period_top_second_icon),
                            rootView?.findViewById(R.id.weather_period_top_second_temperature),
                            rootView?.findViewById(R.id.weather_period_top_second_temperature_chill),
                            rootView?.findViewById(R.id.weather_period_top_second_snow_line))
                    2 -> bindPeriodHeader(period,
                            forecast.iconBaseUrl,
                            rootView?.findViewById(R.id.weather_period_top_third_title),
                            rootView?.findViewById(R.id.weather_period_top_third_icon),
                            rootView?.findViewById(R.id.weather_period_top_third_temperature),
                            rootView?.findViewById(R.id.weather_period_top_third_temperature_chill),
                            rootView?.findViewById(R.id.weather_period_top_third_snow_line))
                }
                header++
            }

            val start = periodRow.findViewById<TextView>(R.id.weather_module_period_start)
            val end = periodRow.findViewById<TextView>(R.id.weather_module_period_end)
            val icon = periodRow.findViewById<ImageView>(R.id.weather_module_period_icon)
            val tv = periodRow.findViewById<TextView>(R.id.weather_module_period_temperature)
            val chill = periodRow.findViewById<TextView>(R.id.weather_module_period_wind)
            val sun = periodRow.findViewById<TextView>(R.id.weather_module_period_sun_hours)
            val rain = periodRow.findViewById<TextView>(R.id.weather_module_period_precipitation)

            start.text = dateFormatter.format(period.begin, timeZone).format(1)
            end.text = dateFormatter.format(period.end, timeZone).format(1)

            ForecastWeatherHelper
                    .loadIcon(requireContext(), icon, forecast.iconBaseUrl, currentForecast, ForecastWeatherHelper.IconSize.NORMAL, measurementSystem)

            // The trailing true argument matches the one in bindPeriodHeader, so rows and headers
            // format the high temperature the same way.
            ForecastWeatherHelper.setTemperatureText(tv, requireContext(), currentForecast.temperature.high, temperatureFormatter, true)

            chill.text = speedFormatter.format(currentForecast.wind.speed)

            // Each of the eight compass directions gets its matching arrow. A null direction gets
            // a blank spacer drawable instead.
            val directionIcon = when (currentForecast.wind.direction) {
                null -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_blank_spacer_75)
                Exposition.NORTH -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_up75)
                Exposition.NORTH_EAST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_up_right75)
                Exposition.EAST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_right75)
                Exposition.SOUTH_EAST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_down_right75)
                Exposition.SOUTH -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_down75)
                Exposition.SOUTH_WEST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_down_left75)
                Exposition.WEST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_left75)
                Exposition.NORTH_WEST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_up_left75)
            }

            // The wind warning icon appears only for EXTREME strength. Otherwise that drawable
            // slot stays empty.
            val warnImportance = if (currentForecast.wind.strength == Importance.EXTREME) {
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_wind75)
            } else {
                null
            }

            // Left-to-right puts the direction arrow on the left and the warning on the right.
            // Right-to-left swaps them.
            if (rightToLeft) {
                chill.setCompoundDrawablesWithIntrinsicBounds(warnImportance, null, directionIcon, null)
            } else {
                chill.setCompoundDrawablesWithIntrinsicBounds(directionIcon, null, warnImportance, null)
            }

            sun.text = timeFormatter.formatHours(currentForecast.main.hoursOfSun)

            val snow = currentForecast.precipitation.snow
            val periodRain = currentForecast.precipitation.rain

            // Show snow amounts when it snows, or when it is dry and below zero
            if (snow > 0.0 || (snow == 0.0 && periodRain == 0.0 && currentForecast.temperature.high < 0)) {
                // Both branches start with the precipitation probability. Only the appended amount
                // and the snowflake icon differ.
                val rainText = TextBuilder.from(requireContext(), R.string.low_to_high).append(percentFormatter.format(currentForecast.precipitation.probability))

                rain.text = rainText.append(altitudeFormatter.formatHeight(snow)).build()
                val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_snowflake_alt75)
                if (rightToLeft) {
                    // The snowflake goes on the right for right-to-left layouts, and on the left
                    // otherwise.
                    rain.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
                } else {
                    rain.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                }
            } else {
                // The rain branch sets no compound drawable on this text.
                val rainText = TextBuilder.from(requireContext(), R.string.low_to_high).append(percentFormatter.format(currentForecast.precipitation.probability))
                rain.text = rainText.append(altitudeFormatter.formatRain(periodRain)).build()
            }
            dayContainer?.addView(periodRow)
        }
        // No titled period leaves all three slots empty, so the whole header area is hidden.
        if (header == 0) {
            rootView?.findViewById<ConstraintLayout>(R.id.weather_period_top)?.visibility = View.GONE
        } else if (header <= 3) {
            // Hide chill and snow line of the header slots that were not filled
            for (h in header..2) {
                when (h) {
                    0 -> {
                        rootView?.findViewById<View>(R.id.weather_period_top_first_chill)?.visibility = View.GONE
                        rootView?.findViewById<View>(R.id.weather_period_top_first_snow_line)?.visibility = View.GONE
                    }
                    1 -> {
                        rootView?.findViewById<View>(R.id.weather_period_top_second_chill)?.visibility = View.GONE
                        rootView?.findViewById<View>(R.id.weather_period_top_second_snow_line)?.visibility = View.GONE
                    }
                    2 -> {
                        rootView?.findViewById<View>(R.id.weather_period_top_third_chill)?.visibility = View.GONE
                        rootView?.findViewById<View>(R.id.weather_period_top_third_snow_line)?.visibility = View.GONE
                    }
                }
            }
        }
        // Without snow only the snowfall hint is hidden. With snow but no rain only the rainfall
        // hint is hidden. When both occur, both hints stay.
        if (!hasSnow) {
            snowfallHintContainer?.visibility = View.GONE
        } else if (!hasRain) {
            rainfallHintContainer?.visibility = View.GONE
        }
    }

    /**
     * Every view parameter may be null because it comes from a lookup on rootView. Each assignment
     * skips a missing view.
     */
    private fun bindPeriodHeader(period: Period, iconBaseUrl: String, title: TextView?, icon: ImageView?, temperature: TextView?, chill: TextView?, snowLine: TextView?) {
        title?.text = period.title

        if (icon != null) {
            ForecastWeatherHelper.loadIcon(requireContext(), icon, iconBaseUrl, period.forecast, ForecastWeatherHelper.IconSize.LARGE, measurementSystem)

            // The icon's accessibility text reuses the same code-to-string mapping as the day's
            // current period label.
            icon.contentDescription = requireContext().getString(ForecastWeatherHelper.toStringResId(period.forecast.icon.code))
        }

        ForecastWeatherHelper.setTemperatureText(temperature, requireContext(), period.forecast.temperature.high, temperatureFormatter, true)

        // Shows the chill temperature when present. Otherwise it falls back to the period's high
        // temperature.
        val chillTemperature = period.forecast.temperature.chill
        if (chillTemperature != null) {
            chill?.text = ForecastWeatherHelper.formatTemperature(chillTemperature, temperatureFormatter)
        } else {
            chill?.text = ForecastWeatherHelper.formatTemperature(period.forecast.temperature.high, temperatureFormatter)
        }

        val snowLineAlt = period.forecast.precipitation.snowLine
        // A snow line of zero or below hides the view rather than showing an altitude.
        if (snowLineAlt > 0) {
            snowLine?.text = altitudeFormatter.format(snowLineAlt)
            // Built from the text set on the line above, so screen readers hear the snow line
            // label followed by the formatted altitude.
            snowLine?.contentDescription = requireContext().getString(R.string.weather_snowLine) + " " + snowLine?.text
        } else {
            snowLine?.visibility = View.GONE
        }
    }
}
