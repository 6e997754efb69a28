package com.zendelix.showcase;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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
    private int startedScreens;

    public AppConfig(Context context) {
        applicationContext = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);

        current = this;

        if (applicationContext instanceof Application) {
            ((Application) applicationContext).registerActivityLifecycleCallbacks(new ScreenCounter());
        }
    }

    /**
     * A session is active while one of the app's screens is started: a screen created then is not
     * the app's start.
     */
    public boolean isActive() {
        return startedScreens > 0;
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

    /** Counts the app's started screens. */
    private class ScreenCounter implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            startedScreens++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedScreens--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
