package com.zendelix.format;

import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Formats durations: as hours and minutes ("3:45 h"), or spelled out for screen readers
 * ("3 hours, 45 minutes").
 */
public final class DurationFormatter {

    private final Locale locale;

    DurationFormatter(Locale locale) {
        this.locale = locale;
    }

    /** The duration as hours and minutes, e.g. 225 minutes give "3:45 h". */
    public String format(Number minutes) {
        return format(minutes, false);
    }

    /** The duration as hours and minutes, and seconds if asked, e.g. "3:45:07 h". */
    public String format(Number minutes, boolean withSeconds) {
        // Negative input counts as zero, and the work is done in whole seconds: 3.5 minutes give
        // 210 seconds.
        long seconds = Math.round(Math.max(0d, minutes.doubleValue()) * 60d);
        // Rounding the total before splitting lets 59.6 minutes show as "1:00 h" rather than "0:60
        // h".
        if (!withSeconds) {
            // Rounded to whole minutes.
            seconds = Math.round(seconds / 60d) * 60;
        }
        long hours = seconds / 3600;
        long minutesPart = (seconds % 3600) / 60;
        if (withSeconds) {
            return String.format(locale, "%d:%02d:%02d h", hours, minutesPart, seconds % 60);
        }
        return String.format(locale, "%d:%02d h", hours, minutesPart);
    }

    /** The duration spelled out, e.g. "3 hours, 45 minutes", with seconds if asked. */
    public String formatSpoken(Number minutes, boolean withSeconds) {
        long seconds = Math.round(Math.max(0d, minutes.doubleValue()) * 60d);
        if (!withSeconds) {
            seconds = Math.round(seconds / 60d) * 60;
        }
        List<Measure> measures = new ArrayList<>();
        if (seconds >= 3600) {
            measures.add(new Measure(seconds / 3600, MeasureUnit.HOUR));
        }
        // Minutes appear when nonzero, or as zero minutes when nothing else would show; an exact
        // hour without seconds shows hours only.
        if ((seconds % 3600) / 60 > 0 || (!withSeconds && measures.isEmpty())) {
            measures.add(new Measure((seconds % 3600) / 60, MeasureUnit.MINUTE));
        }
        // Seconds appear when nonzero, or alone as zero seconds for a zero duration.
        if (withSeconds && (seconds % 60 > 0 || measures.isEmpty())) {
            measures.add(new Measure(seconds % 60, MeasureUnit.SECOND));
        }
        return MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.WIDE)
                .formatMeasures(measures.toArray(new Measure[0]));
    }

    /** A number of days spelled out, e.g. "2 days". */
    public String formatDays(long days) {
        return MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.WIDE)
                .format(new Measure(days, MeasureUnit.DAY));
    }

    /** Whole minutes in short form, e.g. "5 min". */
    public String formatShort(Number minutes) {
        // Rounds half up to whole minutes. Unlike format, a negative value is not raised to zero
        // here.
        return MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT)
                .format(new Measure(Math.round(minutes.doubleValue()), MeasureUnit.MINUTE));
    }

    /** Hours with up to one decimal, e.g. "6.5 h". */
    public String formatHours(Number hours) {
        return Numbers.withUnit(locale, hours.doubleValue(), 1, "h");
    }
}
