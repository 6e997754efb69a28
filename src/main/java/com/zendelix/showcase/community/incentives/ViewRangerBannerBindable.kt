package com.zendelix.showcase.community.incentives

import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner

/**
 * A view that shows the ViewRanger banner, hidden without one.
 */
interface ViewRangerBannerBindable {

    /**
     * Called with the banner to show; null hides the view.
     */
    fun bindBanner(oax: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, banner: ViewRangerBanner?)

    /**
     * The listener is told the link of a tapped banner.
     */
    fun setListener(listener: ViewRangerBannerListener)
}
