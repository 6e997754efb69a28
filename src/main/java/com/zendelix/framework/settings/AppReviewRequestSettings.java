package com.zendelix.framework.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * When to ask the user for an app store review. A request is due until the user has acted on one
 * (rated or sent feedback); a dismissed request waits {@link #DISMISS_PAUSE_DAYS} days, and after
 * {@link #MAX_DISMISSALS} dismissals the user is not asked again.
 */
public class AppReviewRequestSettings {

    static final int MAX_DISMISSALS = 3;
    static final long DISMISS_PAUSE_DAYS = 30;

    private static final String PREFERENCES = "app_review_request";
    private static final String KEY_HANDLED = "handled";
    private static final String KEY_DISMISS_COUNT = "dismiss_count";
    private static final String KEY_LAST_DISMISSED = "last_dismissed";

    private final SharedPreferences preferences;

    public AppReviewRequestSettings(Context context) {
        // The application context, so holding this object keeps no activity alive.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isRequestDue() {
        if (preferences.getBoolean(KEY_HANDLED, false)
                || preferences.getInt(KEY_DISMISS_COUNT, 0) >= MAX_DISMISSALS) {
            return false;
        }
        long lastDismissed = preferences.getLong(KEY_LAST_DISMISSED, 0L);
        // 0 means never dismissed; the pause is 30 days, 2,592,000,000 ms. A clock set back makes
        // the difference negative, and the request keeps waiting.
        return lastDismissed == 0L
                || System.currentTimeMillis() - lastDismissed >= TimeUnit.DAYS.toMillis(DISMISS_PAUSE_DAYS);
    }

    /** The user rated the app or sent feedback: no more requests. */
    public void markHandled() {
        // apply writes in the background, but the value is read back at once from the same
        // preferences.
        preferences.edit().putBoolean(KEY_HANDLED, true).apply();
    }

    /** The request was closed; counts it and starts the pause. */
    public void recordDismissed() {
        // Each call adds one; the third ends requests for good.
        preferences.edit()
                .putInt(KEY_DISMISS_COUNT, preferences.getInt(KEY_DISMISS_COUNT, 0) + 1)
                .putLong(KEY_LAST_DISMISSED, System.currentTimeMillis())
                .apply();
    }
}
