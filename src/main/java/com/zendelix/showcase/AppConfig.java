package com.zendelix.showcase;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.trackrecorder.TrackingSettings;

/**
 * The app's session settings, read from the default preferences. The application builds one at
 * start; the static log switches read that one.
 */
public class AppConfig {

    /** Search-box commands start with this. */
    private static final String COMMAND_PREFIX = "#";

    /**
     * The last config built. The static log switches read it; while none is built, logging is off.
     */
    private static AppConfig current;

    private final Context applicationContext;
    private final SharedPreferences preferences;
    private int startedScreens;

    public AppConfig(Context context) {
        applicationContext = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);

        // Set first, so the log switches follow this config from here on.
        current = this;

        // Only an Application can count screens. With any other context the count stays 0 and
        // isActive is always false.
        if (applicationContext instanceof Application) {
            ((Application) applicationContext).registerActivityLifecycleCallbacks(new ScreenCounter());
        }
    }

    /**
     * A session is active while one of the app's screens is started: a screen created then is not
     * the app's start.
     */
    public boolean isActive() {
        // Android starts the next screen before it stops the previous one, so the count stays
        // above 0 while the user moves between screens.
        return startedScreens > 0;
    }

    /**
     * Lists show no ads to a signed-in user with a Pro membership.
     */
    public boolean isAdFree() {
        final User user = applicationContext instanceof Application
                ? CurrentUserHolder.getInstance((Application) applicationContext).getValue() : null;
        // A user who is not signed in, or has no membership, is shown ads.
        return user != null && user.getMembership() != null && user.getMembership().isProUser();
    }

    /**
     * Debug options follow the developer mode setting.
     */
    public boolean isDebugEnabled() {
        // The developer mode is off until it is switched on.
        return preferences.getBoolean(applicationContext.getString(R.string.preference_key_developer_mode), false);
    }

    /**
     * The buddy beacon may send every few seconds, not only every minute, in developer mode.
     */
    public boolean allowsShortBeaconInterval() {
        return isDebugEnabled();
    }

    /**
     * Someone is signed in: the SDK holds their token.
     */
    public boolean isLoggedIn() {
        // This tests only that a token is stored, not that the server still accepts it.
        return applicationContext.getSharedPreferences(BaseApiX.STORE_NAME, Context.MODE_PRIVATE)
                .getString(BaseApiX.KEY_TOKEN, null) != null;
    }

    /**
     * Developer option: navigation routes are followed as given, not snapped to the path network.
     */
    public boolean isSkipSnapToNetworkEnabled() {
        return isDebugEnabled() && preferences.getBoolean(applicationContext.getString(R.string.preference_key_developer_skip_snap_to_network), false);
    }

    /**
     * Developer option: the track recorder takes every location fix, however inaccurate (e.g.
     * simulated ones).
     */
    public boolean isSimulationMode() {
        return isDebugEnabled() && preferences.getBoolean(applicationContext.getString(R.string.preference_key_developer_simulation_mode), false);
    }

    /** The track recorder asks the GPS less often, to save battery. */
    public boolean isEcoMode() {
        return preferences.getBoolean(applicationContext.getString(R.string.preference_key_tracking_eco_mode), false);
    }

    /** Whether a recording runs that navigates along its template (the track recorder's saved state). */
    public boolean isNavigating() {
        // A new TrackingSettings on each call reads the saved state as it is now.
        TrackingSettings trackingSettings = new TrackingSettings(applicationContext);
        return trackingSettings.isRecording() && trackingSettings.hasActiveNavigation();
    }

    /** Developer option: the map shows its camera, bounds and scale as text. */
    public boolean isMapInformationShown() {
        return isDebugEnabled() && preferences.getBoolean(applicationContext.getString(R.string.preference_key_app_developer_show_map_information), false);
    }

    /** Developer option: the map's frame rate, or -1 for the map's own. */
    public int getCustomMapViewFps() {
        if (!isDebugEnabled()) {
            return -1;
        }
        try {
            // The preference is stored as text: "60" gives 60, and text that is no number gives
            // -1.
            return Integer.parseInt(preferences.getString(applicationContext.getString(R.string.preference_key_app_developer_custom_map_view_fps), "-1"));
        } catch (NumberFormatException e) {
            return -1;
        }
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
        // In developer mode everything is logged, otherwise warnings and errors only.
        return isLogEnabled() ? Log.VERBOSE : Log.WARN;
    }

    /**
     * Text that starts like a search-box command is no search: it is not forwarded while typed.
     */
    public static boolean isIgnoredQuery(String text) {
        // E.g. "#abc" is taken as a command and not forwarded as a search.
        return text != null && text.startsWith(COMMAND_PREFIX);
    }

    /**
     * Applies a search-box command: the developer-mode command switches the developer mode.
     *
     * @return whether the query was such a command
     */
    public boolean handleQuery(String query) {
        // The trimmed query must equal the command text exactly, case included; any other query is
        // a search.
        if (query == null || !query.trim().equals(applicationContext.getString(R.string.search_command_developer_mode))) {
            return false;
        }
        // Each time the command is entered, the developer mode flips. apply() updates the
        // preferences in memory at once, so isDebugEnabled sees the new value right away.
        preferences.edit()
                .putBoolean(applicationContext.getString(R.string.preference_key_developer_mode), !isDebugEnabled())
                .apply();
        return true;
    }

    /** The system has a dark theme that the user can switch on (Android 10 and later). */
    public boolean isNightModeSupported() {
        // Q is Android 10 (API level 29).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** The dark theme is on. */
    public boolean isNightModeActive() {
        return LayoutHelper.isDarkMode(applicationContext);
    }

    /** Counts the app's started screens. */
    private class ScreenCounter implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            // Every start is matched by a stop, so the count is the number of started screens.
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
