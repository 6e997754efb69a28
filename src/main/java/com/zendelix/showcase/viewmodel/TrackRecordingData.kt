package com.zendelix.showcase.viewmodel

/**
 * What the track recorder's screens are told about its loading work.
 */
class TrackRecordingData {

    /** Whether something (e.g. a template route) is loading, idle, or failed to load. */
    enum class LoadingState {
        BUSY, IDLE, ERROR
    }
}
