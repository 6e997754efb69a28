package com.zendelix.format;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats percentages in the locale's notation, e.g. "25%" in English, "25 %" in German.
 */
public final class PercentFormatter {

    private final Locale locale;

    PercentFormatter(Locale locale) {
        this.locale = locale;
    }

    /** The percentage (0 to 100), rounded to whole percent. */
    public String format(Number percent) {
        NumberFormat format = NumberFormat.getPercentInstance(locale);
        // Only whole percents are shown, so any fraction is rounded away.
        format.setMaximumFractionDigits(0);
        // The input runs from 0 to 100, while the percent format expects a fraction, hence the
        // division: 25 gives "25%".
        return format.format(percent.doubleValue() / 100d);
    }

    /** The locale's percent sign. */
    public String getUnit() {
        return String.valueOf(DecimalFormatSymbols.getInstance(locale).getPercent());
    }
}
