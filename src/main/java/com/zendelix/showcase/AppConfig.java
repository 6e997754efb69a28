package com.zendelix.showcase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.zendelix.showcase.framework.LayoutHelper;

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
     * Logging is on while the developer mode of the current session is on.
     */
    public static boolean isLogEnabled() {
        AppConfig config = current;

        return config != null && config.isDebugEnabled();
    }

    public static int logPriority() {
        return isLogEnabled() ? Log.VERBOSE : Log.WARN;
    }

    /** The system has a dark theme that the user can switch on (Android 10 and later). */
    public boolean isNightModeSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** The dark theme is on. */
    public boolean isNightModeActive() {
        return LayoutHelper.isDarkMode(applicationContext);
    }
}
