package com.zendelix.showcase.community.incentives

/**
 * Receives the link of a tapped ViewRanger banner.
 */
interface ViewRangerBannerListener {

    /**
     * url is the tapped banner's link; the listener decides how to open it.
     */
    fun onUrlClicked(url: String)
}
