package com.zendelix.showcase.content.snippet.views;

import androidx.annotation.NonNull;

import java.text.NumberFormat;

/**
 * A share given in percent, shown as a percentage in the default locale, e.g. 80 as "80%".
 */
public final class Fraction {

    private final int percent;

    private Fraction(int percent) {
        this.percent = percent;
    }

    @NonNull
    public static Fraction of(int percent) {
        return new Fraction(percent);
    }

    @NonNull
    public String toText() {
        // Divided by 100.0 because the percent format multiplies by 100: 80 gives 0.8, shown as
        // "80%"; integer division would give 0%.
        return NumberFormat.getPercentInstance().format(percent / 100.0);
    }
}
