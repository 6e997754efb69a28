package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.OoiFormatter
import com.zendelix.navigation.RouteCourse
import com.zendelix.showcase.R

/**
 * The time left to the end of the route at the average speed so far; a dash while there is no
 * average speed yet.
 */
class RemainingTimeFunction(private val context: Context) : (RouteCourse, DataCollectorBundle?) -> String {

    private val formatter = OoiFormatter.create(context).durationFormatter

    override fun invoke(routeCourse: RouteCourse, data: DataCollectorBundle?): String {
        // No figures yet counts as no speed.
        val speed = data?.averageSpeed ?: 0.0
        // A speed of 0 or below shows the dash rather than dividing by zero.
        if (speed <= 0.0) {
            return context.getString(R.string.dashboard_no_value)
        }
        return formatter.format(routeCourse.remainingDistance / speed / 60.0)
    }
}
