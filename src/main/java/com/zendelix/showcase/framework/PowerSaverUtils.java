package com.zendelix.showcase.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;

/**
 * Vendor power-saver settings, which can stop the app in the background beyond Android's own
 * battery saver. Known for Huawei, Xiaomi and Samsung devices.
 */
public class PowerSaverUtils {

    /** Per manufacturer: package and activity of its power-saver settings screens, in order of preference. */
    private static final String[][] HUAWEI = {
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
    };
    private static final String[][] XIAOMI = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
    };
    private static final String[][] SAMSUNG = {
            {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
    };

    private PowerSaverUtils() {
    }

    /**
     * True on devices whose maker has its own power-saver settings.
     */
    public static boolean isSupported() {
        // True only for the manufacturers below, even if none of their screens is installed.
        return componentsOfManufacturer() != null;
    }

    /**
     * An intent to the first of the maker's power-saver screens that is installed, or null.
     */
    public static Intent getSettingsIntent(Context context) {
        String[][] components = componentsOfManufacturer();
        if (components == null) {
            return null;
        }
        // Screens are tried in array order. The first one that resolves to an activity wins.
        for (String[] component : components) {
            Intent intent = new Intent().setComponent(new ComponentName(component[0], component[1]));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }

    private static String[][] componentsOfManufacturer() {
        // A null manufacturer becomes "" and falls to default. Locale.ENGLISH keeps the
        // lowercasing the same in every user locale.
        switch (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ENGLISH)) {
            // Honor shares Huawei's system manager screens.
            case "huawei":
            case "honor":
                return HUAWEI;
            case "xiaomi":
                return XIAOMI;
            case "samsung":
                return SAMSUNG;
            default:
                return null;
        }
    }
}
