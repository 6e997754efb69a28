package com.zendelix.showcase.community.latesttour

import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * A view of My Page that shows the user's latest tour or track.
 */
interface MyPageSnippetBindable {

    /** Shows the tour or track; null (or another type) shows that there is none. */
    fun bindOoi(oax: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, ooi: OoiDetailed?)

    /**
     * The listener is told which action the user picked on the shown tour or track.
     */
    fun setListener(listener: MyPageLatestTourListener)
}
