/*
 * Builds the current-info detail page for a ski resort by appending views to the fragment's
 * container in a fixed order: the snow-report time header, business hours, the top and base snow
 * sections, lifts, and ski runs. Each section appears only if its data passes a presence check,
 * and the snow, lift and run sections start with a separator. The three private helpers each wrap
 * one row in a full-width view before adding it, and handle stores the distance formatter in
 * measureContext before any slope row reads it. The companion object creates the fragment with its
 * module title argument and tells callers whether a resort object has any field this page can
 * show.
 */
package com.zendelix.showcase.content.verbose.details

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.format.OoiFormatter
import com.zendelix.format.DistanceFormatter
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.showcase.framework.DetailViews
import com.zendelix.showcase.framework.style.TextStyles
import com.zendelix.showcase.framework.views.SlopeRowView
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.R
import kotlin.jvm.JvmStatic

class SkiResortInfoFragment : OoiDetailFragment() {

    /**
     * Distance formatter shared with addSlopeRow, which has no other way to reach the formatters
     * made in handle. It stays null until handle assigns it, and a slope row built before then
     * gets no slope data.
     */
    private var measureContext: DistanceFormatter? = null

    /**
     * Sections are added in call order, so moving a block here moves that section on screen. Every
     * number check uses a strict greater-than-zero test, so zero and negative counts or lengths
     * hide a row just as a missing object would.
     */
    override fun handle(skiResort: SkiResort) {
        // All three formatters come from one OoiFormatter built from the module view's context, so
        // distances, heights and dates are formatted through the same source.
        val formatters = OoiFormatter.create(getModuleView().context)
        measureContext = formatters.distanceFormatter
        val altitudeFormatter = formatters.altitudeFormatter
        val dateFormatter = formatters.dateFormatter

        // Section headers use these two dimensions as padding: the horizontal margin on both
        // sides, the vertical margin on top, and none on the bottom.
        val margin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val topMargin = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)

