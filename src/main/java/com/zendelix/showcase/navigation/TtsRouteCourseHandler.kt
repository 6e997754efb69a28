/*
 * Turns route course updates into spoken navigation. setUp creates the speech engine once; its
 * init callback marks it ready, and shutdown frees it. onRouteCourseUpdated announces leaving the
 * route once per stretch off it, and each crossing's sign once within 50 m. onRouteChanged resets
 * that state and speaks an end message when a route is dropped. speak drops anything while the
 * engine is not ready or speech is turned off.
 */
package com.zendelix.showcase.navigation

import android.content.Context
import android.location.Location
import android.speech.tts.TextToSpeech
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.R
import com.zendelix.showcase.trackrecorder.TrackingSettings

/**
 * Speaks navigation while a route is followed and speech is on in the tracking settings: each
 * crossing's sign once it is near, leaving the route, and the route's end.
 */
class TtsRouteCourseHandler(private val context: Context) : DataCollector.CollectorListener, RouteCourseManager.Listener {

    private val settings = TrackingSettings(context)
    private var textToSpeech: TextToSpeech? = null
    /**
     * Set asynchronously by the engine's init callback; until then speak is silent.
     */
    private var ready = false
    /**
     * The crossing last announced, compared by identity so each crossing is spoken only once.
     */
    private var announcedCrossing: Any? = null
    /**
     * True while off the route, so the off-route message is said once, not on every update.
     */
    private var offRoute = false

    fun setUp() {
        // Repeated setUp calls keep the one engine instead of creating another.
        if (textToSpeech == null) {
            // The application context keeps the engine from holding on to the caller's context.
            textToSpeech = TextToSpeech(context.applicationContext) { status -> ready = status == TextToSpeech.SUCCESS }
        }
    }

    fun shutdown() {
        textToSpeech?.shutdown()
        textToSpeech = null
        // Resetting ready keeps speak silent until setUp builds a new engine.
        ready = false
    }

    private fun speak(text: String?) {
        if (text.isNullOrBlank() || !ready || !settings.isTtsEnabled()) {
            return
        }
        // QUEUE_ADD plays after whatever is being said; the text doubles as the utterance id.
        textToSpeech?.speak(text, TextToSpeech.QUEUE_ADD, null, text)
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        if (!routeCourse.onRoute) {
            // Three off-route updates in a row give one message; coming back on route clears the
            // flag, so the next departure is spoken again.
            if (!offRoute) {
                offRoute = true
                speak(context.getString(R.string.nav_dashboard_notonroute))
            }
            return
        }
        offRoute = false
        val next = routeCourse.nextCrossing(OutputChannel.UI) ?: return
        // At 80 m nothing is said, at 45 m the sign is spoken, and at 20 m the same crossing
        // object is skipped; a sign without text reaches speak as null and is dropped.
        if (next.distance <= ANNOUNCE_DISTANCE && next.crossing !== announcedCrossing) {
            announcedCrossing = next.crossing
            speak(next.crossing.announcement?.sign?.text)
        }
    }

    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        announcedCrossing = null
        offRoute = false
        // The end is spoken only when a route goes away; the message depends on whether the
        // destination was reached. The resets above let a new route's crossings be announced
        // afresh.
        if (oldRoute != null && newRoute == null) {
            speak(context.getString(if (destinationReached) NavigationUtils.ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID else NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID))
        }
    }

    override fun onStateChanged(previous: DataCollector.CollectorState, current: DataCollector.CollectorState) {
        // Any state other than STARTED drops the current and queued speech.
        if (current != DataCollector.CollectorState.STARTED) {
            textToSpeech?.stop()
        }
    }

    override fun onDataUpdated(data: DataCollectorBundle) {}

    override fun onLocationsUpdated(locations: List<Location>) {}

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}

    private companion object {
        /** Meters before a crossing at which its sign is spoken. */
        const val ANNOUNCE_DISTANCE = 50.0
    }
}
