package com.zendelix.format;

import com.zendelix.conversion.MapSizeUtils;
import com.zendelix.text.FormatStyle;
import com.zendelix.units.DistanceValue;
import com.zendelix.units.SnowMeasure;
import com.zendelix.units.UnitSystem;

import java.util.Locale;

/**
 * Formats distances in the unit system: metres below one kilometre, kilometres from there, or
 * feet below 1000 feet and miles from there.
 * <p>
 * A formatter can also hold one distance ({@link #metric}, {@link #imperial} ...) and the scale to
 * express it in ({@link #forMeasure}), and give its {@link #number()} or texts in that scale.
 */
public final class DistanceFormatter {

    private static final double METERS_PER_MILE = MapSizeUtils.FEET_PER_MILE * MapSizeUtils.METERS_PER_FOOT;
    private static final double IMPERIAL_SHORT_LIMIT_FEET = 1000;

    private final UnitSystem unitSystem;
    private final Locale locale;
    private final double meters;
    private final SnowMeasure measure;

    DistanceFormatter(UnitSystem unitSystem, Locale locale) {
        // Holds zero metres until a distance is bound, so number() and the texts give 0 here.
        this(unitSystem, locale, 0, SnowMeasure.SCALED_DISTANCE);
    }

    private DistanceFormatter(UnitSystem unitSystem, Locale locale, double meters, SnowMeasure measure) {
        this.unitSystem = unitSystem;
        this.locale = locale;
        this.meters = meters;
        this.measure = measure;
    }

    /** The distance with its unit, e.g. "850 m", "12.3 km", "900 ft", "3.4 mi". */
    public String format(Number meters) {
        return formatValue(meters, FormatStyle.WITH_UNIT);
    }

    /** The distance in the unit {@link #format} would choose, with or without that unit. */
    public String formatValue(Number meters, FormatStyle style) {
        // Always the scaled measure, whatever measure this formatter holds.
        DistanceFormatter scaled = bind(meters.doubleValue(), SnowMeasure.SCALED_DISTANCE);
        return style == FormatStyle.VALUE_ONLY ? scaled.shortText() : scaled.longText();
    }

    /** The unit of short lengths: "m" or "ft". */
    public String getUnit() {
        return unitOf(false);
    }

    /** This formatter holding a distance given in metres. */
    public DistanceFormatter metric(Number meters) {
        // Keeps the current measure. bind returns a new formatter and this one stays unchanged.
        return bind(meters.doubleValue(), measure);
    }

    /** This formatter holding a distance given in kilometres. */
    public DistanceFormatter metricLong(Number kilometers) {
        return bind(kilometers.doubleValue() * 1000d, measure);
    }

    /** This formatter holding a distance given in feet. */
    public DistanceFormatter imperial(Number feet) {
        return bind(MapSizeUtils.getInstance().feetToMeters(feet.doubleValue()), measure);
    }

    /** This formatter holding a distance given in miles. */
    public DistanceFormatter imperialLong(Number miles) {
        return bind(miles.doubleValue() * METERS_PER_MILE, measure);
    }

    /** This formatter expressing its distance in the given scale. */
    public DistanceFormatter forMeasure(SnowMeasure measure) {
        return bind(meters, measure);
    }

    /** The held distance in the unit of the scale. */
    public double number() {
        // The unit follows the measure: LONG_DISTANCE always gives km or mi, and SHORT_DISTANCE
        // always gives m or ft.
        return isLong() ? toLong(meters) : toShort(meters);
    }

    public DistanceValue value() {
        return new DistanceValue(number(), isLong());
    }

    /** The held distance as a number without unit. */
    public String shortText() {
        // Long units get one decimal and short units none, so 12345 m gives "12.3" and 850 m gives
        // "850" in English.
        return Numbers.number(locale, number(), isLong() ? 1 : 0);
    }

    /** The held distance with its unit. */
    public String longText() {
        return shortText() + " " + unitOf(isLong());
    }

    /**
     * A distance given in metres, in the long unit of the unit system (kilometres or miles), with that unit.
     */
    public String forMetricCombined(Number meters) {
        // Always the long unit, even for short distances: 500 m gives "0.5 km" in metric.
        return Numbers.withUnit(locale, toLong(meters.doubleValue()), 1, unitOf(true));
    }

    /**
     * All fields are final and every binder goes through here, so a formatter never changes once
     * made.
     */
    private DistanceFormatter bind(double meters, SnowMeasure measure) {
        return new DistanceFormatter(unitSystem, locale, meters, measure);
    }

    private boolean isLong() {
        switch (measure) {
            case LONG_DISTANCE:
                return true;
            case SHORT_DISTANCE:
                return false;
            default:
                // Compared by absolute value, so a negative distance switches units at the same
                // size as a positive one.
                return unitSystem == UnitSystem.IMPERIAL
                        ? MapSizeUtils.getInstance().metersToFeet(Math.abs(meters)) >= IMPERIAL_SHORT_LIMIT_FEET
                        : Math.abs(meters) >= 1000d;
        }
    }

    private double toShort(double meters) {
        return unitSystem == UnitSystem.IMPERIAL ? MapSizeUtils.getInstance().metersToFeet(meters) : meters;
    }

    private double toLong(double meters) {
        return unitSystem == UnitSystem.IMPERIAL ? meters / METERS_PER_MILE : meters / 1000d;
    }

    private String unitOf(boolean isLong) {
        if (unitSystem == UnitSystem.IMPERIAL) {
            return isLong ? "mi" : "ft";
        }
        return isLong ? "km" : "m";
    }
}
