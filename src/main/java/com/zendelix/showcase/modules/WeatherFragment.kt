/*
 * Shows a multi-day weather forecast for one item whose ID and type arrive as fragment arguments.
 * The top part holds the current conditions, followed by temperature, precipitation and sunshine
 * graphs and one inflated row per day. onCreate reads the arguments and builds the formatters and
 * view model. onCreateView looks up the views and wires pull-to-refresh and the reload button.
 * onActivityCreated starts observing the forecast, and each emission either shows the error state
 * or rebuilds the whole screen in showForecast. setLoadingState keeps the loading view and the
 * refresh layout in step, and tapping a day row pushes a detail module for that day's index.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.text.LocaleProvider
import com.zendelix.text.TextBuilder
import com.zendelix.format.AltitudeFormatter
import com.zendelix.format.DateFormatter
import com.zendelix.format.DurationFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.format.PercentFormatter
import com.zendelix.format.TemperatureFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.util.IconStyle
import com.zendelix.framework.util.TextFormatUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.viewmodel.WeatherDayViewModel
import com.zendelix.showcase.content.verbose.ForecastWeatherHelper
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.R as AppR

class WeatherFragment : ModuleFragment() {

    companion object {
        /**
         * Packs the title resource, ID and type under the same keys that onCreate reads back, so a
         * key changed here must also change there; a null type later falls back to OTHER.
         */
        fun newInstance(ooiId: String, type: OoiType?): WeatherFragment = WeatherFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.weather_10dayPreview)
                putString("ooi_id", ooiId)
                putSerializable("ooi_type", type)
            }
        }
    }

    /**
     * Kept after onCreateView so that showForecast can look up the start-point label on every
     * forecast emission.
     */
    private var rootView: View? = null

    private lateinit var viewModel: WeatherDayViewModel

    private var ooiId: String? = null
    /**
     * Only TOUR makes showForecast display the start-point altitude; any other value hides that
     * label.
     */
    private var ooiType: OoiType = OoiType.OTHER

    private var iconStyle: IconStyle = IconStyle.DEFAULT

    /**
     * Read from a bool resource in onCreate; it decides which side of the precipitation text gets
     * the snowflake drawable.
     */
    private var rightToLeft: Boolean = false

    /**
     * Assigned in onCreate from one OoiFormatter and used only by showForecast, which runs after
     * onCreate, so they are set before first use.
     */
    private lateinit var altitudeFormatter: AltitudeFormatter
    private lateinit var temperatureFormatter: TemperatureFormatter
    private lateinit var dateFormatter: DateFormatter
    private lateinit var timeFormatter: DurationFormatter
    private lateinit var percentFormatter: PercentFormatter

    /**
     * Filled by findViewById in onCreateView; an ID missing from the layout leaves the field null,
     * and every use goes through ?. so that view is skipped.
     */
    private var currentContainer: ConstraintLayout? = null
    private var currentPattern: CoordinatorLayout? = null
    private var currentIcon: ImageView? = null
    private var currentTemperature: TextView? = null

    private var dayContainer: LinearLayout? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingState: LoadingStateView? = null

    private var temperatureGraph: TemperatureWeatherGraph? = null
    private var precipitationGraph: PrecipitationWeatherGraph? = null
    private var sunshineGraph: SunshineWeatherGraph? = null

    private var snowfallHint: LinearLayout? = null
    private var rainfallHint: LinearLayout? = null
    private var snowfallUnit: TextView? = null
    private var rainfallUnit: TextView? = null
    private var precipitationHint: AppCompatTextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        rightToLeft = resources.getBoolean(R.bool.is_right_to_left)

        ooiId = arguments?.getString("ooi_id")
        // The as? cast yields null for a missing or non-OoiType value, which then falls back to
        // OTHER.
        ooiType = arguments?.getSerializable("ooi_type") as? OoiType ?: OoiType.OTHER
        // Scoping the provider to this fragment gives it one WeatherDayViewModel across
        // configuration changes.
        viewModel = ViewModelProvider(this).get(WeatherDayViewModel::class.java)

        iconStyle = IconStyle.fromResources(resources)

        val ooiFormatter = OoiFormatter.create(requireContext())

        altitudeFormatter = ooiFormatter.altitudeFormatter
        temperatureFormatter = ooiFormatter.temperatureFormatter
        dateFormatter = ooiFormatter.dateFormatter
        timeFormatter = ooiFormatter.durationFormatter
        percentFormatter = ooiFormatter.percentFormatter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(AppR.layout.fragment_weather_module, inflater, container)

        rootView = binder.root

        setupToolbar(rootView?.findViewById<Toolbar>(AppR.id.toolbar))

        rootView?.run {
            currentContainer = findViewById(AppR.id.weather_module_current_container)
            currentPattern = findViewById(AppR.id.weather_module_current_pattern)
            currentIcon = findViewById(AppR.id.weather_module_current_icon)
            currentTemperature = findViewById(AppR.id.weather_module_current_temperature)

            dayContainer = findViewById(AppR.id.weather_module_day_container)

            swipeRefreshLayout = findViewById(AppR.id.swipe_refresh_layout)
            loadingState = findViewById(AppR.id.loading_state)

            temperatureGraph = findViewById(AppR.id.temperature_weather_graph)
            precipitationGraph = findViewById(AppR.id.precipitation_weather_graph)

            snowfallHint = findViewById(AppR.id.weather_precipitation_snowfall_hint)
            rainfallHint = findViewById(AppR.id.weather_precipitation_rainfall_hint)
            snowfallUnit = findViewById(AppR.id.weather_precipitation_snowfall_unit)
            rainfallUnit = findViewById(AppR.id.weather_precipitation_rainfall_unit)
            precipitationHint = findViewById(AppR.id.weather_precipitation_hint)

            sunshineGraph = findViewById(AppR.id.sunshine_weather_graph)
        }

        swipeRefreshLayout?.run {
            // A refresh fires only after a 180 dp pull, converted to pixels for the current screen
            // density.
            setDistanceToTriggerSync(DisplayUtils.dpToPx(requireContext(), 180F))
        }

        swipeRefreshLayout?.setOnRefreshListener {
            refreshData()
        }
        loadingState?.setOnReloadClickListener {
            onReloadClicked(it)
        }

        onViewAttached(binder.root)

        return binder.root
    }

    /**
     * The spinner started here is stopped by setLoadingState, which runs when the observed
     * forecast emits again.
     */
    private fun refreshData() {
        swipeRefreshLayout?.isRefreshing = true

        viewModel.refresh()
    }

    /**
     * Switching to BUSY first hides the refresh layout, so only the loading view shows while the
     * view model retries.
     */
    private fun onReloadClicked(view: View) {
        setLoadingState(LoadingStateView.State.BUSY)

        viewModel.retry()
    }

    /**
     * The refresh layout is visible only in the two IDLE states and hidden in the busy and error
     * states, so the loading view shows alone there. Other states leave visibility unchanged, and
     * the refresh spinner is stopped in every case.
     */
    private fun setLoadingState(state: LoadingStateView.State) {
        loadingState?.setState(state)

        when (state) {
            LoadingStateView.State.IDLE,
            LoadingStateView.State.IDLE_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.VISIBLE
            }
            LoadingStateView.State.BUSY,
            LoadingStateView.State.BUSY_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
            LoadingStateView.State.ERRONEOUS,
            LoadingStateView.State.ERRONEOUS_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
            else -> {}
        }

        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Observing with viewLifecycleOwner ties the observer to the fragment's view, not the
     * fragment. If no ID was passed, nothing loads and the screen keeps its inflated state.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        ooiId?.run {
            setLoadingState(LoadingStateView.State.BUSY)

            viewModel.loadForecast(this).observe(viewLifecycleOwner, Observer {
                onForecastObserved(it)
            })
        }
    }

    /**
     * A null forecast counts as a failed load and switches to the error state; any non-null one is
     * shown in full.
     */
    private fun onForecastObserved(forecast: WeatherForecast?) {
        if (forecast != null) {
            setLoadingState(LoadingStateView.State.IDLE)

            showForecast(forecast)
        } else {
            setLoadingState(LoadingStateView.State.ERRONEOUS)
        }
    }

    /**
     * Runs on every emission, including after a refresh, so it overwrites every field and rebuilds
     * the day rows from scratch.
     */
    private fun showForecast(forecast: WeatherForecast) {
        ForecastWeatherHelper.loadIcon(
            requireContext(),
            currentIcon,
            forecast.iconBaseUrl,
            forecast.current,
            ForecastWeatherHelper.IconSize.LARGE,
            iconStyle
        )

        currentTemperature?.text = temperatureFormatter.format(forecast.current.temperature.high)

        temperatureGraph?.setData(forecast)
        precipitationGraph?.setData(forecast)
        sunshineGraph?.setData(forecast)

        precipitationHint?.text = TextFormatUtils.format(getString(R.string.weather_precipitation_probability))
        snowfallUnit?.text = altitudeFormatter.snowLabel()
        rainfallUnit?.text = altitudeFormatter.rainLabel()

        // The background changes only when parsing gives a colour; otherwise the container keeps
        // its current one.
        val currentColor = ColorUtils.parseColor(forecast.current?.icon?.backgroundColor)
        if (currentColor != null) {
            currentContainer?.setBackgroundColor(currentColor)
        }

        ForecastWeatherHelper.loadPatternIcon(
            requireContext(),
            currentPattern,
            forecast.iconBaseUrl,
            forecast.current,
            iconStyle
        )

        val startPoint = rootView?.findViewById<TextView>(AppR.id.weather_module_tour_start_point)

        // NaN marks an unknown altitude. For example, a TOUR with altitude 1200.0 gets the
        // start-point text followed by the formatted altitude, while the same altitude on a
        // non-tour item hides the label.
        if (!forecast.getPoint().getAltitude().isNaN() && ooiType == OoiType.TOUR) {
            val startAltitude = altitudeFormatter.format(forecast.getPoint().getAltitude())

            startPoint?.text = TextBuilder.from(requireContext(), R.string.weather_tourStartpoint)
                .append(startAltitude)
                .build()
        } else {
            startPoint?.visibility = View.GONE
        }

        // Removing the old rows first keeps a refresh from stacking a second set of days under the
        // first.
        dayContainer?.removeAllViews()

        // These flags collect over all days: one day with a positive snow or rain amount sets the
        // matching flag for the whole forecast.
        var containsSnow = false
        var containsRain = false

        forecast.days.forEachIndexed { index, day ->
            if (day.forecast.precipitation.snow > 0) {
                containsSnow = true
            }

            if (day.forecast.precipitation.rain > 0) {
                containsRain = true
            }

            // show the date instead of a title that only repeats the weekday
            var dayTitle = day.title
            if (day.title == day.weekday) {
                dayTitle = dateFormatter.format(day.date).format(163858)
            }

            val row = layoutInflater.inflate(AppR.layout.view_weather_day_row, null)

            val dayText = row.findViewById<TextView>(AppR.id.weather_module_day_text)
            val icon = row.findViewById<ImageView>(AppR.id.weather_module_day_icon)
            val temperature = row.findViewById<TextView>(AppR.id.weather_module_day_temperature)
            val precipitation = row.findViewById<TextView>(AppR.id.weather_module_day_precipitation)
            val sunHours = row.findViewById<TextView>(AppR.id.weather_module_day_sun_hours)

            dayText.text = dayTitle

            ForecastWeatherHelper.loadIcon(
                requireContext(),
                icon,
                forecast.iconBaseUrl,
                day.forecast,
                ForecastWeatherHelper.IconSize.NORMAL,
                iconStyle
            )

            ForecastWeatherHelper.showTemperatureRange(
                requireContext(),
                temperature,
                day.forecast.temperature,
                temperatureFormatter,
                true
            )

            // A snowflake appears when snow is forecast, or when there is no snow, zero
            // precipitation probability and a high below zero. For example, snow 0, probability 0,
            // high -3 gives the icon, while the same day with a high of 2 gives none.
            val isSnowy = day.forecast.precipitation.snow > 0
            val isFreezing = (!isSnowy && day.forecast.precipitation.probability == 0
                    && day.forecast.temperature.high < 0)

            if (isSnowy || isFreezing) {
                val drawable = ContextCompat.getDrawable(requireContext(), AppR.drawable.ic_snowflake_alt75)

                // In right-to-left layouts the drawable goes on the right, so it still comes
                // before the text in reading order.
                if (rightToLeft) {
                    precipitation.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
                } else {
                    precipitation.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                }
            }

            // The percentage is shown on every row, whether or not a snowflake was set.
            precipitation.text = percentFormatter
                .format(day.forecast.precipitation.probability)
            sunHours.text = timeFormatter
                .formatHours(day.forecast.main.hoursOfSun)

            // Each row's lambda captures its own index, which becomes the position handed to the
            // day detail module.
            row.setOnClickListener { onDayClicked(index, it) }

            // Weekend rows get a gray background; other rows keep the background from the row
            // layout.
            if (day.isWeekend) {
                row.setBackgroundColor(ContextCompat.getColor(requireContext(), AppR.color.oa_gray_background))
            }

            dayContainer?.addView(row)
        }

        // At most one hint is hidden per call. With no snow anywhere, the snowfall hint goes and
        // the rain check is skipped; the rainfall hint is hidden only when some day had snow but
        // none had rain.
        if (!containsSnow) {
            snowfallHint?.visibility = View.GONE
        } else if (!containsRain) {
            rainfallHint?.visibility = View.GONE
        }
    }

    /**
     * Pushes the detail module with the ID, the type and the tapped row index; without an ID, the
     * tap does nothing.
     */
    private fun onDayClicked(position: Int, view: View) {
        ooiId?.run {
            navigationHost.pushFragment(WeatherDayModule.newInstance(this, null, ooiType, position), null)
        }
    }
}
