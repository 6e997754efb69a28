package com.zendelix.showcase.framework;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.zendelix.showcase.R;

/**
 * The app's notifications and the permission to post them.
 */
public class NotificationHelper {

    /**
     * The permission result comes back to the activity's onRequestPermissionsResult under this
     * code.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 4711;

    /** The track recorder's reminder of a recording paused for a long time. */
    private static final int NOTIFICATION_ID_LONG_PAUSE = 11;

    private NotificationHelper() {
    }

    /**
     * The user is acting in the app: the reminder of a long paused recording has done its job.
     */
    public static void onUserInteraction(Context context) {
        if (context != null) {
            // Only the long-pause reminder is removed; other notifications stay.
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID_LONG_PAUSE);
        }
    }

    /**
     * Removes the app's notifications that are shown.
     */
    public static void clearNotifications(Context context) {
        if (context != null) {
            // This also removes the long-pause reminder.
            NotificationManagerCompat.from(context).cancelAll();
        }
    }

    /**
     * Asks for the permission to post notifications (Android 13 and later) unless it is granted;
     * the context must belong to an activity, otherwise nothing is asked.
     */
    public static void showNotificationPermission(Context context) {
        // Below Android 13 no runtime permission is needed, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Walks through wrappers such as ContextThemeWrapper to the activity. It stops at the
        // first context that is not a wrapper.
        Context base = context;
        while (!(base instanceof Activity) && base instanceof ContextWrapper) {
            base = ((ContextWrapper) base).getBaseContext();
        }

        if (base instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) base, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
        }
    }

    /**
     * Tells briefly that maps saved on the device are there for the offline mode.
     */
    public static void showNotification(Context context) {
        if (context != null) {
            // This is a toast, not a system notification, so it needs no permission.
            Toast.makeText(context, R.string.offline_mode_offline_maps_available, Toast.LENGTH_LONG).show();
        }
    }
}
