package com.zendelix.showcase.content.audioguide.player

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * The audio guide's settings: whether the user switched the guide on.
 */
class AudioGuidePlayer2(private val context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * The guide is off until the user switches it on.
     */
    fun isEnabled(): Boolean = preferences.getBoolean(KEY_ENABLED, false)

    fun setEnabled(enabled: Boolean) {
        // Registered listeners are told of the change.
        preferences.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * The guide can run when it is switched on and the app may use the location it plays by.
     */
    fun isAvailable(): Boolean = isEnabled() &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** The id of the audio the guide plays now, null when none. */
    fun getCurrentId(): String? = AudioGuidePlayer.getInstance(context).getCurrentItem()?.mediaId

    companion object {
        /** Tells the listener about changes of the guide's settings. */
        @JvmStatic
        fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            // SharedPreferences holds its listeners only weakly, so the caller must keep its own
            // reference or the listener may stop being called.
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener)
        }

        private const val PREFERENCES_NAME = "audio_guide"
        /**
         * Renaming either constant loses every user's saved setting.
         */
        private const val KEY_ENABLED = "audioguide_status_active"
    }
}
