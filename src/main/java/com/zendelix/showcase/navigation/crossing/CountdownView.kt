/*
 * Shows one dashboard stat (icon, label and value) whose value comes from the function. Route
 * courses arrive through bindRouteCourse and update. The recording's figures arrive through
 * bindDataCollector and are only stored. So the value changes only when a route course arrives,
 * using the latest figures stored before it.
 */
package com.zendelix.showcase.navigation.crossing

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.OoiFormatter
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.showcase.R
import com.zendelix.showcase.trackrecorder.dashboard.DataCollectorBindable

/**
 * A dashboard cell that counts down what is left of the route followed, made by the function from
 * the route course and the recording's latest figures.
 */
class CountdownView(
    context: Context,
    @StringRes label: Int,
    @DrawableRes icon: Int,
    private val function: (RouteCourse, DataCollectorBundle?) -> String
) : LinearLayout(context), OoiViewTarget, DataCollectorBindable {

    private val valueView: TextView
    /**
     * Null until the first bindDataCollector, so the function must handle a missing bundle.
     */
    private var latestData: DataCollectorBundle? = null

    init {
        // Inflates into this layout itself, so the stat's views become its children and the
        // lookups below find them.
        inflate(context, R.layout.view_dashboard_stat, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER
        findViewById<ImageView>(R.id.dashboard_stat_icon).setImageResource(icon)
        findViewById<TextView>(R.id.dashboard_stat_label).setText(label)
        valueView = findViewById(R.id.dashboard_stat_value)
    }

    override fun update(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, routeCourse: RouteCourse) {
        valueView.text = function(routeCourse, latestData)
    }

    override fun bindRouteCourse(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, routeCourse: RouteCourse) {
        update(oa, glideRequests, formatter, routeCourse)
    }

    override fun bindDataCollector(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, dataCollectorBundle: DataCollectorBundle) {
        // No redraw here; new figures show at the next route course update.
        latestData = dataCollectorBundle
    }
}
