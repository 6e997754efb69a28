package com.zendelix.showcase.buddybeacon

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.zendelix.showcase.R
import java.util.concurrent.TimeUnit

/**
 * The buddy beacon's settings and sending state, kept in the default preferences where the beacon's
 * preference screen writes them.
 */
class BuddyBeaconSettings(private val context: Context) {

    /**
     * The default preferences are shared with the beacon's preference screen, so the keys below
     * must match the screen's.
     */
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /** The user allows the beacon. */
    val isEnabled: Boolean
        get() = preferences.getBoolean(KEY_ENABLED, true)

    fun isServiceRunning(): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // From Android 8 on this lists only the app's own services, which is all this check looks
        // for.
        @Suppress("DEPRECATION")
        return activityManager.getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == BuddyBeaconService::class.java.name }
    }

    /**
     * Kept in the preferences so onAppStart can resume sending after the process ends; apply
     * writes in the background.
     */
    var isSending: Boolean
        get() = preferences.getBoolean(KEY_SENDING, false)
        set(value) = preferences.edit().putBoolean(KEY_SENDING, value).apply()

    /**
     * 0 until a beacon goes out, which getStatusText and hasPendingSend read as not sent.
     */
    var lastBeaconSentTime: Long
        get() = preferences.getLong(KEY_LAST_SENT, 0L)
        set(value) = preferences.edit().putLong(KEY_LAST_SENT, value).apply()

    /** Sending is on but no beacon has gone out yet. */
    fun hasPendingSend(): Boolean = isSending && lastBeaconSentTime <= 0L

    /** Minutes between two beacons. */
    val sendInterval: Int
        get() = preferences.getString(KEY_SEND_INTERVAL, null)?.toIntOrNull() ?: DEFAULT_SEND_INTERVAL

    /** Hours after which sending stops by itself; 0 means it does not. */
    val durationUntilInterval: Int
        get() = preferences.getString(KEY_DURATION_UNTIL_INTERVAL, null)?.toIntOrNull() ?: 0

    /** Sending that ends with the track recording is not stopped from the notification. */
    val isStopHidden: Boolean
        get() = getDurationType() == DurationType.AUTO

    /** How long the beacon sends: until stopped by hand, for an interval, or while a track is recorded. */
    enum class DurationType {
        MANUAL,
        INTERVAL,
        AUTO
    }

    /**
     * Stored as the lowercase name, e.g. "interval", matching setDurationType; a missing or
     * unknown value counts as MANUAL.
     */
    fun getDurationType(): DurationType =
        DurationType.values().firstOrNull { it.name.lowercase() == preferences.getString(KEY_DURATION_TYPE, null) }
            ?: DurationType.MANUAL

    fun setDurationType(type: DurationType) {
        preferences.edit().putString(KEY_DURATION_TYPE, type.name.lowercase()).apply()
    }

    /** Sets the hours after which sending stops ([durationUntilInterval]). */
    fun setIntervalMinutes(hours: Int) {
        // Stored as a string, e.g. 4 as "4", since durationUntilInterval parses a string and a
        // missing or non-number value counts as 0.
        preferences.edit().putString(KEY_DURATION_UNTIL_INTERVAL, hours.toString()).apply()
    }

    /** How long the beacon sends before it stops by itself, 0 when it does not. */
    fun getDurationMillis(): Long =
        if (getDurationType() == DurationType.INTERVAL) TimeUnit.HOURS.toMillis(durationUntilInterval.toLong()) else 0L

    /** The interval lengths the user steps through, around the chosen one. */
    fun getIntervalOptions(): IntervalOptions = IntervalOptions(durationUntilInterval)

    class IntervalOptions(private val hours: Int) {

        // Rounds up to the next listed length: 3 hours shows as 4, 0 as 1, anything above 24 as
        // 24.
        private val current: Int
            get() = INTERVAL_HOURS.firstOrNull { it >= hours } ?: INTERVAL_HOURS.last()

        // current is both the plural's quantity and its format argument, e.g. 4 picks the plural
        // form of 4 and shows "4".
        fun getTitle(context: Context): String =
            context.resources.getQuantityString(R.plurals.buddybeacon_share_interval_heading, current, current)

        fun getDescription(context: Context): String = context.getString(R.string.buddybeacon_share_interval_body)

        // At the ends the value stays: previous of 1 is 1, and with 3 stored (current 4) previous
        // is 2.
        fun previousValue(): Int = INTERVAL_HOURS.lastOrNull { it < current } ?: current

        // Next of 24 is 24; with 3 stored (current 4) next is 8.
        fun nextValue(): Int = INTERVAL_HOURS.firstOrNull { it > current } ?: current
    }

    /** Whether the user paused watching the buddy with this beacon id. */
    fun isPaused(beaconId: String): Boolean = beaconId in pausedIds()

    /** Stops showing where these buddies are until [startWatching]. */
    fun pauseWatching(beaconIds: Collection<String>) {
        // A new set is stored rather than the one getStringSet returned, which must not be
        // changed. An id already paused stays once.
        preferences.edit().putStringSet(KEY_PAUSED_IDS, pausedIds() + beaconIds).apply()
    }

    fun startWatching(beaconIds: Collection<String>) {
        // Ids that are not paused are ignored.
        preferences.edit().putStringSet(KEY_PAUSED_IDS, pausedIds() - beaconIds.toSet()).apply()
    }

    private fun pausedIds(): Set<String> = preferences.getStringSet(KEY_PAUSED_IDS, null).orEmpty()

    companion object {
        private const val KEY_PAUSED_IDS = "buddybeacon_pref_paused_ids"
        private const val KEY_ENABLED = "buddybeacon_pref_enabled"
        private const val KEY_SENDING = "buddybeacon_status_active"
        private const val KEY_LAST_SENT = "buddybeacon_last_sent_time"
        private const val KEY_SEND_INTERVAL = "buddybeacon_pref_sending_interval"
        // Minutes, used when no send interval is stored or it is not a number.
        private const val DEFAULT_SEND_INTERVAL = 5
        private const val KEY_DURATION_UNTIL_INTERVAL = "buddybeacon_pref_sending_duration_until_interval"
        private const val KEY_DURATION_TYPE = "buddybeacon_pref_sending_duration"
        // Must stay ascending: IntervalOptions relies on the order for rounding and stepping.
        private val INTERVAL_HOURS = listOf(1, 2, 4, 8, 12, 24)

        // SharedPreferences keeps only a weak reference to the listener, so the caller must hold
        // on to it.
        @JvmStatic
        fun register(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregister(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
