package com.zendelix.format;

import com.zendelix.conversion.MapSizeUtils;
import com.zendelix.units.UnitSystem;

import java.util.Locale;

/**
 * Formats speeds in the unit system: kilometres or miles per hour.
 */
public final class SpeedFormatter {

    /**
     * Built from the same constants as DistanceFormatter's miles, so speeds and distances convert
     * alike.
     */
    private static final double KILOMETERS_PER_MILE =
            MapSizeUtils.FEET_PER_MILE * MapSizeUtils.METERS_PER_FOOT / 1000d;

    private final UnitSystem unitSystem;
    private final Locale locale;

    SpeedFormatter(UnitSystem unitSystem, Locale locale) {
        this.unitSystem = unitSystem;
        this.locale = locale;
    }

    /** The speed with its unit and one decimal, e.g. "12.5 km/h" or "7.8 mph". */
    public String format(Number kilometersPerHour) {
        if (unitSystem == UnitSystem.IMPERIAL) {
            // The input is always km/h, and dividing by kilometres per mile gives mph.
            return Numbers.withUnit(locale, kilometersPerHour.doubleValue() / KILOMETERS_PER_MILE, 1, "mph");
        }
        return Numbers.withUnit(locale, kilometersPerHour.doubleValue(), 1, "km/h");
    }
}
