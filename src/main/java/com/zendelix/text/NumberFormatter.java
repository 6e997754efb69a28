/*
 * Formats a double in a given locale with a fixed range of fraction digits. A new NumberFormat is
 * taken on each call, so one formatter serves any locale and no mutable format object is shared
 * between callers.
 */
package com.zendelix.text;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats numbers in a locale's notation (grouping, decimal separator) with a range of fraction
 * digits.
 */
public final class NumberFormatter {

    private final int minFractionDigits;
    private final int maxFractionDigits;

    private NumberFormatter(int minFractionDigits, int maxFractionDigits) {
        this.minFractionDigits = minFractionDigits;
        this.maxFractionDigits = maxFractionDigits;
    }

    public static NumberFormatter create(int minFractionDigits, int maxFractionDigits) {
        return new NumberFormatter(minFractionDigits, maxFractionDigits);
    }

    public String format(Locale locale, double value) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        // With 0 and 3, 1.5 gives "1.5" and 1.23456 gives "1.235" in English; the minimum is set
        // before the maximum.
        format.setMinimumFractionDigits(minFractionDigits);
        format.setMaximumFractionDigits(maxFractionDigits);
        return format.format(value);
    }
}
