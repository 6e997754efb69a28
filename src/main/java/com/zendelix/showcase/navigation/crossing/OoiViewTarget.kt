package com.zendelix.showcase.navigation.crossing

import com.zendelix.format.OoiFormatter
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

/**
 * A view that shows where the user is on the route being followed.
 */
interface OoiViewTarget {

    /** Shows the route course. */
    fun update(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, routeCourse: RouteCourse) {}

    /** Hands the route course to the view (a container hands it on to its children). */
    fun bindRouteCourse(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, routeCourse: RouteCourse) {
        // For a single view, binding is just an update.
        update(oa, glideRequests, formatter, routeCourse)
    }
}
