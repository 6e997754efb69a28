/*
 * Each track method builds an event name and a parameter map and passes them to log. log hands
 * them to AppLogger only while both the user's setting (trackingEnabled) and the pause flag
 * (trackingActive) allow it. trackingEnabled starts false and stays false until init or
 * setTrackingEnabled sets it, so events logged before then are dropped. The error-reporting
 * setting is only stored and read here, and log never checks it.
 */
package com.zendelix.showcase

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

/**
 * The app's analytics. This build has no analytics service: a tracked event goes to the app log,
 * and only while the user allows tracking (privacy settings) and no screen has paused it.
 */
object AnalyticsTracker {

    /**
     * Both settings default to true when nothing is stored yet, so on a fresh install tracking is
     * on once init has run.
     */
    private const val KEY_TRACKING_ENABLED = "analytics_tracking_enabled"
    private const val KEY_ERROR_REPORTING_ENABLED = "analytics_error_reporting_enabled"

    /** What the user allows, read from the settings. */
    private var trackingEnabled = false

    /** Off while a screen pauses tracking (see [disableTracking]). */
    private var trackingActive = true

    /**
     * Where a Pro offer was seen or clicked, or which Pro feature was used.
     */
    enum class AnalyticsEvent(val value: String) {
        OFFLINE_DOWNLOAD("offline_download"),
        MAP_LAYER_BANNER("map_layer_banner"),
        MAP_LAYER_PRO_FEATURE("map_layer_pro_feature"),
        MY_PAGE("my_page"),
        MY_MAP("my_map"),
        CREATE_LIST("create_list"),
        SNIPPET_LIST("snippet_list"),
        SETTINGS("settings"),
        COORDINATES("coordinates"),
        FLIGHT_VIDEO_PRO_PLUS("flight_video_pro_plus"),
        FLIGHT_VIDEO_PRO_AND_PRO_PLUS("flight_video_pro_and_pro_plus")
    }

    @JvmStatic
    fun init(context: Context) {
        // Must run before the first event that should be logged; until then every event is
        // dropped.
        trackingEnabled = isEnabled(context)
    }

