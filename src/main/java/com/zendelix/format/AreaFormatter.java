package com.zendelix.format;

import com.zendelix.conversion.MapSizeUtils;
import com.zendelix.units.UnitSystem;

import java.util.Locale;

/**
 * Formats areas, given in square kilometres, in the unit system: square kilometres or square
 * miles.
 */
public final class AreaFormatter {

    /**
     * 5280 × 0.3048 / 1000 gives exactly 1.609344 km per mile.
     */
    private static final double KILOMETERS_PER_MILE =
            MapSizeUtils.FEET_PER_MILE * MapSizeUtils.METERS_PER_FOOT / 1000d;

    private final UnitSystem unitSystem;
    private final Locale locale;

    AreaFormatter(UnitSystem unitSystem, Locale locale) {
        this.unitSystem = unitSystem;
        this.locale = locale;
    }

    /** The area with its unit and up to two decimals, e.g. "12.5 km²" or "4.83 mi²". */
    public String format(Number squareKilometers) {
        double value = squareKilometers.doubleValue();
        if (unitSystem == UnitSystem.IMPERIAL) {
            // Squared for area: a square mile is about 2.59 km², so 12.5 km² gives about 4.83 mi².
            return Numbers.withUnit(locale, value / (KILOMETERS_PER_MILE * KILOMETERS_PER_MILE), 2, "mi²");
        }
        return Numbers.withUnit(locale, value, 2, "km²");
    }
}
