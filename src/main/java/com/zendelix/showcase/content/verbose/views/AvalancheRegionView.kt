/*
 * Shows one avalanche region's report as an expandable block with a header, forenoon and afternoon
 * danger slots, text rows and a source link, plus a five-day strip of danger levels built from the
 * report's history. The view is built in the constructor through initialize, which must run before
 * any bind because it caches the child views and the date formatter. setAvalancheReport calls
 * bindReport for the current report, then fills the strip. Clicks on the legend button, the source
 * link and the strip's days are forwarded to every registered AvalancheRegionListener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.zendelix.text.TextBuilder
import com.zendelix.format.DateFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Danger
import com.zendelix.sdk.objects.ooi.Daytime
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.content.gallery.ImageRequests
import com.zendelix.showcase.content.verbose.DangerLevelsFormatter
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.geo.primaryDanger
import com.zendelix.showcase.framework.views.ExpositionView
import com.zendelix.showcase.framework.views.StandardButton

import com.zendelix.showcase.R

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.math.max

/**
 * Builds its own layout on construction and keeps no external data besides the last report and the
 * listeners.
 */
class AvalancheRegionView(context: Context) : LinearLayout(context) {
    /**
     * Callbacks fired from click handlers set up in initialize, bindReport and setAvalancheReport;
     * each registered listener receives each event.
     */
    interface AvalancheRegionListener {
        fun onAddClicked()

        fun onSourceClicked(url: String)

        /**
         * The index is the report's position in the report's history list, or -1 when the clicked
         * day matched the current report itself.
         */
        fun onReportClicked(reportId: String, index: Int)
    }

    /**
     * Listeners are never removed, and the same listener added twice is notified twice.
     */
    private val listeners: MutableList<AvalancheRegionListener> = ArrayList()
    private var header: TextView? = null
    private var details: LinearLayout? = null
    private var firstDanger: ConstraintLayout? = null
    private var firstDangerIcon: ImageView? = null
    private var firstDangerExposition: ExpositionView? = null
    private var secondDanger: ConstraintLayout? = null
    private var secondDangerIcon: ImageView? = null
    private var secondDangerExposition: ExpositionView? = null
    /**
     * Tracks whether details are shown so that a header tap can toggle it; lockExpanded forces it
     * to true.
     */
    private var expanded = false
    private var highlights: TextView? = null
    private var avalancheDangerLabel: TextView? = null
    private var avalancheDanger: TextView? = null
    private var snowpackStructureLabel: TextView? = null
    private var snowpackStructure: TextView? = null
    private var weatherLabel: TextView? = null
    private var weather: TextView? = null
    private var trendLabel: TextView? = null
    private var trend: TextView? = null
    private var sourceText: TextView? = null
    private var updatedAt: TextView? = null
    private var sourceLink: TextView? = null
    private var legendButton: StandardButton? = null
    private var overallDangerLevelText: TextView? = null
    private var dangerLevelContainer: LinearLayout? = null
    /**
     * Kept so the strip's click handlers can pass the report id when they are built.
     */
    private var avalancheReport: AvalancheReport? = null
    /**
     * Set in initialize; any bind or format call before that throws because the property is
     * lateinit.
     */
    private lateinit var dateFormatter: DateFormatter

    init {
        initialize(context)
    }

