package com.zendelix.showcase.community.latesttour

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Told what the user chose on My Page's latest tour.
 */
interface MyPageLatestTourListener {

    fun onLatestTourAction(action: MyPageLatestTourAction, detailed: OoiDetailed?)

    /**
     * Forwards to onLatestTourAction, so implementers override only that one.
     */
    fun onAction(action: MyPageLatestTourAction, detailed: OoiDetailed?) = onLatestTourAction(action, detailed)
}
