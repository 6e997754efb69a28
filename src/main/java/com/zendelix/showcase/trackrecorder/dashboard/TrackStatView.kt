/*
 * Builds one stat cell by inflating its layout into itself and setting the icon and label once.
 * Each later bind only rewrites the value text with whatever the given function returns.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.showcase.R

/**
 * A dashboard cell: one figure of the recording with its icon and label, the figure made by the
 * function from the latest figures.
 */
class TrackStatView(
    context: Context,
    @StringRes label: Int,
    @DrawableRes icon: Int,
    private val function: (DataCollectorBundle) -> String
) : LinearLayout(context), DataCollectorBindable {

    private val valueView: TextView

    init {
        // Inflation must come first, because the findViewById calls below only find the children
        // once the layout is attached to this view.
        inflate(context, R.layout.view_dashboard_stat, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER
        findViewById<ImageView>(R.id.dashboard_stat_icon).setImageResource(icon)
        findViewById<TextView>(R.id.dashboard_stat_label).setText(label)
        valueView = findViewById(R.id.dashboard_stat_value)
    }

    /**
     * The SDK, image loader and formatter go unused, since the function formats on its own.
     * Route-course binds keep the interface's empty default.
     */
    override fun bindDataCollector(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, dataCollectorBundle: DataCollectorBundle) {
        valueView.text = function(dataCollectorBundle)
    }
}
