package com.zendelix.showcase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

/**
 * The app's session settings, read from the default preferences. The application builds one at
 * start; the static log switches read that one.
 */
public class AppConfig {

    private static AppConfig current;

    private final Context applicationContext;
    private final SharedPreferences preferences;

    public AppConfig(Context context) {
        applicationContext = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);

        current = this;
    }

    /**
     * Debug options follow the developer mode setting.
     */
    public boolean isDebugEnabled() {
        return preferences.getBoolean(applicationContext.getString(R.string.preference_key_developer_mode), false);
    }

    /**
     * Titles are prefixed with the object's id while the developer mode and its "show ids" setting
     * are on.
     */
    public boolean isShowIdsEnabled() {
        return isDebugEnabled() && preferences.getBoolean(applicationContext.getString(R.string.preference_key_developer_show_ids), false);
    }

    /**
     * Logging is on while the developer mode of the current session is on.
     */
    public static boolean isLogEnabled() {
        AppConfig config = current;

        return config != null && config.isDebugEnabled();
    }

    public static int logPriority() {
        return isLogEnabled() ? Log.VERBOSE : Log.WARN;
    }
}
