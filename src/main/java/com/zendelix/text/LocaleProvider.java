package com.zendelix.text;

import java.util.Locale;

/**
 * Locale-dependent text for numbers.
 */
public final class LocaleProvider {

    private static final LocaleProvider INSTANCE = new LocaleProvider();

    /**
     * Zero to three fraction digits: 2.0 shows as "2" and 1.23456 as "1.235".
     */
    private final NumberFormatter numberFormatter = NumberFormatter.create(0, 3);

    private LocaleProvider() {
    }

    public static LocaleProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The number in the locale's notation, with up to three decimals (e.g. "1,234.5" in English,
     * "1.234,5" in German).
     */
    public String formatNumber(Locale locale, double number) {
        return numberFormatter.format(locale, number);
    }
}
