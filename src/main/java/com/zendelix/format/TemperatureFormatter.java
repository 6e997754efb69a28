package com.zendelix.format;

import com.zendelix.units.UnitSystem;

import java.util.Locale;

/**
 * Formats temperatures, given in degrees Celsius, in the unit system: Celsius or Fahrenheit.
 */
public final class TemperatureFormatter {

    private final UnitSystem unitSystem;
    private final Locale locale;

    TemperatureFormatter(UnitSystem unitSystem, Locale locale) {
        this.unitSystem = unitSystem;
        this.locale = locale;
    }

    /** The temperature in the unit of the unit system, e.g. 20 °C gives 68 in Fahrenheit. */
    public double toLevel(Number celsius) {
        double value = celsius.doubleValue();
        // Fahrenheit is 9/5 of Celsius plus 32: 20 gives 68, and -40 gives -40.
        return unitSystem == UnitSystem.IMPERIAL ? value * 9d / 5d + 32d : value;
    }

    /** The temperature with its unit, e.g. "20 °C" or "68 °F". */
    public String format(Number celsius) {
        // Rounded after converting, so 20.3 °C gives 69 °F (from 68.54), not 68.
        return Numbers.withUnit(locale, Math.round(toLevel(celsius)), 0, getUnit());
    }

    /** The temperature as whole degrees with the degree sign only, e.g. "20°". */
    public String formatValue(Number celsius) {
        // Same rounding as format, but only the degree sign follows the number, without C or F.
        return Numbers.number(locale, Math.round(toLevel(celsius)), 0) + "°";
    }

    /** The unit: "°C" or "°F". */
    public String getUnit() {
        return unitSystem == UnitSystem.IMPERIAL ? "°F" : "°C";
    }
}
