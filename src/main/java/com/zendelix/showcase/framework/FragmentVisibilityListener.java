/*
 * Reports fragment visibility through LocalBroadcastManager. notifyShown and notifyHidden send an
 * intent whose action says shown or hidden and whose extra holds the fragment class. onReceive
 * reads that class back and passes it to the matching callback. A subclass must be registered on
 * the same LocalBroadcastManager with createIntentFilter, which matches both actions. These
 * broadcasts stay inside the app's process.
 */
package com.zendelix.showcase.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Hears, through the local broadcasts, which screen fragments are shown and hidden: each
 * {@link BaseFragment} tells when it starts and stops.
 */
public abstract class FragmentVisibilityListener extends BroadcastReceiver {

    private static final String ACTION_SHOWN = "com.zendelix.showcase.FRAGMENT_SHOWN";
    private static final String ACTION_HIDDEN = "com.zendelix.showcase.FRAGMENT_HIDDEN";
    private static final String EXTRA_CLASS = "fragment_class";

    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter(ACTION_SHOWN);
        filter.addAction(ACTION_HIDDEN);
        return filter;
    }

    public static void notifyShown(Context context, Class<? extends BaseFragment> clazz) {
        send(context, ACTION_SHOWN, clazz);
    }

    public static void notifyHidden(Context context, Class<? extends BaseFragment> clazz) {
        send(context, ACTION_HIDDEN, clazz);
    }

    private static void send(Context context, String action, Class<? extends BaseFragment> clazz) {
        // Class is Serializable, so the class travels as a serializable extra that onReceive reads
        // back.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action).putExtra(EXTRA_CLASS, clazz));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        Object clazz = intent.getSerializableExtra(EXTRA_CLASS);
        // Returns early when the extra is missing (null) or holds something other than a Class.
        if (!(clazz instanceof Class)) {
            return;
        }
        // Intents with any other action are ignored.
        if (ACTION_SHOWN.equals(intent.getAction())) {
            onFragmentShown((Class<? extends BaseFragment>) clazz);
        } else if (ACTION_HIDDEN.equals(intent.getAction())) {
            onFragmentHidden((Class<? extends BaseFragment>) clazz);
        }
    }

    /**
     * Both callbacks do nothing by default, so a subclass overrides only the ones it needs.
     */
    public void onFragmentShown(Class<? extends BaseFragment> clazz) {
    }

    public void onFragmentHidden(Class<? extends BaseFragment> clazz) {
    }
}
