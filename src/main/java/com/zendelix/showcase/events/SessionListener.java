package com.zendelix.showcase.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Hears, through the local broadcasts, that the user's session changed (signed in or out).
 */
public abstract class SessionListener extends BroadcastReceiver {

    /**
     * Sent and received only through LocalBroadcastManager, so it stays inside the app's process.
     */
    private static final String ACTION_SESSION_CHANGED = "com.zendelix.showcase.SESSION_CHANGED";

    /**
     * Register with this filter on LocalBroadcastManager to hear notifySessionChanged.
     */
    public static IntentFilter createIntentFilter() {
        return new IntentFilter(ACTION_SESSION_CHANGED);
    }

    /** Tells every registered listener that the session changed. */
    public static void notifySessionChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_SESSION_CHANGED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, in case the receiver is registered with a wider filter.
        if (ACTION_SESSION_CHANGED.equals(intent.getAction())) {
            onSessionChanged();
        }
    }

    public abstract void onSessionChanged();
}
