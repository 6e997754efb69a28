/*
 * Wraps the preference list in a frame with a loading view stacked over it; setLoading and
 * isLoading work only while the view exists and do nothing, or answer false, once it is gone.
 */
package com.zendelix.showcase.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;

import com.zendelix.showcase.framework.views.LoadingStateView;

/**
 * A settings screen built in code, with a loading state shown over its list.
 */
public class BaseSettingsFragment extends PreferenceFragmentCompat {

    private LoadingStateView loadingStateView;

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        // Starts with an empty screen; subclasses override this to load their preferences from
        // XML.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(inflater.getContext());
        // The list is added first, so the loading view added after it is drawn on top.
        root.addView(super.onCreateView(inflater, root, savedInstanceState));

        loadingStateView = new LoadingStateView(inflater.getContext());
        root.addView(loadingStateView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that setLoading and isLoading do nothing afterwards instead of touching a
        // view that is gone.
        loadingStateView = null;
    }

    /** The loading state over the list, null without a view. */
    public LoadingStateView getLoadingStateView() {
        return loadingStateView;
    }

    public boolean isLoading() {
        // False when there is no view.
        return loadingStateView != null && loadingStateView.getState().isBusy();
    }

    /** Shows the progress over the list, or hides the loading state. */
    public void setLoading(boolean loading) {
        if (loadingStateView != null) {
            loadingStateView.setState(loading ? LoadingStateView.State.BUSY : LoadingStateView.State.IDLE);
        }
    }
}
