/*
 * Writes the unit-system setting into the default shared preferences, builds formatters through
 * OoiFormatter.create and checks the text each sub-formatter gives for distances, altitudes,
 * speeds, temperatures, areas, percentages, durations, dates and directions. The formatters get
 * Locale.US, so numbers take a decimal point and thousands commas. Tests that change the
 * process-wide default locale or time zone restore it in finally, so later tests are not affected.
 */
package com.zendelix.format;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.text.format.DateUtils;

import androidx.preference.PreferenceManager;

import com.zendelix.showcase.R;
import com.zendelix.text.FormatStyle;
import com.zendelix.text.TextVariant;
import com.zendelix.units.SnowMeasure;
import com.zendelix.units.UnitSystem;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The unit system comes from the setting, else from the locale; values are formatted in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OoiFormatterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * commit writes synchronously, so create sees the chosen system; each call overwrites the
     * value the last one wrote.
     */
    private OoiFormatter formatter(UnitSystem unitSystem) {
        int value = unitSystem == UnitSystem.IMPERIAL
                ? R.string.preference_value_app_general_distance_unit_system_imperial
                : R.string.preference_value_app_general_distance_unit_system_metric;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.preference_key_app_general_distance_unit_system), context.getString(value))
                .commit();
        return OoiFormatter.create(context, Locale.US);
    }

    @Test
    public void unitSystemFollowsSettingElseLocale() {
        assertEquals(UnitSystem.IMPERIAL, UnitSystem.forLocale(Locale.US));
        assertEquals(UnitSystem.METRIC, UnitSystem.forLocale(Locale.GERMANY));
        // The UK is metric, since forLocale makes only US, LR and MM imperial.
        assertEquals(UnitSystem.METRIC, UnitSystem.forLocale(Locale.UK));

        Locale previous = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // No setting is written yet, so the default locale decides; once formatter(METRIC)
            // writes one, it overrides Locale.US.
            assertEquals(UnitSystem.IMPERIAL, OoiFormatter.create(context).getUnitSystem());
            assertEquals(UnitSystem.METRIC, formatter(UnitSystem.METRIC).getUnitSystem());
        } finally {
            Locale.setDefault(previous);
        }
    }

    @Test
    public void distancesAndHeights() {
        DistanceFormatter metric = formatter(UnitSystem.METRIC).getDistanceFormatter();
        // Under a kilometre the short unit without decimals; above it the long unit with one
        // decimal: 12345 m gives 12.3 km.
        assertEquals("850 m", metric.format(850.4));
        assertEquals("12.3 km", metric.format(12_345));
        assertEquals("12.3", metric.formatValue(12_345, FormatStyle.VALUE_ONLY));
        assertEquals("m", metric.getUnit());
        // SCALED_DISTANCE takes km for 2500 m, giving 2.5; SHORT_DISTANCE turns 2.5 km back into
        // 2500 m.
        assertEquals(2.5, metric.metric(2500).forMeasure(SnowMeasure.SCALED_DISTANCE).number(), 1e-9);
        assertEquals(2500, metric.metricLong(2.5).forMeasure(SnowMeasure.SHORT_DISTANCE).number(), 1e-9);
        assertEquals("2.5 km", metric.metric(2500).forMeasure(SnowMeasure.LONG_DISTANCE).longText());

        DistanceFormatter imperial = formatter(UnitSystem.IMPERIAL).getDistanceFormatter();
        // 300 / 0.3048 = 984.25 ft, shown whole; 1609.344 m is exactly one mile.
        assertEquals("984 ft", imperial.format(300));
        assertEquals("1 mi", imperial.format(1609.344));
        assertEquals(5280, imperial.imperialLong(1).forMeasure(SnowMeasure.SHORT_DISTANCE).number(), 1e-6);

        AltitudeFormatter feet = formatter(UnitSystem.IMPERIAL).getAltitudeFormatter();
        // Altitudes stay in the short unit with a thousands separator: 1000 m is 3,281 ft.
        assertEquals("3,281 ft", feet.format(1000));
        // formatHeight takes centimetres: 35 / 2.54 = 13.78 in, shown with one decimal.
        assertEquals("13.8 in", feet.formatHeight(35));
        assertEquals("in", feet.rainLabel());
        AltitudeFormatter meters = formatter(UnitSystem.METRIC).getAltitudeFormatter();
        assertEquals("1,234 m", meters.format(1234));
        assertEquals("35 cm", meters.formatHeight(35));
        // formatRain takes millimetres and keeps one decimal in metric.
        assertEquals("2.5 mm", meters.formatRain(2.5));
    }

    @Test
    public void speedsTemperaturesAreasPercentages() {
        assertEquals("12.5 km/h", formatter(UnitSystem.METRIC).getSpeedFormatter().format(12.5));
        // 10 / 1.609344 = 6.21 mph.
        assertEquals("6.2 mph", formatter(UnitSystem.IMPERIAL).getSpeedFormatter().format(10));

        TemperatureFormatter fahrenheit = formatter(UnitSystem.IMPERIAL).getTemperatureFormatter();
        // 20 × 9/5 + 32 = 68; formatValue drops the scale letter but keeps the degree sign.
        assertEquals(68, fahrenheit.toLevel(20), 1e-9);
        assertEquals("68 °F", fahrenheit.format(20));
        assertEquals("-4°", formatter(UnitSystem.METRIC).getTemperatureFormatter().formatValue(-4));

        assertEquals("12.5 km²", formatter(UnitSystem.METRIC).getAreaFormatter().format(12.5));
        // Areas take km²; 2.589988 km² is one square mile.
        assertEquals("1 mi²", formatter(UnitSystem.IMPERIAL).getAreaFormatter().format(2.589988));

        assertEquals("25%", formatter(UnitSystem.METRIC).getPercentFormatter().format(25));
        // The German locale puts a no-break space before the sign.
        assertEquals("25\u00a0%", new PercentFormatter(Locale.GERMANY).format(25));
    }

    @Test
    public void durations() {
        DurationFormatter durations = formatter(UnitSystem.METRIC).getDurationFormatter();
        // Durations take minutes: 225 is 3:45 h, 0.6 rounds to 0:01 h, and with seconds 62.05
        // minutes are 1:02:03.
        assertEquals("3:45 h", durations.format(225));
        assertEquals("0:01 h", durations.format(0.6));
        assertEquals("1:02:03 h", durations.format(62.05, true));
        assertEquals("3 hours, 45 minutes", durations.formatSpoken(225, false));
        assertEquals("2 days", durations.formatDays(2));
        assertEquals("6.5 h", durations.formatHours(6.5));
    }

    @Test
    public void datesByFlags() {
        TimeZone previous = TimeZone.getDefault();
        try {
            // With UTC as default, the 12:31 of the ISO text is also the 12:31 shown.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            DateFormatter dates = formatter(UnitSystem.METRIC).getDateFormatter();
            DateFormatter.DateValue value = dates.format("2022-01-18T12:31:51.433Z");

            assertEquals(1642509111433L, value.toMillis());
            // Formatting the millis gives back the ISO text with milliseconds and Z.
            assertEquals("2022-01-18T12:31:51.433Z", dates.format(value.toMillis()).toIso8601());
            assertEquals("January 18, 2022", value.format());
            assertEquals("12:31", value.format(DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR));
            // Shown in another time zone
            assertEquals("13:31", dates.format("2022-01-18T12:31:51Z", "Europe/Berlin")
                    .format(DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR));
            // Months count from zero: 1 is February.
            assertEquals("Feb", dates.getShortMonthName(1));
        } finally {
            TimeZone.setDefault(previous);
        }
    }

    @Test
    public void directions() {
        DirectionFormatter directions = formatter(UnitSystem.METRIC).getDirectionFormatter();
        // The compass point follows the degrees; 360 wraps to 0, and the accessibility variant
        // spells both out.
        assertEquals("245° SW", directions.format(245));
        assertEquals("0° N", directions.format(360));
        assertEquals("90 degrees, east", directions.format(90, TextVariant.ACCESSIBILITY_LABEL));
    }
}
