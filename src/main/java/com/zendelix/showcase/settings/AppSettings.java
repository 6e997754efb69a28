/*
 * Stores one flag, whether the skyline onboarding was seen, in the private app_settings
 * preferences; every instance opens the same file, so any instance reads what another wrote.
 */
package com.zendelix.showcase.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the app remembers about the user's first steps, kept in its own preferences.
 */
public class AppSettings {

    private static final String PREFERENCES_NAME = "app_settings";
    private static final String KEY_SKYLINE_ONBOARDING_SEEN = "skyline_onboarding_seen";

    private final SharedPreferences preferences;

    public AppSettings(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * False until set; after apply() the new value reads back at once, even before it is on disk.
     */
    public boolean isSkylineOnboardingSeen() {
        return preferences.getBoolean(KEY_SKYLINE_ONBOARDING_SEEN, false);
    }

    public void setSkylineOnboardingSeen(boolean seen) {
        preferences.edit().putBoolean(KEY_SKYLINE_ONBOARDING_SEEN, seen).apply();
    }
}