    @JvmStatic
    fun isEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_TRACKING_ENABLED, true)

    @JvmStatic
    fun setTrackingEnabled(context: Context, enabled: Boolean) {
        // apply writes to disk in the background, and the in-memory flag is set at once, so the
        // very next event already follows the new choice.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_TRACKING_ENABLED, enabled).apply()
        trackingEnabled = enabled
    }

    @JvmStatic
    fun isErrorReportingEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ERROR_REPORTING_ENABLED, true)

    @JvmStatic
    fun setErrorReportingEnabled(context: Context, enabled: Boolean) {
        // Only stored; no tracking path here checks this setting.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_ERROR_REPORTING_ENABLED, enabled).apply()
    }

    /** Resumes tracking after [disableTracking]; what the user allows still holds. */
    @JvmStatic
    fun enableTracking() {
        trackingActive = true
    }

    /** Pauses tracking, e.g. while the audio guide plays. */
    @JvmStatic
    fun disableTracking() {
        // A plain flag, not a counter: if two screens pause tracking and one resumes it, tracking
        // is on again.
        trackingActive = false
    }

    /**
     * A screen view, named by [screenName] or else by the fragment's class.
     */
    @JvmStatic
    @JvmOverloads
    fun trackScreen(screenName: String? = null, fragment: Fragment? = null) {
        // For example, trackScreen(fragment = f) with f a MapFragment logs {screen=MapFragment}.
        // With neither argument given, it logs {screen=null}.
        log("screen_view", mapOf("screen" to (screenName ?: fragment?.javaClass?.simpleName)))
    }

    @JvmStatic
    fun track(event: AnalyticsEvent) = log("pro_feature", mapOf("origin" to event.value))

    @JvmStatic
    fun trackConversion(event: AnalyticsEvent) = log("pro_conversion", mapOf("origin" to event.value))

    @JvmStatic
    fun trackImpression(event: AnalyticsEvent) = log("pro_impression", mapOf("origin" to event.value))

    @JvmStatic
    fun trackClick(event: AnalyticsEvent) = log("pro_click", mapOf("origin" to event.value))

    @JvmStatic
    fun trackView(event: AnalyticsEvent) = log("pro_view", mapOf("origin" to event.value))

    @JvmStatic
    @JvmOverloads
    fun trackPaywall(type: String? = null, categoryId: String? = null, id: String? = null, title: String? = null) =
        log("paywall", mapOf("type" to type, "category" to categoryId, "id" to id, "title" to title))

    @JvmStatic
    fun trackAccess(type: String?, categoryId: String?, id: String?, title: String?) =
        log("premium_access", mapOf("type" to type, "category" to categoryId, "id" to id, "title" to title))

    @JvmStatic
    fun trackPaywallClick() = log("paywall_click", emptyMap())

    @JvmStatic
    fun trackSuggestionSelected(query: String?, title: String?) =
        log("suggestion_selected", mapOf("query" to query, "title" to title))

    @JvmStatic
    fun trackShopOpened(categoryTitle: String?, url: String?) =
        log("shop_opened", mapOf("category" to categoryTitle, "url" to url))

    @JvmStatic
    fun trackChallenge(id: String?, title: String?) = log("challenge_opened", mapOf("id" to id, "title" to title))

    @JvmStatic
    fun trackChallengeSignup(id: String?, title: String?) = log("challenge_signup", mapOf("id" to id, "title" to title))

    @JvmStatic
    fun trackChallengeLeave(id: String?, title: String?) = log("challenge_leave", mapOf("id" to id, "title" to title))

    @JvmStatic
    fun trackFeaturedClick() = log("challenges_featured_click", emptyMap())

    @JvmStatic
    fun trackMyChallenges() = log("my_challenges", emptyMap())

    @JvmStatic
    fun trackAllChallengesClick() = log("challenges_all_click", emptyMap())

    @JvmStatic
    fun trackNavigationStart() = log("navigation_start", emptyMap())

    @JvmStatic
    fun trackNavigationAbort() = log("navigation_abort", emptyMap())

    @JvmStatic
    fun trackRerouting() = log("navigation_rerouting", emptyMap())

    @JvmStatic
    fun onDestinationReached() = log("navigation_destination_reached", emptyMap())

    @JvmStatic
    fun trackLogin() = log("login", emptyMap())

    @JvmStatic
    fun trackLowStorage() = log("low_storage", emptyMap())

    @JvmStatic
    fun trackImageCapture() = log("image_capture", emptyMap())

    @JvmStatic
    fun trackGpxImport() = log("gpx_import", emptyMap())

    @JvmStatic
    fun trackSkylineUnavailable() = log("skyline_unavailable", emptyMap())

    @JvmStatic
    fun trackLocationShown() = log("location_shown", emptyMap())

    @JvmStatic
    fun trackLocationShared() = log("location_shared", emptyMap())

    /**
     * Parameters are printed through the map's toString, in mapOf order, with null values shown as
     * null.
     */
    private fun log(event: String, parameters: Map<String, String?>) {
        if (trackingEnabled && trackingActive) {
            AppLogger.log("analytics $event $parameters")
        }
    }

    /**
     * Takes free-form event names: trackEvent logs the name as given, with no parameters, under
     * the same two flags as every other event.
     */
    object Analytics {

        @JvmStatic
        fun trackEvent(name: String) {
            log(name, emptyMap())
        }

        @JvmStatic
        fun trackShare(id: String, title: String?, type: String, categoryId: String?, target: String) {
            // In Kotlin, id, type and target cannot be null, while title and category may appear
            // as null in the log.
            log("share", mapOf("id" to id, "title" to title, "type" to type, "category" to categoryId, "target" to target))
        }
    }
}
