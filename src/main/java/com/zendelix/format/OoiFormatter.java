package com.zendelix.format;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.zendelix.showcase.R;
import com.zendelix.units.UnitSystem;

import java.util.Locale;

/**
 * Formats ooi values for display and hands out the formatters for each kind of value. The unit
 * system is the one chosen in the app's general settings
 * ({@code preference_key_app_general_distance_unit_system}); while none is chosen, the device locale
 * decides (see {@link UnitSystem#forLocale}). Numbers follow the formatter's locale, by default the
 * device's.
 */
public class OoiFormatter {

    private final Context context;
    private final Locale locale;

    private OoiFormatter(Context context, Locale locale) {
        this.context = context;
        this.locale = locale;
    }

    public static OoiFormatter create(Context context) {
        // Keeps the application context rather than the given one. A null locale means the device
        // default.
        return new OoiFormatter(context.getApplicationContext(), null);
    }

    /** A formatter writing numbers in the given locale's notation. */
    public static OoiFormatter create(Context context, Locale locale) {
        return new OoiFormatter(context.getApplicationContext(), locale);
    }

    private Locale locale() {
        // Looked up each time a formatter is handed out, so a changed default reaches only
        // formatters created afterwards.
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Read on every call, so a changed setting applies at once.
     */
    public UnitSystem getUnitSystem() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key gives null, and null or any value matching neither option falls back to
        // the device locale.
        String value = prefs.getString(context.getString(R.string.preference_key_app_general_distance_unit_system), null);

        if (context.getString(R.string.preference_value_app_general_distance_unit_system_imperial).equals(value)) {
            return UnitSystem.IMPERIAL;
        }
        if (context.getString(R.string.preference_value_app_general_distance_unit_system_metric).equals(value)) {
            return UnitSystem.METRIC;
        }
        // Always the device default, even when this formatter was given its own locale.
        return UnitSystem.forLocale(Locale.getDefault());
    }

    public DistanceFormatter getDistanceFormatter() {
        // Each getter reads the unit system now, and a formatter already handed out keeps the
        // system it was created with.
        return new DistanceFormatter(getUnitSystem(), locale());
    }

    public AltitudeFormatter getAltitudeFormatter() {
        return new AltitudeFormatter(getUnitSystem(), locale());
    }

    public SpeedFormatter getSpeedFormatter() {
        return new SpeedFormatter(getUnitSystem(), locale());
    }

    public TemperatureFormatter getTemperatureFormatter() {
        return new TemperatureFormatter(getUnitSystem(), locale());
    }

    public AreaFormatter getAreaFormatter() {
        return new AreaFormatter(getUnitSystem(), locale());
    }

    public DurationFormatter getDurationFormatter() {
        return new DurationFormatter(locale());
    }

    public PercentFormatter getPercentFormatter() {
        return new PercentFormatter(locale());
    }

    public LabelFormatter getLabelFormatter() {
        return new LabelFormatter(locale());
    }

    public DateFormatter getDateFormatter() {
        return new DateFormatter(context, locale());
    }

    public DataSizeFormatter getDataSizeFormatter() {
        // Takes only the context, so this formatter's locale plays no part in data sizes.
        return new DataSizeFormatter(context);
    }

    public DirectionFormatter getDirectionFormatter() {
        // Also takes only the context, so the locale passed to create does not apply to headings.
        return new DirectionFormatter(context);
    }

    public CoordinateFormatter getCoordinateFormatter() {
        return new CoordinateFormatter();
    }
}
