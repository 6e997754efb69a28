/*
 * Card-style button showing a progress graphic and a percent label, which setPercentage updates
 * together.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.zendelix.format.OoiFormatter
import com.zendelix.showcase.R

class ProgressIndicatorButton(context: Context,
                              attrs: AttributeSet? = null)
    : CardView(context, attrs) {

    private lateinit var percentageView: PercentageView

    private lateinit var percentageLabel: TextView

    init {
        // Attaches the layout to this card, so the returned root is the card itself and the
        // lookups search its children.
        val root = LayoutInflater.from(context).inflate(R.layout.view_progress_button, this, true)
        percentageView = root.findViewById(R.id.percentage_view) as PercentageView
        percentageView.setColorOne(R.color.progress_button_color_one)
        percentageView.setColorTwo(R.color.progress_button_color_two)
        percentageLabel = root.findViewById(R.id.percentage) as TextView
    }

    fun setPercentage(percentage: Int) {
        percentageView.setPercentage(percentage)
        // The graphic gets the raw number, while the label's text comes from the percent formatter
        // of OoiFormatter.
        percentageLabel.text = OoiFormatter.create(context).percentFormatter.format(percentage)
    }

    /**
     * Values go unchanged to PercentageView; init passes color resource ids to these same setters.
     */
    fun setColors(colorOne: Int, colorTwo: Int) {
        percentageView.setColorOne(colorOne)
        percentageView.setColorTwo(colorTwo)
    }

}
