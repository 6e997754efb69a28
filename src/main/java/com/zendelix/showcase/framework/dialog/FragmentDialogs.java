package com.zendelix.showcase.framework.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/** The dialogs a screen shows over itself; the loading dialog is the one tagged {@link #TAG_LOADING}. */
public final class FragmentDialogs {

    public static final String TAG_LOADING = "loading";

    private final Fragment fragment;

    public FragmentDialogs(Fragment fragment) {
        this.fragment = fragment;
    }

    /** Takes the screen's loading dialog away, if it shows one. */
    public void hideLoading() {
        // A fragment that is not added may have no child fragment manager, and
        // getChildFragmentManager can throw then.
        if (!fragment.isAdded()) {
            return;
        }
        Fragment loading = fragment.getChildFragmentManager().findFragmentByTag(TAG_LOADING);
        // The instanceof check also covers no fragment having the tag. Dismissing with state loss
        // works after the state was saved.
        if (loading instanceof DialogFragment) {
            ((DialogFragment) loading).dismissAllowingStateLoss();
        }
    }
}
