package com.zendelix.showcase.buddybeacon

import android.content.Context
import com.zendelix.showcase.R
import com.zendelix.showcase.buddybeacon.share.BuddyBeaconShareFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.text.TextBuilder
import java.util.Date

/**
 * Decides when the buddy beacon runs.
 */
object BuddyBeaconController {

    /**
     * At app start the beacon is active again when it was still sending as the app last stopped.
     */
    @JvmStatic
    fun onAppStart(context: Context, callback: (isActive: Boolean) -> Unit) {
        // Reads the stored sending flag and calls back at once, before onAppStart returns.
        callback(BuddyBeaconSettings(context).isSending)
    }

    /**
     * "Not sent yet" for a time of 0 or less, else when the last beacon went out.
     */
    @JvmStatic
    fun getStatusText(context: Context, lastSent: Long): String {
        // 0 is also what lastBeaconSentTime holds before any beacon went out.
        if (lastSent <= 0L) {
            return context.getString(R.string.buddybeacon_alert_message_not_sent)
        }
        // Only the clock time, in the device's 12- or 24-hour format, so a beacon from an earlier
        // day shows no date.
        val time = android.text.format.DateFormat.getTimeFormat(context).format(Date(lastSent))
        return TextBuilder.from(context, R.string.buddybeacon_alert_message_last_seen).append(time).build()
    }

    /**
     * Answers whether the beacon can run along with a track recording: the app offers it.
     */
    @JvmStatic
    fun start(context: Context, callback: (isAvailable: Boolean) -> Unit) {
        // Answers the build's flag at once; the user's own beacon setting is not checked here.
        callback(context.resources.getBoolean(R.bool.buddy_beacon__enabled))
    }

    /**
     * Opens the beacon's share screen from the map: sending, its followers (the users of the ids
     * are added to them), the follow link and the buddies watched.
     */
    @JvmStatic
    fun openBeaconMap(fragment: BaseFragment, ooiIds: List<String>?) {
        fragment.navigationDelegate.navigateTo(BuddyBeaconShareFragment.newInstance(ooiIds), null)
    }

    /**
     * Follows the beacon of a shared follow link: its buddies open with the link's last path
     * segment, the user it names.
     */
    @JvmStatic
    fun startFollowing(fragment: BaseFragment, url: String) {
        // A link whose path ends in "/abc" gives the id "abc"; a link without a path opens the
        // screen with an empty list.
        openBeaconMap(fragment, listOfNotNull(android.net.Uri.parse(url).lastPathSegment))
    }

    /**
     * The sending flag is ignored; this opens the same screen as the two-argument form.
     */
    @JvmStatic
    fun openBeaconMap(fragment: BaseFragment, ooiIds: List<String>?, @Suppress("UNUSED_PARAMETER") sending: Boolean) =
        openBeaconMap(fragment, ooiIds)

    /**
     * The watching flag is ignored; the screen opens with no ids.
     */
    @JvmStatic
    fun openBeaconMap(fragment: BaseFragment, @Suppress("UNUSED_PARAMETER") watching: Boolean) =
        openBeaconMap(fragment, null)
}