        // Shown only when a transmission time exists. The formatted time is appended to the
        // snow_report_from string. The same flag value is passed to format here and for the
        // last-snowfall date, so both dates render alike.
        skiResort.transmissionTime?.let { transmissionTime ->
            val transmissionTimeText = dateFormatter.format(transmissionTime).format(131092)
            val textView = TextView(context).apply {
                TextStyles.applyHeaderStyle(this)
                setPadding(margin, topMargin, margin, 0)

                text = TextBuilder.from(requireContext(), R.string.snow_report_from)
                    .append(transmissionTimeText)
                    .build()
            }
            addToContainer(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        // The content layout is cast to ViewGroup each time it is passed to DetailViews, and the
        // cast throws if the layout is not a ViewGroup.
        skiResort.texts?.businessHours?.let { businessHours ->
            DetailViews.addTextSection(requireContext(), getContentLayout() as ViewGroup, R.string.businessHours, businessHours, false)
        }

        // A null snowInfo skips both the top and the base sections. Each section then makes its
        // own decision from its own fields.
        if (skiResort.snowInfo != null) {
            // The top section is shown if any one of its three values is present. For example,
            // totals of 0 and 0 with a quality of "powder" still show the section, and the
            // snow-height row then shows formatHeight(0).
            if (skiResort.snowInfo.snowfallTotalTop > 0 || skiResort.snowInfo.snowfallTop > 0 || skiResort.snowInfo.snowQualityTop.isNotEmpty()) {
                DetailViews.addSeparator(requireContext(), getContentLayout() as ViewGroup)

                val topTextView = TextView(context).apply {
                    TextStyles.applyHeaderStyle(this)
                    text = resources.getString(R.string.top)
                    setPadding(margin, topMargin, margin, 0)
                }

                addToContainer(topTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

                val snowHeight = resources.getString(R.string.snowHeight)
                // The snow-height row is always added once the section is shown, even when its
                // total is zero.
                val snowHeightValue = altitudeFormatter.formatHeight(skiResort.snowInfo.snowfallTotalTop)
                addValueRow(snowHeight, snowHeightValue)

                // The fresh-snow row is always present, so the row count stays fixed. A
                // snowfallTop of 15 shows formatHeight(15), and 0 shows the text_dash string.
                if (skiResort.snowInfo.snowfallTop > 0) {
                    val freshSnowTop = resources.getString(R.string.freshSnow)
                    val freshSnowTopValue = altitudeFormatter.formatHeight(skiResort.snowInfo.snowfallTop)
                    addValueRow(freshSnowTop, freshSnowTopValue)
                } else {
                    val freshSnowTop = resources.getString(R.string.freshSnow)
                    val freshSnowTopValue = resources.getString(R.string.text_dash)
                    addValueRow(freshSnowTop, freshSnowTopValue)
                }

                // This runs for any non-null quality, including an empty string, so a section
                // opened by its totals can still show a quality row with a blank value.
                skiResort.snowInfo?.snowQualityTop?.let { snowQualityTop ->
                    addValueRow(resources.getString(R.string.snowQuality), snowQualityTop)
                }

                // Only the top section has a last-snowfall row. The base section below has no
                // matching row.
                skiResort.snowInfo?.lastSnowfall?.let { lastSnowfall ->
                    val lastSnowfallString =
                        dateFormatter.format(lastSnowfall).format(131092)

                    val lastSnowfallText = resources.getString(R.string.lastSnowfall)
                    addValueRow(lastSnowfallText, lastSnowfallString)
                }
            }

            // The base section copies the top section's check and rows but uses the base fields.
            if (skiResort.snowInfo.snowfallTotalBase > 0 || skiResort.snowInfo.snowfallBase > 0 || skiResort.snowInfo.snowQualityBase.isNotEmpty()) {
                DetailViews.addSeparator(requireContext(), getContentLayout() as ViewGroup)

                val bottomTextView = TextView(context).apply {
                    TextStyles.applyHeaderStyle(this)
                    text = resources.getString(R.string.bottom)
                    setPadding(margin, topMargin, margin, 0)
                }

                addToContainer(bottomTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

                val snowHeight = resources.getString(R.string.snowHeight)
                val snowHeightValue = altitudeFormatter.formatHeight(skiResort.snowInfo.snowfallTotalBase)
                addValueRow(snowHeight, snowHeightValue)

                if (skiResort.snowInfo.snowfallBase > 0) {
                    val freshSnowBottom = resources.getString(R.string.freshSnow)
                    val freshSnowBottomValue = altitudeFormatter.formatHeight(skiResort.snowInfo.snowfallBase)
                    addValueRow(freshSnowBottom, freshSnowBottomValue)
                } else {
                    val freshSnowBottom = resources.getString(R.string.freshSnow)
                    val freshSnowBottomValue = resources.getString(R.string.text_dash)
                    addValueRow(freshSnowBottom, freshSnowBottomValue)
                }

                skiResort.snowInfo?.snowQualityBase?.let { snowQualityBase ->
                    addValueRow(resources.getString(R.string.snowQuality), snowQualityBase)
                }
            }
        }

        // The lift header appears only if at least one of the six lift types has a positive total.
        // Each type's row then has its own test, so a type with total 0 is left out, while a type
        // with 0 open out of a positive total is still listed.
        if (skiResort.liftsInfo != null && (skiResort.liftsInfo.gondolaTotal > 0 || skiResort.liftsInfo.cabinTotal > 0 || skiResort.liftsInfo.chairTotal > 0 || skiResort.liftsInfo.dragTotal > 0 || skiResort.liftsInfo.conveyorBeltTotal > 0 || skiResort.liftsInfo.railwayTotal > 0)) {
            DetailViews.addSeparator(requireContext(), getContentLayout() as ViewGroup)

            val liftTextView = TextView(context).apply {
                TextStyles.applyHeaderStyle(this)
                text = resources.getString(R.string.lifts)
                setPadding(margin, topMargin, margin, 0)
            }

            addToContainer(liftTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            if (skiResort.liftsInfo.gondolaTotal > 0) {
                // The open count and then the total are appended in that order to the
                // rate_first_second template, and the result fills snippet_open_percent. For
                // gondolaOpen 3 and gondolaTotal 5, the inner builder receives "3" and then "5".
                val value =
                    TextBuilder.from(requireContext(), R.string.snippet_open_percent)
                        .append(TextBuilder.from(requireContext(), R.string.rate_first_second)
                            .append(skiResort.liftsInfo.gondolaOpen.toString())
                            .append(skiResort.liftsInfo.gondolaTotal.toString())
                            .build())
                        .build()

                // Same nesting and argument order as the visible value, but the inner template is
                // accessibility_x_outof_y, so screen readers get a different wording of the same
                // counts.
                val contentDescription =
                    TextBuilder.from(requireContext(), R.string.snippet_open_percent)
                        .append(TextBuilder.from(requireContext(), R.string.accessibility_x_outof_y)
                            .append(skiResort.liftsInfo.gondolaOpen.toString())
                            .append(skiResort.liftsInfo.gondolaTotal.toString())
                            .build())
                        .build()

                // The label, value and icon are shown, and the separate content description is
                // passed with them through addLiftRow.
                addLiftRow(resources.getString(R.string.lifts_gondola), value, R.drawable.ic_gondola, contentDescription)
            }

            // The cabin, chair, drag, conveyor-belt and railway blocks repeat the gondola pattern.
            // Only the open and total fields, the label string and the icon change, and their
            // order here sets the order of the rows.
            if (skiResort.liftsInfo.cabinTotal > 0) {
                val value =
                    TextBuilder.from(requireContext(), R.string.snippet_open_percent)
                        .append(TextBuilder.from(requireContext(), R.string.rate_first_second)
                            .append(skiResort.liftsInfo.cabinOpen.toString())
                            .append(skiResort.liftsInfo.cabinTotal.toString())
                            .build())
                        .build()

                val contentDescription =
                    TextBuilder.from(requireContext(), R.string.snippet_open_percent)
                        .append(TextBuilder.from(requireContext(), R.string.accessibility_x_outof_y)
                            .append(skiResort.liftsInfo.cabinOpen.toString())
                            .append(skiResort.liftsInfo.cabinTotal.toString())
                            .build())
                        .build()

                addLiftRow(resources.getString(R.string.lifts_cabin), value, R.drawable.ic_aerial_tram, contentDescription)
            }

            if (skiResort.liftsInfo.chairTotal > 0) {
                val value =
                    TextBuilder.from(requireContext(), R.string.snippet_open_percent)
                        .append(TextBuilder.from(requireContext(), R.string.rate_first_second)
                            .append(skiResort.liftsInfo.chairOpen.toString())
                            .append(skiResort.liftsInfo.chairTotal.toString())
                            .build())
                        .build()

                val contentDescription =
                    TextBuilder.from(requireContext(), R.string.snippet_open_percent)
                        .append(TextBuilder.from(requireContext(), R.string.accessibility_x_outof_y)
                            .append(skiResort.liftsInfo.chairOpen.toString())
                            .append(skiResort.liftsInfo.chairTotal.toString())
                            .build())
                        .build()

                addLiftRow(resources.getString(R.string.lifts_chair), value, R.drawable.ic_chairlift, contentDescription)
            }

            if (skiResort.liftsInfo.dragTotal > 0) {
                val value =
                    TextBuilder.from(requireContext(), R.string.snippet_open_percent)
                        .append(TextBuilder.from(requireContext(), R.string.rate_first_second)
                            .append(skiResort.liftsInfo.dragOpen.toString())
                            .append(skiResort.liftsInfo.dragTotal.toString())
                            .build())
                        .build()

                val contentDescription =
                    TextBuilder.from(requireContext(), R.string.snippet_open_percent)
                        .append(TextBuilder.from(requireContext(), R.string.accessibility_x_outof_y)
                            .append(skiResort.liftsInfo.dragOpen.toString())
                            .append(skiResort.liftsInfo.dragTotal.toString())
                            .build())
                        .build()

                addLiftRow(resources.getString(R.string.lifts_drag), value, R.drawable.ic_tbar, contentDescription)
            }

            if (skiResort.liftsInfo.conveyorBeltTotal > 0) {
                val value =
                    TextBuilder.from(requireContext(), R.string.snippet_open_percent)
                        .append(TextBuilder.from(requireContext(), R.string.rate_first_second)
                            .append(skiResort.liftsInfo.conveyorBeltOpen.toString())
                            .append(skiResort.liftsInfo.conveyorBeltTotal.toString())
                            .build())
                        .build()

                val contentDescription =
                    TextBuilder.from(requireContext(), R.string.snippet_open_percent)
                        .append(TextBuilder.from(requireContext(), R.string.accessibility_x_outof_y)
                            .append(skiResort.liftsInfo.conveyorBeltOpen.toString())
                            .append(skiResort.liftsInfo.conveyorBeltTotal.toString())
                            .build())
                        .build()

                addLiftRow(resources.getString(R.string.lifts_conveyorBelt), value, R.drawable.ic_conveyor_belt, contentDescription)
            }

            // Railway lifts are shown with the funicular icon.
            if (skiResort.liftsInfo.railwayTotal > 0) {
                val value =
                    TextBuilder.from(requireContext(), R.string.snippet_open_percent)
                        .append(TextBuilder.from(requireContext(), R.string.rate_first_second)
                            .append(skiResort.liftsInfo.railwayOpen.toString())
                            .append(skiResort.liftsInfo.railwayTotal.toString())
                            .build())
                        .build()

                val contentDescription =
                    TextBuilder.from(requireContext(), R.string.snippet_open_percent)
                        .append(TextBuilder.from(requireContext(), R.string.accessibility_x_outof_y)
                            .append(skiResort.liftsInfo.railwayOpen.toString())
                            .append(skiResort.liftsInfo.railwayTotal.toString())
                            .build())
                        .build()

                addLiftRow(resources.getString(R.string.lifts_railway), value, R.drawable.ic_funicular, contentDescription)
            }
        }

        // The run section needs slopesInfo and at least one positive total among the blue, red and
        // black lengths and the overall length.
        if (skiResort.slopesInfo != null && (skiResort.slopesInfo.blueLengthTotal > 0 || skiResort.slopesInfo.redLengthTotal > 0 || skiResort.slopesInfo.blackLengthTotal > 0 || skiResort.slopesInfo.lengthTotal > 0)) {
            DetailViews.addSeparator(requireContext(), getContentLayout() as ViewGroup)

            val skirunsTextView = TextView(context).apply {
                TextStyles.applyHeaderStyle(this)
                text = resources.getString(R.string.skiruns)
                setPadding(margin, topMargin, margin, 0)
            }

            addToContainer(skirunsTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            // Colours map to difficulty labels as follows: blue to EASY, red to MODERATE, black to
            // DIFFICULT. Each row gets the open length and the total length of that colour.
            if (skiResort.slopesInfo.blueLengthTotal > 0) {
                addSlopeRow(DifficultyLabel.EASY, skiResort.slopesInfo.blueLengthOpen, skiResort.slopesInfo.blueLengthTotal)
            }

            if (skiResort.slopesInfo.redLengthTotal > 0) {
                addSlopeRow(DifficultyLabel.MODERATE, skiResort.slopesInfo.redLengthOpen, skiResort.slopesInfo.redLengthTotal)
            }

            if (skiResort.slopesInfo.blackLengthTotal > 0) {
                addSlopeRow(DifficultyLabel.DIFFICULT, skiResort.slopesInfo.blackLengthOpen, skiResort.slopesInfo.blackLengthTotal)
            }

            if (skiResort.slopesInfo.lengthTotal > 0) {
                // Unlike the colour rows, this row passes snowmakingLengthTotal in the length slot
                // and lengthTotal as the total, under the UNKNOWN label. It therefore compares
                // snowmaking length with the overall run length.
                addSlopeRow(DifficultyLabel.UNKNOWN, skiResort.slopesInfo.snowmakingLengthTotal, skiResort.slopesInfo.lengthTotal)
            }
        }
    }

    /**
     * Builds a styled label and value row with a text size of 16f. The divider colour is set to
     * oa_transparent only while the fragment still has a context; otherwise the button keeps its
     * own divider. A null value is passed on to valueText unchanged.
     */
    private fun addValueRow(label: String, value: String?) {
        val infoRow = SelectionButton(context).apply {
            applyInfoStyle()
            setTextSize(16f)
            text = label
            valueText = value
            this@SkiResortInfoFragment.context?.let {
                dividerColor = ColorDrawable(ContextCompat.getColor(it, R.color.oa_transparent))
            }
        }
        addToContainer(infoRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * requireContext throws if the fragment is detached. Slope data is set only when
     * measureContext is non-null, so this must run after handle has assigned it. Otherwise the row
     * shows only its difficulty. The horizontal padding comes from text_margin, and the vertical
     * padding is zero.
     */
    private fun addSlopeRow(label: DifficultyLabel, length: Int, total: Int) {
        val easyRow = SlopeRowView(requireContext()).apply {
            setDifficulty(label)
            measureContext?.let { setSlopeData(length, total, it) }
            val padding = resources.getDimensionPixelSize(R.dimen.text_margin)
            setPadding(padding, 0, padding, 0)
        }
        addToContainer(easyRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Same styling and divider rule as addValueRow, plus a start icon. The visible text and the
     * accessibility description are passed together through setValueWithDescription, not set as
     * separate properties.
     */
    private fun addLiftRow(label: String, text: String?, resId: Int, contentDescription: String?) {
        val liftRow = SelectionButton(context).apply {
            applyInfoStyle()
            setTextSize(16f)
            setText(label)
            startImage = resId
            setValueWithDescription(text, contentDescription)
            this@SkiResortInfoFragment.context?.let {
                dividerColor = ColorDrawable(ContextCompat.getColor(it, R.color.oa_transparent))
            }
        }
        addToContainer(liftRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    companion object {

        /**
         * Stores the currentInfos string resource id under the key module_title_id in the argument
         * bundle of the new fragment.
         */
        @JvmStatic
        fun newInstance(): SkiResortInfoFragment {
            return SkiResortInfoFragment().apply {
                this.arguments = Bundle().apply {
                    this.putInt("module_title_id", R.string.currentInfos)
                }
            }
        }

        @JvmStatic
        fun hasInfo(detailed: OoiDetailed): Boolean {
            return detailed is SkiResort && (
                    detailed.transmissionTime != null ||
                            detailed.texts?.businessHours != null ||
                            detailed.slopesInfo != null ||
                            detailed.liftsInfo != null ||
                            detailed.snowInfo != null)
        }
    }
}
