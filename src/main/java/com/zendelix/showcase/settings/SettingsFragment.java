package com.zendelix.showcase.settings;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.zendelix.showcase.R;

/**
 * The buddy beacon's preference screen (R.xml.buddybeacon_preferences), the child of a
 * ModulePreferenceFragment; BuddyBeaconSettings reads what it writes.
 */
public class SettingsFragment extends BaseSettingsFragment {

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        // Replaces the empty screen of BaseSettingsFragment; rootKey picks a nested screen of the
        // XML.
        setPreferencesFromResource(R.xml.buddybeacon_preferences, rootKey);
    }
}
