/*
 * Turns the remaining distance of the followed route into dashboard text for a route-course cell.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.OoiFormatter
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse

/** The distance left to the end of the route. */
class RemainingDistanceFunction(context: Context) : (RouteCourse, DataCollectorBundle?) -> String {

    private val formatter = OoiFormatter.create(context)

    /**
     * Goes through the navigation helper with the whole formatter. The bundle may be null and is
     * not read.
     */
    override fun invoke(routeCourse: RouteCourse, data: DataCollectorBundle?): String =
        NavigationUtils.formatDistance(formatter, routeCourse.remainingDistance)
}
