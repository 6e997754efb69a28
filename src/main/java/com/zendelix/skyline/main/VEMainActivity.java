package com.zendelix.skyline.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zendelix.skyline.SkylineLaunchConfig;

/**
 * Stands in for the entry activity of the Skyline camera feature, a separate program: only the
 * launch intent is built here. The class is not declared in the manifest.
 */
public class VEMainActivity extends Activity {

    /**
     * An explicit intent to this activity carrying the config's values as extras.
     */
    public static Intent createIntent(Context context, SkylineLaunchConfig config) {
        Intent intent = new Intent(context, VEMainActivity.class);
        // The config's getters are read here, once. Later changes to the config do not reach this
        // intent.
        intent.putExtras(config.toExtras());
        return intent;
    }
}
