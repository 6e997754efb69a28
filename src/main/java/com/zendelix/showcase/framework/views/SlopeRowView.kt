/*
 * Shows one row of a slope breakdown: a difficulty label, a PercentageView bar and an info text,
 * all taken from view_slope_row, which is inflated into the row itself when the row is built.
 * setDifficulty sets the label and the bar colour, and setSlopeData sets how full the bar is and
 * what the info text says.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.format.DistanceFormatter
import com.zendelix.text.FormatStyle
import com.zendelix.text.TextBuilder
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.showcase.R

class SlopeRowView(context: Context) : LinearLayout(context) {

    private lateinit var mLabelView: TextView
    private lateinit var mPercentageView: PercentageView
    private lateinit var mInfoView: TextView

    init {
        initViews(context)
    }

    /*
    Init
     */

    private fun initViews(context: Context) {
        // Inflating with this as root attaches the layout's children to the row, so the
        // findViewById calls below must run after it to find them.
        LinearLayout.inflate(context, R.layout.view_slope_row, this)
        mLabelView = findViewById(R.id.slope_view_label)
        mPercentageView = findViewById(R.id.slope_view_percentage_view)
        mInfoView = findViewById(R.id.slope_view_info)
    }

    /*
    Data section
     */

    fun setDifficulty(difficulty: DifficultyLabel) {
        // Each known difficulty sets the bar's first colour and returns its label, and UNKNOWN
        // uses gray with the artificalSnow string. Any other value leaves the colour as it was and
        // clears the label to an empty string.
        val difficultyString: String = when (difficulty) {
            DifficultyLabel.EASY -> {
                mPercentageView.setColorOne(R.color.oa_difficulty_easy)
                resources.getString(com.zendelix.showcase.R.string.difficulty_easy)
            }
            DifficultyLabel.MODERATE -> {
                mPercentageView.setColorOne(R.color.oa_difficulty_moderate)
                resources.getString(com.zendelix.showcase.R.string.difficulty_medium)
            }
            DifficultyLabel.DIFFICULT -> {
                mPercentageView.setColorOne(R.color.oa_difficulty_difficult)
                resources.getString(com.zendelix.showcase.R.string.difficulty_difficult)
            }
            DifficultyLabel.UNKNOWN -> {
                mPercentageView.setColorOne(R.color.oa_gray_6f)
                resources.getString(com.zendelix.showcase.R.string.artificalSnow)
            }
            else -> {
                ""
            }
        }
        mLabelView.text = difficultyString
    }

    fun setSlopeData(value: Int, total: Int, lengthFormatter: DistanceFormatter) {
        // The bar is made visible on every call, whatever its visibility was before.
        mPercentageView.visibility = View.VISIBLE

        // Working in Double keeps the ratio from truncating: 3 of 12 gives 3.0 / 12.0 * 100 = 25,
        // where Int division 3 / 12 would give 0.
        val absoluteValue = value.toDouble()
        val absoluteTotal = total.toDouble()

        // With total 0 the division gives Infinity, or NaN if value is also 0, which toInt turns
        // into Int.MAX_VALUE or 0.
        mPercentageView.setPercentage((absoluteValue / absoluteTotal * 100).toInt())
        // The part is formatted value-only and the total through format, and the two are appended
        // in that order to the rate_first_second text.
        val first = lengthFormatter.formatValue(absoluteValue, FormatStyle.VALUE_ONLY)
        val second = lengthFormatter.format(total)
        mInfoView.text =
            TextBuilder.from(context, com.zendelix.showcase.R.string.rate_first_second)
                .append(first)
                .append(second)
                .build()
    }
}
