package com.zendelix.format;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.zendelix.showcase.R;
import com.zendelix.units.UnitSystem;

import java.util.Locale;

/**
 * Formats ooi values for display. The unit system is the one chosen in the app's general settings
 * ({@code preference_key_app_general_distance_unit_system}); while none is chosen, the device locale
 * decides (imperial in the United States, Liberia and Myanmar, metric elsewhere).
 */
public class OoiFormatter {

    private static OoiFormatter instance;

    private final Context context;

    private OoiFormatter(Context context) {
        this.context = context;
    }

    public static synchronized OoiFormatter getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new OoiFormatter(appContext);
        }
        return instance;
    }

    /**
     * Read on every call, so a changed setting applies at once.
     */
    public UnitSystem getUnitSystem() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString(context.getString(R.string.preference_key_app_general_distance_unit_system), null);

        if (context.getString(R.string.preference_value_app_general_distance_unit_system_imperial).equals(value)) {
            return UnitSystem.IMPERIAL;
        }
        if (context.getString(R.string.preference_value_app_general_distance_unit_system_metric).equals(value)) {
            return UnitSystem.METRIC;
        }
        return unitSystemOf(Locale.getDefault());
    }

    private static UnitSystem unitSystemOf(Locale locale) {
        switch (locale.getCountry()) {
            case "US":
            case "LR":
            case "MM":
                return UnitSystem.IMPERIAL;
            default:
                return UnitSystem.METRIC;
        }
    }
}
