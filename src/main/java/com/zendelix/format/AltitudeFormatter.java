package com.zendelix.format;

import com.zendelix.conversion.MapSizeUtils;
import com.zendelix.units.UnitSystem;

import java.util.Locale;

/**
 * Formats heights in the unit system: altitudes in metres or feet, snow in centimetres or inches,
 * rain in millimetres or inches.
 */
public final class AltitudeFormatter {

    /**
     * 1 in is exactly 2.54 cm: 35 cm gives about 13.8 in.
     */
    private static final double CENTIMETERS_PER_INCH = 2.54;
    /**
     * 3.5 mm gives about 0.14 in.
     */
    private static final double MILLIMETERS_PER_INCH = 25.4;

    private final UnitSystem unitSystem;
    private final Locale locale;

    /**
     * Unit system and locale are fixed for the formatter's life; any system other than IMPERIAL
     * formats as metric.
     */
    AltitudeFormatter(UnitSystem unitSystem, Locale locale) {
        this.unitSystem = unitSystem;
        this.locale = locale;
    }

    private boolean imperial() {
        return unitSystem == UnitSystem.IMPERIAL;
    }

    /** The altitude with its unit, e.g. "1,234 m" or "4,049 ft". */
    public String format(Number meters) {
        // No decimals in either system: 1234 m is about 4048.6 ft.
        return Numbers.withUnit(locale, convert(meters), 0, imperial() ? "ft" : "m");
    }

    /** The altitude in the unit of the unit system (metres or feet). */
    public double convert(Number meters) {
        return imperial() ? MapSizeUtils.getInstance().metersToFeet(meters.doubleValue()) : meters.doubleValue();
    }

    /** A snow height or snowfall with its unit, e.g. "35 cm" or "13.8 in". */
    public String formatHeight(Number centimeters) {
        double value = snowScale(centimeters);
        // Inches get one decimal because they are 2.54 times coarser than centimetres.
        return Numbers.withUnit(locale, value, imperial() ? 1 : 0, snowLabel());
    }

    /** A rain amount with its unit, e.g. "3.5 mm" or "0.14 in". */
    public String formatRain(Number millimeters) {
        double value = rainScale(millimeters);
        // Inches get two decimals because 1 mm is only about 0.04 in.
        return Numbers.withUnit(locale, value, imperial() ? 2 : 1, rainLabel());
    }

    /** The snow amount in the unit of {@link #snowLabel()}. */
    public double snowScale(Number centimeters) {
        return imperial() ? centimeters.doubleValue() / CENTIMETERS_PER_INCH : centimeters.doubleValue();
    }

    /** The rain amount in the unit of {@link #rainLabel()}. */
    public double rainScale(Number millimeters) {
        return imperial() ? millimeters.doubleValue() / MILLIMETERS_PER_INCH : millimeters.doubleValue();
    }

    /** The unit of snow: "cm" or "in". */
    public String snowLabel() {
        return imperial() ? "in" : "cm";
    }

    /** The unit of rain: "mm" or "in". */
    public String rainLabel() {
        return imperial() ? "in" : "mm";
    }
}
