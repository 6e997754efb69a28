package com.zendelix.showcase.content.snippet.views;

import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import com.zendelix.sdk.utils.TimestampUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats an ISO 8601 timestamp of a snippet for its card, without a context: the date in the
 * default locale, numeric when the {@link DateUtils} flags ask for FORMAT_NUMERIC_DATE.
 */
public final class SnippetDateFormatter {

    /**
     * Kept as a Date once parsed, so each call formats the same instant in the default locale of
     * that moment.
     */
    private final Date date;

    private SnippetDateFormatter(Date date) {
        this.date = date;
    }

    /**
     * @throws IllegalArgumentException when the text is no ISO 8601 timestamp
     */
    @NonNull
    public static SnippetDateFormatter parse(@NonNull String iso8601) {
        // The text is parsed here, so a bad timestamp fails at once and not later while
        // formatting.
        return new SnippetDateFormatter(new Date(TimestampUtils.millisFromIso8601Timestamp(iso8601)));
    }

    /** The date, e.g. "Jan 18, 2022". */
    @NonNull
    public String formatDate() {
        // A new DateFormat on each call, since DateFormat instances are not thread-safe.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /** The date with the {@link DateUtils} flags: numeric (e.g. "1/18/22") and with the time. */
    @NonNull
    public String format(int flags) {
        // Only FORMAT_NUMERIC_DATE and FORMAT_SHOW_TIME are read; every other flag is ignored.
        int style = (flags & DateUtils.FORMAT_NUMERIC_DATE) != 0 ? DateFormat.SHORT : DateFormat.MEDIUM;
        // With FORMAT_SHOW_TIME the time is always in SHORT style, whatever style the date has.
        DateFormat format = (flags & DateUtils.FORMAT_SHOW_TIME) != 0
                ? DateFormat.getDateTimeInstance(style, DateFormat.SHORT)
                : DateFormat.getDateInstance(style);
        return format.format(date);
    }
}
