/*
 * Shows a one-line coloured banner with either Buddy Beacon sending status or Audio Guide playback
 * status. While attached, and while any feature is active or the view is forced visible, it
 * listens to beacon events, audio guide player callbacks and preference changes. A self-reposting
 * runnable also re-renders on a timer. Preference changes go through refreshState, which re-runs
 * the runnable, picks the next delay, tells the host whether the banner should show, and drops all
 * listeners once nothing is active. Registration happens on attach and removal on detach, and a
 * click reports the status currently shown.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.exoplayer2.MediaItem
import com.zendelix.showcase.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.AppResources
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.buddybeacon.BeaconFreshness
import com.zendelix.showcase.buddybeacon.BuddyBeaconController
import com.zendelix.showcase.buddybeacon.BuddyBeaconManager
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings
import com.zendelix.showcase.content.audioguide.player.AudioGuideFragment
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayer2
import java.util.concurrent.TimeUnit

/**
 * Banner showing the status of active features:
 * - Buddy Beacon
 * - Audio Guide
 */
class FeatureStatusBannerView constructor(
    context: Context,
    attrs: AttributeSet
) : LinearLayout(context, attrs), BuddyBeaconManager.BuddyBeaconListener,
    SharedPreferences.OnSharedPreferenceChangeListener, AudioGuideFragment.AudioGuidePlayerListener {

    /**
     * Only child of the layout: full width, centred and one line, with its text overwritten by
     * both render methods.
     */
    private val statusText = TextView(context)

    // buddy beacon
    private val buddyBeaconSettings = BuddyBeaconSettings(context)

    // audioguide
    private val audioGuideSettings = AudioGuidePlayer2(context)

    /**
     * Gap between runnable runs, starting at 30 s. refreshState changes it, and a new value only
     * applies from the runnable's next postDelayed.
     */
    private var refreshDelay = TimeUnit.SECONDS.toMillis(30)
    private val refreshRunnable: Runnable = object : Runnable {
        override fun run() {
            // Because && binds tighter than ||, forceVisible on its own selects the beacon branch.
            // Otherwise the beacon is rendered only when sending or pending and not already shown.
            // If neither branch matches, the current text stays. When not sending, 0 is passed so
            // the age becomes -1.
            if ((buddyBeaconSettings.isSending || buddyBeaconSettings.hasPendingSend()) && status != Status.SHOW_BUDDY_BEACON_STATUS || forceVisible) {
                // show buddy beacon status
                showBuddyBeaconStatus(if (buddyBeaconSettings.isSending) buddyBeaconSettings.lastBeaconSentTime else 0)
            } else if (status != Status.SHOW_AUDIO_GUIDE_STATUS && audioGuideSettings.isEnabled()) {
                // show audioguide status (ignore paused-state)
                renderAudioGuideStatus(false)
            }
            // Reposts itself, so the loop keeps going until unregisterListeners removes the
            // callback.
            handler.postDelayed(this, refreshDelay)
        }
    }

    // local listener
    var listener: StatusListener? = null

    // status type
    enum class Status(private val rawValue: Int) {
        /**
         * A null status means nothing has been rendered yet, and a click then reports null.
         */
        SHOW_BUDDY_BEACON_STATUS(1),
        SHOW_AUDIO_GUIDE_STATUS(2)
    }

    interface StatusListener {
        /**
         * Receives true when the beacon is sending or has a pending send, or the audio guide is
         * enabled, as computed in refreshState.
         */
        fun onActiveChanged2(active: Boolean) // hide or show banner
        fun onStatusClicked(status: Status?)
    }

    // current status
    private var status: Status? = null

    // force banner always visible
    private var forceVisible = false

    init {
        val styledAttrs = context.obtainStyledAttributes(attrs, AppResources.StyleableAttributes.FeatureStatusBannerView)
        // Index 0 of the styleable array is read as forceVisible, keeping false when the attribute
        // is absent.
        forceVisible = styledAttrs.getBoolean(0, forceVisible)
        // TypedArrays must be recycled after reading.
        styledAttrs.recycle()

        statusText.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        statusText.setTextColor(ContextCompat.getColor(context, R.color.oa_white))
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        statusText.setPadding(2, 2, 2, 2)
        statusText.gravity = Gravity.CENTER_HORIZONTAL
        statusText.maxLines = 1
        addView(statusText)
        setOnClickListener { listener?.onStatusClicked(status) }
    }

    /**
     * Listener for Buddybeacon.
     */
    override fun onBeaconSent(lastSent: Long) {
        // Beacon callback, rendered straight away with the reported send time.
        showBuddyBeaconStatus(lastSent)
    }

    /* === Show Status ===*/
    /**
     * Renders the buddybeacon status information.
     */
    private fun showBuddyBeaconStatus(lastSent: Long) {
        status = Status.SHOW_BUDDY_BEACON_STATUS
        // A send 90,000 ms ago gives 90. A lastSent of 0 or less gives -1, marking that nothing
        // has been sent.
        val ageSeconds = if (lastSent > 0) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastSent) else -1L
        statusText.text = BuddyBeaconController.getStatusText(context, lastSent)

        // the send interval is at least 2 s or 60 s, depending on the app config
        val sendInterval = TimeUnit.MINUTES.toMillis(buddyBeaconSettings.sendInterval.toLong())
        val appConfig = OAApplication.getSessionManager(context)
        // Lower bound on the interval: 2 s when the session allows short intervals, otherwise 60
        // s, or also 60 s when there is no session manager.
        val minSendInterval = if (appConfig != null && appConfig.allowsShortBeaconInterval()) 2000L else 60000L
        // With a send interval of 0 and no short intervals allowed, max(0, 60000) gives 60 s.
        val intervalSeconds = TimeUnit.MILLISECONDS.toSeconds(maxOf(sendInterval, minSendInterval))
        // The background colour comes from how old the last send is compared with the effective
        // interval.
        setBackgroundColor(ContextCompat.getColor(context, BeaconFreshness.fromAgeRelativeTo(ageSeconds, intervalSeconds).colorResId))
    }

    // render/style paused state
    private fun renderAudioGuideStatus(paused: Boolean) {
        status = Status.SHOW_AUDIO_GUIDE_STATUS
        // The current media item's title serves as the displayed name. It is null when there is no
        // item, metadata or title, and then the generic enabled text is shown.
        val pid = AudioGuideFragment.getInstance(context).currentItem?.mediaMetadata?.title?.toString()
        if (pid != null) {
            if (paused) {
                // Replaces the literal, case-sensitive {audio} placeholder with the title.
                statusText.text = resources.getString(R.string.audio_guide_status_paused).replace("{audio}", pid, false)
            } else {
                statusText.text = resources.getString(R.string.audio_guide_status_playing).replace("{audio}", pid, false)
            }
        } else {
            statusText.text = resources.getString(R.string.audio_guide_status_enabled)
        }

        // The position colour is used while the audio guide is enabled, otherwise grey.
        val bgColor = if (audioGuideSettings.isEnabled()) com.zendelix.showcase.R.color.oa_map_position_color else com.zendelix.showcase.R.color.oa_gray_9f
        setBackgroundColor(ContextCompat.getColor(context, bgColor))
    }

    /**
     * This callback and onPlaybackItemChanged always render as not paused, so only onPausedChanged
     * can show the paused text.
     */
    override fun onActiveChanged(active: Boolean) {
        // update banner-text
        renderAudioGuideStatus(false)
    }

    override fun onPlaybackItemChanged(item: MediaItem?, play: OoiDetailed?) {
        // update banner-text
        renderAudioGuideStatus(false)
    }

    override fun onPausedChanged(paused: Boolean) {
        // update banner-text
        renderAudioGuideStatus(paused)
    }

    /**
     * Registers listeners for the buddy beacon manager and settings, the audio guide player
     * and the preference change listener. These listeners will be unregistered again when
     * [unregisterListeners] gets called.
     */
    private fun registerListeners() {
        // Every registration here has a matching removal in unregisterListeners.
        BuddyBeaconManager.getInstance(context).addListener(this)
        BuddyBeaconSettings.register(context, this)

        // audioguide
        AudioGuideFragment.getInstance(context).addListener(this)
        AudioGuidePlayer2.registerListener(context, this)

        // refresh running-states
        handler?.post(refreshRunnable)
    }

    /**
     * Unregisters the listeners registered in [registerListeners].
     */
    private fun unregisterListeners() {
        // The refresh loop is stopped first so the runnable cannot repost after the listeners are
        // gone.
        handler?.removeCallbacks(refreshRunnable)

        // buddybeacon
        BuddyBeaconManager.getInstance(context).removeListener(this)
        BuddyBeaconSettings.unregister(context, this)

        // audioguide
        AudioGuideFragment.getInstance(context).removeListener(this)
        AudioGuidePlayer2.unregisterListener(context, this)
    }

    private fun refreshState() {
        // run without delay; the runnable schedules itself again
        handler?.removeCallbacks(refreshRunnable)
        // Runs synchronously, and the runnable reposts itself using the refreshDelay in effect
        // right now.
        refreshRunnable.run()

        // calculate refresh delay
        if (!buddyBeaconSettings.isSending && buddyBeaconSettings.hasPendingSend()) {
            // Pending but not sending gives 1 min. Sending without audio gives 30 s, and sending
            // with audio gives 20 s. In any other case the previous delay is kept.
            refreshDelay = TimeUnit.MINUTES.toMillis(1)
        } else if (buddyBeaconSettings.isSending && !audioGuideSettings.isEnabled()) {
            refreshDelay = TimeUnit.SECONDS.toMillis(30)
        } else if (buddyBeaconSettings.isSending && audioGuideSettings.isEnabled()) {
            refreshDelay = TimeUnit.SECONDS.toMillis(20)
        }

        // notify host about visibility
        val isVisible = buddyBeaconSettings.isSending || buddyBeaconSettings.hasPendingSend() || audioGuideSettings.isEnabled()
        listener?.onActiveChanged2(isVisible)

        // unregister if not active
        if (!buddyBeaconSettings.isSending && !buddyBeaconSettings.hasPendingSend() && !forceVisible && !audioGuideSettings.isEnabled()) {
            // This also removes the preference listener and the runnable, so nothing here
            // reactivates the banner until the view is attached again.
            unregisterListeners()
        }
    }

    /**
     * Listener for BuddyBeaconSettings and AudioGuidePlayer2 preferences.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key is ignored, since it names no watched preference.
        if (key == null) {
            return
        }

        // Only these keys trigger a refresh; any other key is ignored.
        when (key) {
            // BuddyBeacon prefs
            "buddybeacon_status_active",
            "buddybeacon_pref_sending_duration",
            "buddybeacon_last_sent_time",
            // AudioGuidePlayer2 prefs
            "audioguide_status_active",
            "audioguide_current_playing_media_id" -> refreshState()
        }
    }

    /* === WINDOW STATES ===  */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registers only when something is active or visibility is forced. Otherwise no listeners
        // are added and visibility is left unchanged.
        if (buddyBeaconSettings.isSending || buddyBeaconSettings.hasPendingSend() || forceVisible || audioGuideSettings.isEnabled()) {
            registerListeners()
            visibility = View.VISIBLE
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the refresh loop and all callbacks while the view is off screen, whether or not
        // registration happened on attach.
        unregisterListeners()
        super.onDetachedFromWindow()
    }
}
