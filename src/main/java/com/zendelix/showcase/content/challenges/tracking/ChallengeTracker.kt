package com.zendelix.showcase.content.challenges.tracking

import android.content.Context
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Watches the points of interest of the user's challenges: which of them lie within the check-in
 * radius of a location. Listeners are told when tracking starts (POIs set) and stops.
 */
class ChallengeTracker private constructor() {

    /** Told when the tracker starts or stops watching POIs. */
    interface ChallengeTrackerListener {
        fun onStartTracking()

        fun onStopTracking()
    }

    private val listeners = ArrayList<ChallengeTrackerListener>()
    private var pois: List<OoiSnippet> = emptyList()

    fun addListener(listener: ChallengeTrackerListener) {
        // A listener is registered only once, so repeated adds do not repeat its callbacks.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /** Watches these POIs from now on. */
    fun setPois(pois: List<OoiSnippet>) {
        // Copied, so later changes to the caller's list do not change what is watched.
        this.pois = ArrayList(pois)
        listeners.forEach { it.onStartTracking() }
    }

    /** The ids of the watched POIs within [CHECK_IN_RADIUS] meters of the location. */
    fun nearbyChallengeIds(location: ApiLocation): List<String> =
        pois.filter { poi -> poi.point != null && poi.point.distanceTo(location) <= CHECK_IN_RADIUS }.map { it.id }

    fun stop() {
        pois = emptyList()
        listeners.forEach { it.onStopTracking() }
        // Listeners are dropped after hearing the stop and must add themselves again before the
        // next start.
        listeners.clear()
    }

    companion object {
        /** Meters around a POI within which the user is checked in. */
        const val CHECK_IN_RADIUS = 100f

        @JvmStatic
        fun create(context: Context): ChallengeTracker = ChallengeTracker()
    }
}