    /**
     * Inflates the layout into this view, caches each child looked up by id, and wires the legend
     * and header clicks; views absent from the layout stay null and are skipped by the safe calls
     * below.
     */
    fun initialize(context: Context, attrs: AttributeSet? = null) {
        inflate(context, R.layout.view_avalanche_region, this)
        header = findViewById(R.id.avalanche_region_header)
        details = findViewById(R.id.avalanche_region_details)
        firstDanger = findViewById(R.id.avalanche_region_first_danger)
        firstDangerIcon = findViewById(R.id.avalanche_region_first_danger_icon)
        firstDangerExposition = findViewById(R.id.avalanche_region_first_danger_exposition)
        secondDanger = findViewById(R.id.avalanche_region_second_danger)
        secondDangerIcon = findViewById(R.id.avalanche_region_second_danger_icon)
        secondDangerExposition = findViewById(R.id.avalanche_region_second_danger_exposition)
        sourceText = findViewById(R.id.avalanche_region_source)
        updatedAt = findViewById(R.id.avalanche_region_updated_at)
        legendButton = findViewById(R.id.avalanche_region_legend_btn)
        highlights =
            findViewById(R.id.avalanche_region_text_avalanche_highlights)
        avalancheDangerLabel =
            findViewById(R.id.avalanche_region_text_avalanche_danger_label)
        avalancheDanger = findViewById(R.id.avalanche_region_text_avalanche_danger)
        snowpackStructureLabel =
            findViewById(R.id.avalanche_region_text_snowpack_structure_label)
        snowpackStructure =
            findViewById(R.id.avalanche_region_text_snowpack_structure)
        weatherLabel = findViewById(R.id.avalanche_region_text_weather_label)
        weather = findViewById(R.id.avalanche_region_text_weather)
        trendLabel = findViewById(R.id.avalanche_region_text_trend_label)
        trend = findViewById(R.id.avalanche_region_text_trend)
        sourceLink = findViewById(R.id.avalanche_region_source_link)
        overallDangerLevelText =
            findViewById(R.id.avalanche_region_overall_danger_level_text)
        dangerLevelContainer =
            findViewById(R.id.avalanche_region_danger_level_container)
        // The legend button reports onAddClicked to every listener.
        legendButton?.setOnClickListener(OnClickListener {
            for (listener in listeners) {
                listener.onAddClicked()
            }
        })
        header?.setOnClickListener(OnClickListener {
            setExpanded(!expanded)
        })
        this.dateFormatter = OoiFormatter.create(context)
            .dateFormatter
    }

