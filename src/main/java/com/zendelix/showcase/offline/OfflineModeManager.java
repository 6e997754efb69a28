package com.zendelix.showcase.offline;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Offline mode: while it is on, the app works with what is saved on the device. The state is kept
 * in its own preferences.
 */
public class OfflineModeManager {

    private static final String PREFERENCES_NAME = "offline_mode";
    private static final String KEY_ENABLED = "offline_mode_enabled";

    private final SharedPreferences preferences;

    public OfflineModeManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }
}
