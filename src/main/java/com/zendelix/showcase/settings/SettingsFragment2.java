package com.zendelix.showcase.settings;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.zendelix.showcase.R;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;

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
        if ("logout".equals(preference.getKey())) {
            AlertDialogFragment.newBuilder()
                    .message(getString(R.string.alert_signout_basic))
                    .positiveButton(getString(R.string.ok))
                    .negativeButton(getString(R.string.cancel))
                    .build()
                    .show(requireParentFragment().getChildFragmentManager(), "logout_dialog");
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }
}
