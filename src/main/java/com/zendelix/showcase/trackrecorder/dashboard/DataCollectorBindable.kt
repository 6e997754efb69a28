package com.zendelix.showcase.trackrecorder.dashboard

import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.OoiFormatter
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

/**
 * A dashboard view that shows the recording's figures, and the route course while a route is
 * followed.
 */
interface DataCollectorBindable {

    fun bindDataCollector(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, dataCollectorBundle: DataCollectorBundle)

    /**
     * Empty by default, so a view that shows only the recording's figures ignores the route
     * course.
     */
    fun bindRouteCourse(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, routeCourse: RouteCourse) {}
}
