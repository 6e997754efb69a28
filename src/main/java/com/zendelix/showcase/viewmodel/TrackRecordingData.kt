package com.zendelix.showcase.viewmodel

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox

/**
 * What the track recorder's screens are told about its loading work.
 */
class TrackRecordingData {

    /** Whether something (e.g. a template route) is loading, idle, or failed to load. */
    enum class LoadingState {
        BUSY, IDLE, ERROR
    }

    /** Where a screen's map is to move: to the bounds when given, else to the location. */
    class MapTarget(val bounds: BoundingBox?, val location: ApiLocation?)
}
