package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.audio.AudioAttributes
import com.zendelix.framework.util.SingletonHolderBase

/**
 * The audio attributes every audio player of the app plays with: music, as media, so players take
 * and give back the audio focus in turn.
 */
class AudioAttributesProvider private constructor(context: Context) {

    /**
     * Built once; every caller gets the same attributes.
     */
    private val audioAttributes: AudioAttributes = AudioAttributes.Builder()
        .setContentType(C.CONTENT_TYPE_MUSIC)
        .setUsage(C.USAGE_MEDIA)
        .build()

    fun getAudioAttributes(): AudioAttributes = audioAttributes

    /**
     * The holder creates one instance and hands out that one.
     */
    companion object : SingletonHolderBase<AudioAttributesProvider, Context>(::AudioAttributesProvider)
}
