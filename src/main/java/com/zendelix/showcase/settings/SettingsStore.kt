/*
 * Stores one boolean per key in a private preference file, where an absent or false key counts as
 * pending. Every query name reduces to shouldShow, every marking name to markShown, and both
 * forgetting names to remove. So all callers share one state per key, whatever name they use.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * One-time hints, dialogs and onboarding pages, each under its own key. A key is pending until it
 * is marked: shouldShow and its other names are true for a pending key, isDismissed and its other
 * names once it is marked. The callers use several names for the same query and the same mark.
 */
class SettingsStore(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences("settings_store", Context.MODE_PRIVATE)

    /** True while the hint under [key] has not been marked. */
    fun shouldShow(key: String): Boolean = !preferences.getBoolean(key, false)

    fun needsWarning(key: String): Boolean = shouldShow(key)

    fun isEnabled(key: String): Boolean = shouldShow(key)

    /**
     * Returns true once the key is marked, which is the opposite of isEnabled for the same key.
     */
    fun isFlagEnabled(key: String): Boolean = isDismissed(key)

    fun getBoolean(key: String): Boolean = isDismissed(key)

    fun isDismissed(key: String): Boolean = !shouldShow(key)

    /**
     * Only markShown ever writes a key, and it always writes true, so this is true exactly while a
     * mark is stored and false again after remove.
     */
    fun contains(key: String): Boolean = isDismissed(key)

    /** Marks the hint under [key]: it is not shown again. */
    fun markShown(key: String) {
        // apply updates the in-memory value at once, so the next query sees the mark before the
        // disk write ends.
        preferences.edit().putBoolean(key, true).apply()
    }

    fun markSeen(key: String) = markShown(key)

    fun setFlag(key: String) = markShown(key)

    fun disable(key: String) = markShown(key)

    fun dismiss(key: String) = markShown(key)

    fun put(key: String) = markShown(key)

    /** Forgets the mark under [key]: the hint shows again. */
    fun remove(key: String) {
        // Deleting the entry, rather than writing false, lets the default of false in shouldShow
        // apply again.
        preferences.edit().remove(key).apply()
    }

    fun reset(key: String) = remove(key)
}
