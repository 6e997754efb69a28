package com.zendelix.showcase.content.audioguide.ui

/**
 * Told which audio an audio controller shows now (null when none).
 */
interface AudioGuideListener {
    fun audioMediaIdChanged(mediaId: String?)
}
