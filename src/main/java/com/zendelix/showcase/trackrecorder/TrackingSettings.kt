package com.zendelix.showcase.trackrecorder

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.datacollector.DataCollector.CollectorState

/**
 * The track recorder's settings and state, kept in their own preferences: the recording state last
 * saved by the recorder service, the template mode and whether navigation speaks.
 */
class TrackingSettings(context: Context) {

    /**
     * Always the application context's preferences, so every instance and the static listener
     * calls share one store.
     */
    private val preferences: SharedPreferences = preferences(context)

    /** The recording state the service saved last, STOPPED when none was saved. */
    val savedState: CollectorState
        get() = preferences.getString(KEY_STATE, null)?.let { CollectorState.valueOf(it) } ?: CollectorState.STOPPED

    /**
     * Stored by enum name: after a CollectorState value is renamed, valueOf throws on a name saved
     * before.
     */
    fun saveState(state: CollectorState) {
        preferences.edit().putString(KEY_STATE, state.name).apply()
    }

    /** Whether a recording is running or paused (the state the service saved). */
    fun isRecording(): Boolean = savedState != CollectorState.STOPPED

    /** The id of the track being recorded, null while nothing is recorded. */
    fun currentTrackId(): String? = if (isRecording()) preferences.getString(KEY_TRACK_ID, null) else null

    /**
     * A null id removes the key. The id outlives a stopped recording, but currentTrackId hides it
     * while the state is STOPPED.
     */
    fun saveCurrentTrackId(id: String?) {
        preferences.edit().putString(KEY_TRACK_ID, id).apply()
    }

    /**
     * Stored by enum name, as the state is: a renamed mode makes the saved name unreadable.
     */
    fun saveTemplateMode(mode: TrackRecorder.TemplateMode) {
        preferences.edit().putString(KEY_TEMPLATE_MODE, mode.name).apply()
    }

    /** The template mode saved last, null when none was saved. */
    fun getTemplateMode(): TrackRecorder.TemplateMode? =
        preferences.getString(KEY_TEMPLATE_MODE, null)?.let { TrackRecorder.TemplateMode.valueOf(it) }

    /** Whether the recording navigates along its template. */
    fun hasActiveNavigation(): Boolean = getTemplateMode() == TrackRecorder.TemplateMode.NAVIGATION

    /**
     * Navigation speaks unless it was turned off: true when never set.
     */
    fun isTtsEnabled(): Boolean = preferences.getBoolean(KEY_TTS, true)

    fun setTtsEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_TTS, enabled).apply()
    }

    companion object {
        private const val KEY_STATE = "collector_state"
        private const val KEY_TEMPLATE_MODE = "template_mode"
        private const val KEY_TTS = "navigation_tts_enabled"
        private const val KEY_TRACK_ID = "current_track_id"

        private fun preferences(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences("tracking_settings", Context.MODE_PRIVATE)

        /**
         * SharedPreferences holds its listeners weakly, so the caller must keep a reference for as
         * long as it listens.
         */
        @JvmStatic
        fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            preferences(context).registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            preferences(context).unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
