package com.zendelix.showcase

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * The app's analytics. This build has no analytics service: a tracked event goes to the app log,
 * and only while the user allows tracking.
 */
object AnalyticsTracker {

    private const val KEY_TRACKING_ENABLED = "analytics_tracking_enabled"

    private var trackingEnabled = false

    @JvmStatic
    fun init(context: Context) {
        trackingEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_TRACKING_ENABLED, true)
    }

    private fun track(event: String, parameters: Map<String, String?>) {
        if (trackingEnabled) {
            AppLogger.log("analytics $event $parameters")
        }
    }

    object Analytics {

        @JvmStatic
        fun trackShare(id: String, title: String?, type: String, categoryId: String?, target: String) {
            track("share", mapOf("id" to id, "title" to title, "type" to type, "category" to categoryId, "target" to target))
        }
    }
}
