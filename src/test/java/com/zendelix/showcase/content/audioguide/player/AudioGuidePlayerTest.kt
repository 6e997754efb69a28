package com.zendelix.showcase.content.audioguide.player

import org.robolectric.RuntimeEnvironment
import com.google.android.exoplayer2.MediaItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The guide pauses while a view plays an audio with its own player and goes on afterwards, but
 * only when it was playing before.
 */
@RunWith(RobolectricTestRunner::class)
class AudioGuidePlayerTest {

    @Test
    fun pausesForLocalPlaybackAndResumesOnlyWhatItPaused() {
        // Released in finally, so a failed assertion does not leave a live player to the tests
        // after this one.
        val guide = AudioGuidePlayer.getInstance(RuntimeEnvironment.getApplication())
        guide.initialize(null, null)
        try {
            // Setting a playlist starts playback straight away; the URI does not need to load for
            // playWhenReady to be true.
            guide.setPlaylist(listOf(MediaItem.Builder().setMediaId("a1").setUri("http://127.0.0.1:9/a1.mp3").build()))
            assertEquals(true, guide.player!!.playWhenReady)

            guide.onLocalPlaybackStarted()
            assertEquals(false, guide.player!!.playWhenReady)
            guide.onLocalPlaybackEnded()
            assertEquals(true, guide.player!!.playWhenReady)

            // Paused by the user before local playback begins, so its end must leave the guide
            // paused.
            guide.pause()
            guide.onLocalPlaybackStarted()
            guide.onLocalPlaybackEnded()
            assertEquals(false, guide.player!!.playWhenReady)
        } finally {
            guide.release()
        }
    }
}
