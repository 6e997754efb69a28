package com.zendelix.showcase.content.audioguide.player

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator

/**
 * The audio guide's queue in the media session (notification, headset, lock screen): one entry per
 * audio of the guide's playlist, with its title and text.
 */
class AudioGuideMediaSessionCallback(
    private val audioGuideManager: AudioGuideFragment,
    mediaSession: MediaSessionCompat
) : TimelineQueueNavigator(mediaSession) {

    override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
        // windowIndex is the item's place in the player's playlist.
        val item = player.getMediaItemAt(windowIndex)
        return MediaDescriptionCompat.Builder()
            .setMediaId(item.mediaId)
            .setTitle(item.mediaMetadata.title)
            .setDescription(item.playbackProperties?.tag as? String)
            .build()
    }
}