    /**
     * Detail visibility and the header arrow are always set together, up arrow for shown and down
     * arrow for hidden.
     */
    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        if (expanded) {
            details?.visibility = View.VISIBLE
            header?.setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                context.getDrawable(R.drawable.ic_arrowhead_up_16dp), null
            )
        } else {
            details?.visibility = View.GONE
            header?.setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                context.getDrawable(R.drawable.ic_arrowhead_down_16dp), null
            )
        }
    }

    /**
     * Removes the header tap listener before hiding the header, so the details can no longer be
     * collapsed.
     */
    fun lockExpanded() {
        header?.setOnClickListener(null)
        header?.visibility = View.GONE
        expanded = true
        details?.visibility = View.VISIBLE
        header?.setCompoundDrawablesWithIntrinsicBounds(
            null, null,
            context.getDrawable(R.drawable.ic_arrowhead_up_16dp), null
        )
    }

    /**
     * Fills the header, source, update time, danger slots and text rows from one report; every
     * slot is set to visible or gone on each call, so rebinding a reused view does not leave the
     * previous report's state.
     */
    fun bindReport(report: Report, title: String, source: Source) {
        header?.text = title
        sourceText?.text = TextBuilder.from(
            context,
            R.string.source_with_placeholder
        ).append(source.name).build()
        // The creation time is formatted with the formatter's own flag and then placed into the
        // last-modified text.
        val updatedAtText: String = dateFormatter.format(report.valid.createdAt).format(17)
        updatedAt?.text = TextBuilder.from(
            context,
            R.string.last_modified_with_placeholder
        ).append(updatedAtText).build()
        // Only the first danger whose daytime is identical to FORENOON is used; any later FORENOON
        // entries are ignored.
        val firstDanger: Danger? = report.dangers.firstOrNull { danger -> danger.daytime === Daytime.FORENOON }
        if (firstDanger != null) {
            firstDanger.let {
                this.firstDanger?.visibility = View.VISIBLE
                firstDangerIcon?.let { icon ->
                    icon.contentDescription =
                        DangerLevelsFormatter.format(context, it.dangerLevels)
                    // The icon is chosen from the bottom and top danger levels and the altitude,
                    // and loaded with an image request tied to this view.
                    ImageRequests.loadAvalancheIcon(
                        context, OAGlide.with(this), it.dangerLevels.bottom,
                        it.dangerLevels.top, it.dangerLevels.altitude
                    ).into(icon)
                }
            }
        } else {
            this.firstDanger?.visibility = View.GONE
        }
        // Expositions are cleared before new ones are set so that none from an earlier bind stay
        // marked.
        firstDanger?.exposition?.let {
            firstDangerExposition?.hideAll()
            firstDangerExposition?.setExpositions(it, true)
        }
        // The afternoon danger fills the second slot in the same way as the forenoon one fills the
        // first.
        val secondDanger: Danger? = report.dangers.firstOrNull { danger -> danger.daytime === Daytime.AFTERNOON }
        if (secondDanger != null) {
            secondDanger.let {
                this.secondDanger?.visibility = View.VISIBLE
                secondDangerIcon?.let { icon ->
                    icon.contentDescription =
                        DangerLevelsFormatter.format(context, it.dangerLevels)
                    ImageRequests.loadAvalancheIcon(
                        context,
                        OAGlide.with(this),
                        it.dangerLevels.bottom,
                        it.dangerLevels.top,
                        it.dangerLevels.altitude
                    ).into(
                        icon
                    )
                }
            }
        } else {
            this.secondDanger?.visibility = View.GONE
        }
        secondDanger?.exposition?.let {
            secondDangerExposition?.hideAll()
            secondDangerExposition?.setExpositions(it, true)
        }
        // When neither half-day danger exists, an all-day danger takes the first slot instead, and
        // its title is replaced with the full-time string.
        if (firstDanger == null && secondDanger == null) {
            val danger: Danger? = report.dangers.firstOrNull { danger -> danger.daytime === Daytime.ALLDAY }
            if (danger != null) {
                this.firstDanger?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.avalanche_region_first_danger_title)?.setText(
                    context.getString(
                        R.string.fullTime
                    )
                )
                firstDangerIcon?.let { icon ->
                    icon.contentDescription =
                        DangerLevelsFormatter.format(context, danger.dangerLevels)
                    ImageRequests.loadAvalancheIcon(
                        context, OAGlide.with(this), danger.dangerLevels.bottom,
                        danger.dangerLevels.top, danger.dangerLevels.altitude
                    ).into(icon)
                }
            } else {
                this.firstDanger?.visibility = View.GONE
            }
            danger?.exposition?.let {
                firstDangerExposition?.hideAll()
                firstDangerExposition?.setExpositions(it, true)
            }
        }
        // Each text row is shown only when its text is non-empty; highlights passes a null label
        // because that row has none.
        if (report.texts != null) {
            bindTextRow(report.texts.highlights, null, highlights)
            bindTextRow(report.texts.avalancheDanger, avalancheDangerLabel, avalancheDanger)
            bindTextRow(report.texts.snowpackStructure, snowpackStructureLabel, snowpackStructure)
            bindTextRow(report.texts.weatherDescription, weatherLabel, weather)
            bindTextRow(report.texts.trend, trendLabel, trend)
        } else {
            bindTextRow(null, null, highlights)
            bindTextRow(null, avalancheDangerLabel, avalancheDanger)
            bindTextRow(null, snowpackStructureLabel, snowpackStructure)
            bindTextRow(null, weatherLabel, weather)
            bindTextRow(null, trendLabel, trend)
        }
        // The link shows only when the source has both a non-blank name and a non-blank URL; e.g.
        // a name with an empty URL hides it.
        if (source.name.isNullOrBlank() || source.url.isNullOrBlank()) {
            sourceLink?.visibility = View.GONE
        } else {
            sourceLink?.visibility = View.VISIBLE
            sourceLink?.text = source.name
            sourceLink?.let {
                // Setting the listener on each bind replaces the one from the previous report, so
                // clicks always send the current source URL.
                it.setOnClickListener {
                    for (listener in listeners) {
                        listener.onSourceClicked(source.url)
                    }
                }
            }
        }
    }

    /**
     * Binds the current report, then builds the day strip only when there is at least one history
     * entry.
     */
    fun setAvalancheReport(avalancheReport: AvalancheReport) {
        this.avalancheReport = avalancheReport

        bindReport(
            avalancheReport.report,
            avalancheReport.title,
            avalancheReport.meta.source
        )
        val firstHistoryElement = avalancheReport.history.firstOrNull()
        // With no history, returns after binding, leaving the overall danger views in whatever
        // visibility they already had.
        if (firstHistoryElement == null) {
            return
        }
        findViewById<View>(R.id.avalanche_region_overall_danger_level_divider)?.visibility = VISIBLE
        findViewById<View>(R.id.avalanche_region_overall_danger_level)?.visibility = VISIBLE
        overallDangerLevelText?.visibility = VISIBLE
        dangerLevelContainer?.visibility = VISIBLE
        // The container is emptied first so that rebinding does not append a second set of five
        // days.
        dangerLevelContainer?.removeAllViews()

        // 4 days history (without today)
        val reports = arrayListOf(avalancheReport.report)
        // The current report sits at index 0 and history entries follow from index 1, which is why
        // click indexes subtract one.
        reports.addAll(avalancheReport.history)
        var lastMillis: Long = Date().time
        // The strip starts four days before now; e.g. if now is day D, the five days run D-4, D-3,
        // D-2, D-1 and D.
        val startMillis = lastMillis - TimeUnit.DAYS.toMillis(4L)
        var currentMillis = startMillis

        // Runs five times, one view per day, with currentMillis advancing one day after each of
        // the first four.
        for (i in 0..4) {
            val dangerLevelView = AvalancheDangerLevelView(context)
            // A report matches the day when its creation time and currentMillis give the same
            // string under the same format flag; the first match in list order wins.
            reports.firstOrNull {
                dateFormatter.format(it.valid.createdAt)
                    .format(16) == dateFormatter.format(
                    currentMillis
                )
                    .format(16)
            }?.let { foundReport ->
                val dangerLevelMax = foundReport.primaryDanger?.let {
                    // The day shows the higher of the primary danger's bottom and top levels, e.g.
                    // bottom 2 and top 3 give 3; with no primary danger the level is -1.
                    max(it.dangerLevels.bottom, it.dangerLevels.top)
                } ?: -1
                dangerLevelView.setDangerLevel(
                    false,
                    dangerLevelMax,
                    formatDate(foundReport.valid.createdAt)
                )
                this.avalancheReport?.id?.let { id ->
                    dangerLevelView.setOnClickListener {
                        for (listener in listeners) {
                            // indexOf returns the first equal element, so a history report at
                            // reports index 3 sends 2, and the current report sends -1.
                            listener.onReportClicked(id, reports.indexOf(foundReport) - 1)
                        }
                    }
                }
            } ?: run {
                // A day with no matching report shows level 0 under a date made from
                // currentMillis.
                dangerLevelView.setDangerLevel(
                    false,
                    0,
                    formatMillis(currentMillis)
                )
            }

            // The fifth view is the current day, so it gets the today title and no further step is
            // needed.
            if (i == 4) {
                dangerLevelView.setTitle(context.resources.getString(R.string.today))
            } else {
                currentMillis += TimeUnit.DAYS.toMillis(1)
            }

            dangerLevelContainer?.addView(dangerLevelView)
        }

        // The summary text wraps a from-to string built from the strip's start time and the
        // current time, each with its own format flag.
        overallDangerLevelText?.text = TextBuilder.from(context, R.string.review_from_to)
            .append(
                TextBuilder.from(context, R.string.payment_date_from_to)
                    .append(
                        dateFormatter.format(startMillis)
                            .format(16)
                    )
                    .append(
                        dateFormatter.format(lastMillis)
                            .format(20)
                    )
                    .build()
            )
            .build()
    }

    /**
     * Both helpers use the same format flag, so matched and unmatched days are labelled the same
     * way.
     */
    private fun formatDate(utcDate: String): String {
        return dateFormatter.format(utcDate).format(32770)
    }

    private fun formatMillis(millis: Long): String {
        return dateFormatter.format(millis).format(32770)
    }

    /**
     * Null and empty text are treated alike: both hide the label and the value together.
     */
    private fun bindTextRow(text: String?, label: TextView?, value: TextView?) {
        if (!text.isNullOrEmpty()) {
            label?.visibility = VISIBLE
            value?.visibility = VISIBLE
            TextViewUtils.setText(value, text, false)
        } else {
            label?.visibility = GONE
            value?.visibility = GONE
        }
    }

    /**
     * Listeners are kept in insertion order and notified in that order.
     */
    fun addListener(newListener: AvalancheRegionListener) {
        listeners.add(newListener)
    }
}
