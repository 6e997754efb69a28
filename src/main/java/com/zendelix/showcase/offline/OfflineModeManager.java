package com.zendelix.showcase.offline;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Offline mode: while it is on, the app works with what is saved on the device. The state is kept
 * in its own preferences.
 */
public class OfflineModeManager {

    /**
     * Its own file, so the listeners registered below hear only offline mode keys.
     */
    private static final String PREFERENCES_NAME = "offline_mode";
    private static final String KEY_ENABLED = "offline_mode_enabled";
    private static final String KEY_AUTO_SWITCH = "offline_mode_auto_switch";

    private final SharedPreferences preferences;

    public OfflineModeManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public boolean isActive() {
        // Off until it has been set.
        return preferences.getBoolean(KEY_ENABLED, false);
    }

    public void toggle() {
        setEnabled(!isActive());
    }

    /** Whether the map may switch to a saved map that covers the view by itself (on unless turned off). */
    public boolean isAutoSwitchEnabled() {
        return preferences.getBoolean(KEY_AUTO_SWITCH, true);
    }

    public static boolean isOfflineModeActive(Context context) {
        // Android returns the same preferences instance for a name, so a new manager per call
        // reads the shared state.
        return new OfflineModeManager(context).isActive();
    }

    /** The listener hears every change of the offline mode settings. */
    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Android keeps these listeners weakly, so the caller has to hold a strong reference for
        // as long as it wants changes.
        new OfflineModeManager(context).preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        new OfflineModeManager(context).preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
