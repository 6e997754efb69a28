/*
 * Plays a knowledge page's external video, muted, inside the shared carousel panel layout. bind
 * passes the first image's VideoInfo to setupVideo, which sets the URI and registers the tap,
 * info, completion, prepared and error listeners. Each listener, the attach and detach callbacks,
 * and onVisibilityChanged only change PlaybackState flags or the WifiPlaybackGate override before
 * calling updatePlayback. updatePlayback then decides from those flags whether to stop, prime,
 * start or pause the VideoView and whether to show the thumbnail. No flag is reset when bind runs
 * again.
 */
package com.zendelix.showcase.community.paywall

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.core.widget.NestedScrollView
import com.zendelix.sdk.objects.ooi.VideoInfo
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.R

/**
 * Paywall panel that plays the video of a knowledge page.
 */
class PaywallVideoPanel(context: Context, attrs: AttributeSet?) : PaywallPanelBase(context, attrs) {

    /**
     * Overrides the default wifi allowed state of the [ConnectivityUtils] return value
     */
    private class WifiPlaybackGate {
        /**
         * While this is null, isWifiAllowed falls back to ConnectivityUtils; once set, it replaces
         * that answer for the rest of the panel's life, because nothing sets it back to null.
         */
        private var wifiOverride: Boolean? = null

        fun isWifiAllowed(context: Context): Boolean {
            return wifiOverride ?: ConnectivityUtils.isWifiAvailable(context)
        }

        fun setWifiOverride(doAllow: Boolean) {
            wifiOverride = doAllow
        }
    }
    private val wifiGate: WifiPlaybackGate = WifiPlaybackGate()

    /**
     * Flags evaluated by [updatePlayback].
     */
    private class PlaybackState {
        // Set true by markFinished or by the start branch of updatePlayback, and cleared by
        // completion, by a pause or by the stop branch.
        var playing: Boolean = false
        // Set true when updatePlayback starts the video and by markFinished; onVisibilityChanged
        // reads it to decide whether to force the override on.
        var prepared: Boolean = false
        // Records that the one-time start and pause for showing the first frame has been done.
        var primed: Boolean = false
        var thumbnailHidden: Boolean = false
        var finished: Boolean = false
        // Set by the prepared listener and by markFinished, and cleared by the foreground branch.
        // updatePlayback only drives playback while it is true.
        var completed: Boolean = false
        // Mirrors the last value passed to onVisibilityChanged.
        var wifiAllowed: Boolean = false
        // True while the panel is attached to a window.
        var userEnabled: Boolean = false
        // Set only by the error listener, and never cleared, so every later updatePlayback takes
        // the stop branch.
        var foreground: Boolean = false

        // Called when the first frame renders. It sets six flags to true and leaves wifiAllowed,
        // userEnabled and foreground unchanged, so the next updatePlayback can hide the thumbnail.
        fun markFinished() {
            completed = true
            primed = true
            finished = true
            playing = true
            prepared = true
            thumbnailHidden = true
        }
    }
    private val playbackState: PlaybackState = PlaybackState()

    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var thumbnail: ImageView
    private lateinit var clickOverlay: View
    private lateinit var videoView: VideoView
    private lateinit var scrollView: NestedScrollView

