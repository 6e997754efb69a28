package com.zendelix.showcase.buddybeacon

import android.content.Context
import com.zendelix.showcase.R

/**
 * Decides when the buddy beacon runs.
 */
object BuddyBeaconController {

    /**
     * At app start the beacon is active again when it was still sending as the app last stopped.
     */
    @JvmStatic
    fun onAppStart(context: Context, callback: (isActive: Boolean) -> Unit) {
        callback(BuddyBeaconSettings(context).isSending)
    }

    /**
     * Answers whether the beacon can run along with a track recording: the app offers it.
     */
    @JvmStatic
    fun start(context: Context, callback: (isAvailable: Boolean) -> Unit) {
        callback(context.resources.getBoolean(R.bool.buddy_beacon__enabled))
    }
}
