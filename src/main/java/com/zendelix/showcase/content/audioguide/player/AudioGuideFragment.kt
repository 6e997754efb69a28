package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import android.location.Location
import androidx.lifecycle.Observer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Runs the audio guide's playback, one per process. It follows the user's location, by which the
 * guide picks what to play, and tells its listeners when the guide starts or stops, what its
 * player plays and when it pauses.
 */
class AudioGuideFragment private constructor(private val context: Context) : Observer<Location> {

    interface AudioGuidePlayerListener {
        fun onActiveChanged(active: Boolean) {
        }

        /**
         * By default a new item reaches onPlayerItemChanged without a player.
         */
        fun onPlaybackItemChanged(item: MediaItem?, play: OoiDetailed?) = onPlayerItemChanged(null, play)

        /**
         * Inverted for list rows: paused false means playing true.
         */
        fun onPausedChanged(paused: Boolean) = onPlayStateChanged(!paused)

        /** A list row's view of the same: whether the player plays, the item it plays, loading. */
        fun onPlayStateChanged(isPlaying: Boolean) {
        }

        fun onPlayerItemChanged(player: Player?, ooiDetailed: OoiDetailed?) {
        }

        fun onLoadingChanged(isLoading: Boolean) {
        }
    }

    private val listeners = mutableListOf<AudioGuidePlayerListener>()
    private var playing = false

    var lastLocation: Location? = null
        private set

    /** What the guide's player plays now, null when nothing. */
    val currentItem: MediaItem?
        get() = AudioGuidePlayer.getInstance(context).getCurrentItem()

    init {
        AudioGuidePlayer.getInstance(context).withPlayerListener(object : AudioGuidePlayer.AudioGuidePlayerListener {
            override fun onPlayerUpdated(isPlaying: Boolean) {
                // Iterates over a copy, so a listener may add or remove listeners while it is
                // being told.
                listeners.toList().forEach { it.onPausedChanged(!isPlaying) }
            }

            override fun onMediaItemChanged(mediaItem: MediaItem?, ooiDetailed: OoiDetailed?) {
                listeners.toList().forEach { it.onPlaybackItemChanged(mediaItem, ooiDetailed) }
            }

            override fun onPlayerLoading(isLoading: Boolean) {
                listeners.toList().forEach { it.onLoadingChanged(isLoading) }
            }
        })
    }

    fun isPlaying(): Boolean = playing

    fun startPlayback() {
        AudioGuidePlayer.getInstance(context).initialize(null, null)
        setPlaying(true)
    }

    fun stopPlayback() {
        AudioGuidePlayer.getInstance(context).release()
        setPlaying(false)
    }

    private fun setPlaying(playing: Boolean) {
        // Listeners hear only real changes; a repeated start or stop tells them nothing.
        if (this.playing != playing) {
            this.playing = playing
            listeners.toList().forEach { it.onActiveChanged(playing) }
        }
    }

    fun addListener(listener: AudioGuidePlayerListener) {
        // Adding twice has no effect, so a listener is told once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: AudioGuidePlayerListener) {
        listeners.remove(listener)
    }

    override fun onChanged(location: Location) {
        // Only stored; a new location starts and stops nothing here.
        lastLocation = location
    }

    companion object {
        private var instance: AudioGuideFragment? = null

        @JvmStatic
        fun getInstance(context: Context): AudioGuideFragment =
            instance ?: AudioGuideFragment(context.applicationContext).also { instance = it }
    }
}