    init {
        val view = inflate(context, R.layout.list_item_paywall_carousel_panel, this)

        videoView = view.findViewById(R.id.video)
        title = view.findViewById(R.id.title)
        description = view.findViewById(R.id.description)
        clickOverlay = view.findViewById(R.id.clickOverlay)
        thumbnail = view.findViewById(R.id.thumbnail)
        scrollView = view.findViewById(R.id.scrollView)

        // Make sure to avoid the toolbar
        val scrollParams = scrollView.layoutParams as FrameLayout.LayoutParams
        scrollParams.topMargin = toolBarPlaceholderHeight
        scrollView.layoutParams = scrollParams

        this.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Without an external URL this returns before any listener is registered, so the panel never
     * plays.
     */
    private fun setupVideo(video: VideoInfo) {
        // Remote video URL
        val videoPath = video.externalVideoUrl
        if (videoPath == null) {
            return
        }

        videoView.setVideoURI(Uri.parse(videoPath))

        // Toggle the playback override on every tap
        clickOverlay.setOnClickListener {
            // Invert the current wifi decision
            wifiGate.setWifiOverride(!wifiGate.isWifiAllowed(context))
            // Process wifi override
            updatePlayback()
        }

        // Mutes the player again on every info event, then re-evaluates the playback flags.
        videoView.setOnInfoListener { mediaPlayer, info, extra ->
            // Mute
            mediaPlayer.setVolume(0f, 0f)

            // Update video status
            if (info == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // First frame rendered
                playbackState.markFinished()
            }
            updatePlayback()

            // False = info was not handled
            return@setOnInfoListener false
        }
        // Forcing the override to false makes isWifiAllowed return false, so updatePlayback will
        // not restart the video until a tap or onVisibilityChanged turns the override back on.
        videoView.setOnCompletionListener {
            // Disallow playback again
            wifiGate.setWifiOverride(false)
            // Video completed
            playbackState.playing = false
            updatePlayback()
        }
        // Marking completed enables the main branch of updatePlayback, so priming and starting can
        // only happen once the player is prepared.
        videoView.setOnPreparedListener { mediaPlayer ->
            // Mute
            mediaPlayer.setVolume(0f, 0f)

            playbackState.completed = true

            updatePlayback()
        }
        // Returning true stops VideoView from showing its own error dialog and from calling the
        // completion listener.
        videoView.setOnErrorListener { _, _, _ ->
            // Mark the video as failed
            playbackState.foreground = true
            // Activate error handling
            updatePlayback()
            // True = error was handled
            return@setOnErrorListener true
        }
        // Before the prepared callback, completed is still false, so this call changes nothing on
        // a fresh panel.
        updatePlayback()
    }

    /**
     * Only the first image's video is used; pages without one get just the title and text.
     */
    override fun bind(panel: KnowledgePage) {
        // Video
        panel.images?.firstOrNull()?.let { firstImage ->
            firstImage.videoInfo?.let {
                setupVideo(it)
            }
        }

        // Title & description
        title.text = panel.title
        description.text = panel.texts.short
    }

    /**
     * Attaching allows playback; detaching in onDetachedFromWindow below withdraws it and pauses a
     * running video.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        playbackState.userEnabled = true
        updatePlayback()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        playbackState.userEnabled = false
        updatePlayback()
    }

    /**
     * Example: a prepared, attached, visible panel with wifi available first primes the player
     * with a start and a pause. It then sees isPlaying false and shouldBePlaying true, so it
     * starts the video and sets playing and prepared. When the first frame renders, markFinished
     * sets thumbnailHidden and the next call hides the thumbnail.
     */
    private fun updatePlayback() {
        if (playbackState.foreground) {
            // Stop any video activity that might be running
            if (playbackState.playing) {
                playbackState.playing = false
                videoView.stopPlayback()
            }
            if (playbackState.completed) {
                playbackState.completed = false
            }
            // Show thumbnail again
            thumbnail.visibility = View.VISIBLE
        } else if (playbackState.completed) {
            // The check on playing lets a detached panel that is still playing reach the else
            // branch below and be paused.
            if (playbackState.userEnabled || playbackState.playing) {
                if (!playbackState.primed) {
                    if (wifiGate.isWifiAllowed(context)) {
                        // Start video once to have the frame rendered
                        videoView.start()
                        // Pause right away again
                        videoView.pause()
                        playbackState.primed = true
                    }
                }

                // Playback continues only while the panel is both visible and attached; if either
                // is missing, a running video is paused.
                if (playbackState.wifiAllowed && playbackState.userEnabled) {
                    if (playbackState.thumbnailHidden) {
                        if (thumbnail.visibility == View.VISIBLE) {
                            // Make the thumbnail go away
                            thumbnail.visibility = View.GONE
                        }
                    }

                    // Combining the flag with the VideoView's own state means a player that
                    // stopped by itself is started again when it should be playing.
                    val isPlaying = playbackState.playing && videoView.isPlaying
                    val shouldBePlaying = wifiGate.isWifiAllowed(context)
                    // The VideoView is only touched when the wanted state differs, so repeated
                    // calls do not restart playback. A tap in setupVideo inverts isWifiAllowed,
                    // which flips shouldBePlaying here.
                    if (shouldBePlaying != isPlaying) {
                        if (shouldBePlaying) {
                            videoView.start()
                        } else {
                            videoView.pause()
                        }
                        playbackState.playing = shouldBePlaying
                        if (shouldBePlaying) {
                            playbackState.prepared = true
                        }
                    }
                } else {
                    if (playbackState.playing) {
                        videoView.pause()
                        playbackState.playing = false
                    }
                }
            }
        }
    }

    /**
     * The flag is set before the check, so hiding a playing video pauses it in updatePlayback.
     * Showing a prepared but stopped video, for example after completion, forces the override to
     * true so it plays again, even without wifi.
     */
    override fun onVisibilityChanged(isVisible: Boolean) {
        playbackState.wifiAllowed = isVisible
        if (playbackState.prepared && !playbackState.playing) {
            // Userbased override
            wifiGate.setWifiOverride(true)
        }
        updatePlayback()
    }
}
