package com.zendelix.format;

import java.util.Locale;

/**
 * Labels for the temperature scale of a graph: a value already in the scale's unit as whole
 * degrees, e.g. "12°".
 */
public final class LabelFormatter {

    private final Locale locale;

    LabelFormatter(Locale locale) {
        this.locale = locale;
    }

    public String toLabel(Number degrees) {
        // Rounded before formatting, so -0.4 gives "0°" and 12.5 gives "13°".
        return Numbers.number(locale, Math.round(degrees.doubleValue()), 0) + "°";
    }
}
