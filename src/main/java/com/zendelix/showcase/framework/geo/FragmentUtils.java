package com.zendelix.showcase.framework.geo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The one check a fragment passes before it touches its views, its child fragment manager or
 * commits a transaction.
 */
public class FragmentUtils {

    private FragmentUtils() {
    }

    /**
     * True while the fragment is added to a living activity, is not being removed and has not saved
     * its state yet, so a transaction committed now does not throw.
     */
    public static boolean isAttached(Fragment fragment) {
        // Null counts as not attached.
        if (fragment == null || !fragment.isAdded() || fragment.isDetached() || fragment.isRemoving()) {
            return false;
        }
        FragmentActivity activity = fragment.getActivity();
        // isStateSaved is checked last. Once it is true, commit() throws IllegalStateException.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed()
                && !fragment.isStateSaved();
    }
}
