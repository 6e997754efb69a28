package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.R

/**
 * The audio of a content object: the images that come with audio, and the playlist items made of
 * them (id = image id, title = image title, text as tag).
 */
object AudioGuideItems {

    /** The content's images that have audio to play, in their order; null when it has none. */
    @JvmStatic
    fun getAudioImages(ooiDetailed: OoiDetailed): List<Image>? =
        ooiDetailed.images?.filter { it.audioInfo?.isValid == true }?.takeIf { it.isNotEmpty() }

    /** The content (in full) has audio to play. */
    @JvmStatic
    fun isAudioGuideSnippet(snippet: OoiSnippet): Boolean = snippet is OoiDetailed && getAudioImages(snippet) != null

    /** Hands over one playlist item per image with audio; an image without a title is named "Audio guide". */
    @JvmStatic
    fun createMediaItems(images: List<Image>, context: Context, callback: (MutableList<MediaItem>) -> Unit) {
        // Filters again, so images without valid audio are skipped whatever the caller passes;
        // this keeps audioInfo non-null for the !! below.
        val items = images.filter { it.audioInfo?.isValid == true }.map { image ->
            MediaItem.Builder()
                .setMediaId(image.id)
                .setUri(image.audioInfo!!.url)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(image.title ?: context.getString(R.string.audio_guide)).build())
                .setTag(image.texts?.short)
                .build()
        }
        // The callback runs at once on the calling thread, even with an empty list.
        callback(items.toMutableList())
    }
}
