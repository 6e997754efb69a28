package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import android.location.Location
import androidx.lifecycle.Observer

/**
 * Runs the audio guide's playback, one per process. It follows the user's location, by which the
 * guide picks what to play, and tells its listeners when playback starts or stops.
 */
class AudioGuideFragment private constructor() : Observer<Location> {

    interface AudioGuidePlayerListener {
        fun onPlaybackStateChanged(playing: Boolean)
    }

    private val listeners = mutableListOf<AudioGuidePlayerListener>()
    private var playing = false

    var lastLocation: Location? = null
        private set

    fun isPlaying(): Boolean = playing

    fun startPlayback() = setPlaying(true)

    fun stopPlayback() = setPlaying(false)

    private fun setPlaying(playing: Boolean) {
        if (this.playing != playing) {
            this.playing = playing
            listeners.toList().forEach { it.onPlaybackStateChanged(playing) }
        }
    }

    fun addListener(listener: AudioGuidePlayerListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: AudioGuidePlayerListener) {
        listeners.remove(listener)
    }

    override fun onChanged(location: Location) {
        lastLocation = location
    }

    companion object {
        private var instance: AudioGuideFragment? = null

        @JvmStatic
        fun getInstance(context: Context): AudioGuideFragment =
            instance ?: AudioGuideFragment().also { instance = it }
    }
}
