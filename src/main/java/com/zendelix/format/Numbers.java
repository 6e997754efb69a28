package com.zendelix.format;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Numbers with their units, in a locale's notation.
 */
final class Numbers {

    private Numbers() {
    }

    /** The value with at most the given number of decimals, e.g. "1,234.5". */
    static String number(Locale locale, double value, int maxFractionDigits) {
        // NumberFormat rounds half-even, so 0.25 with one decimal gives "0.2". Grouping stays on,
        // so 1234.5 gives "1,234.5" in English.
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(maxFractionDigits);
        return format.format(value);
    }

    /** The value followed by its unit, e.g. "1,234 m". */
    static String withUnit(Locale locale, double value, int maxFractionDigits, String unit) {
        return number(locale, value, maxFractionDigits) + " " + unit;
    }
}
