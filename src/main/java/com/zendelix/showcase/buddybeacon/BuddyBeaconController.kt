package com.zendelix.showcase.buddybeacon

import android.content.Context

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
}
