/*
 * Loads the preference screen for its root key and handles clicks: two keys open dialogs, four
 * open a module screen through the parent's navigation delegate, and every other key falls back to
 * the default handling. Each dialog is shown with the parent fragment's child manager under its
 * own tag.
 */
package com.zendelix.showcase.settings;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.zendelix.showcase.R;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.modules.ModulePreferenceFragment;
import com.zendelix.showcase.modules.ConnectedAccountsModule;
import com.zendelix.showcase.modules.NotificationsModule;
import com.zendelix.showcase.modules.PrivacySettingsModule;

/**
 * One screen of the app's preferences (R.xml.preferences from the root key of its arguments),
 * the child of a SettingsFragment3, which answers the dialogs that it shows.
 */
public class SettingsFragment2 extends BaseSettingsFragment {

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The dialog goes to the parent's child manager, and its tag tells the parent which
        // dialog's button was pressed.
        if ("version_info".equals(preference.getKey())) {
            AlertDialogFragment.newBuilder()
                    .message(AppVersionInfo.getDebugInfo(requireContext()))
                    .positiveButton(getString(R.string.ok))
                    .negativeButton(getString(R.string.settings_copy_version_info))
                    .build()
                    .show(requireParentFragment().getChildFragmentManager(), "version_info_dialog_fragment");
            // True marks the click as handled, so the default handling is skipped.
            return true;
        }
        if ("logout".equals(preference.getKey())) {
            AlertDialogFragment.newBuilder()
                    .message(getString(R.string.alert_signout_basic))
                    .positiveButton(getString(R.string.ok))
                    .negativeButton(getString(R.string.cancel))
                    .build()
                    .show(requireParentFragment().getChildFragmentManager(), "logout_dialog");
            return true;
        }
        // The parent must be a BaseFragment; any other parent fails with a ClassCastException at
        // the cast.
        final Fragment screen = screenOf(preference.getKey());
        if (screen != null) {
            ((BaseFragment) requireParentFragment()).getNavigationDelegate().navigateTo(screen, null);
            return true;
        }
        // Keys matched by none of the cases above, including a null key, get the default handling.
        return super.onPreferenceTreeClick(preference);
    }

    /** The screen that the preference with this key opens, or null. */
    @Nullable
    private static Fragment screenOf(String key) {
        // A new screen instance is built on every click; keys not listed give null.
        if ("privacy".equals(key)) {
            return PrivacySettingsModule.newInstance();
        } else if ("notifications".equals(key)) {
            return NotificationsModule.newInstance();
        } else if ("connected_accounts".equals(key)) {
            return ConnectedAccountsModule.newInstance();
        } else if ("buddybeacon".equals(key)) {
            return ModulePreferenceFragment.newInstance();
        }
        return null;
    }
}
