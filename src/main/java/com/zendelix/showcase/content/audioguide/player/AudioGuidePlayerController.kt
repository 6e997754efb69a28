package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * What the audio guide screen plays by hand: a chosen item's audio now, or after what plays. It
 * runs on the guide's player ([AudioGuidePlayer]); whether the guide is on is the guide's
 * ([AudioGuideFragment]).
 */
class AudioGuidePlayerController private constructor(private val context: Context) {

    /**
     * What the screen hears of the guide. It is also a listener of the guide, so that the audio
     * guide service reports to it: the guide switched on or off is the playback state, a new item
     * is the item prepared.
     */
    interface AudioGuidePlayerListener : AudioGuideFragment.AudioGuidePlayerListener {
        override fun onLoadingChanged(loading: Boolean)

        fun onPlaybackStateChanged(playing: Boolean)

        fun onItemPrepared(player: Player?, detailed: OoiDetailed?)

        /**
         * The guide switched on or off reaches the screen as the playback state.
         */
        override fun onActiveChanged(active: Boolean) = onPlaybackStateChanged(active)

        /**
         * The screen gets the content of a new item, never the player.
         */
        override fun onPlaybackItemChanged(item: MediaItem?, play: OoiDetailed?) = onItemPrepared(null, play)

        /**
         * Pause changes don't reach the screen, which hears only on and off.
         */
        override fun onPausedChanged(paused: Boolean) {
        }
    }

    private val player: AudioGuidePlayer
        get() = AudioGuidePlayer.getInstance(context)

    /** The items this controller handed to the player, in playing order. */
    private val playlist = mutableListOf<MediaItem>()

    /** Whether the audio guide is on. */
    val isPlaying: Boolean
        get() = AudioGuideFragment.getInstance(context).isPlaying()

    /** Plays the item's audio now, instead of what played. */
    fun play(item: OoiDetailed) {
        // Content without audio changes nothing, and what plays keeps playing.
        val images = AudioGuideItems.getAudioImages(item) ?: return
        AudioGuideItems.createMediaItems(images, context) { items ->
            playlist.clear()
            playlist.addAll(items)
            // The player gets a copy, so later changes to playlist don't reach it unseen.
            player.setPlaylist(playlist.toList())
            player.play()
        }
    }

    /** Plays the item's audio after what plays. */
    fun addItem(item: OoiDetailed) {
        val images = AudioGuideItems.getAudioImages(item) ?: return
        AudioGuideItems.createMediaItems(images, context) { items ->
            val current = playlist.indexOfFirst { it.mediaId == player.getCurrentItem()?.mediaId }.coerceAtLeast(0)
            playlist.addAll(items)
            player.setPlaylistAndSeek(current, playlist.toList())
        }
    }

    companion object {
        @JvmStatic
        fun create(context: Context): AudioGuidePlayerController = AudioGuidePlayerController(context.applicationContext)
    }
}
