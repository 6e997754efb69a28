package com.zendelix.format;

import android.content.Context;
import android.text.format.DateUtils;

import com.zendelix.sdk.utils.TimestampUtils;

import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats points in time, given as ISO 8601 timestamps, milliseconds or dates, with
 * {@link DateUtils} flags ({@code FORMAT_SHOW_DATE}, {@code FORMAT_SHOW_TIME} ...).
 */
public final class DateFormatter {

    /** What {@link DateValue#format()} shows: the date with the year. */
    private static final int DEFAULT_FLAGS = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;

    private final Context context;
    private final Locale locale;

    DateFormatter(Context context, Locale locale) {
        this.context = context;
        this.locale = locale;
    }

    /**
     * @param iso8601 a timestamp such as "2022-01-18T12:31:51.433Z"; one without a zone is local
     *                time
     * @throws IllegalArgumentException when it is no ISO 8601 timestamp
     */
    public DateValue format(String iso8601) {
        return format(iso8601, null);
    }

    /** The timestamp, shown in the time zone with the given id (e.g. "Europe/Berlin"). */
    public DateValue format(String iso8601, String timeZoneId) {
        // Parsing happens here, so a bad timestamp throws when format is called, not later when
        // the value is shown.
        return new DateValue(TimestampUtils.millisFromIso8601Timestamp(iso8601), timeZoneId);
    }

    public DateValue format(long millis) {
        return new DateValue(millis, null);
    }

    public DateValue format(Date date) {
        // Only the instant is kept, so later changes to the Date do not reach the value.
        return new DateValue(date.getTime(), null);
    }

    /** The name of a month, e.g. "January"; {@code month} as in {@link java.util.Calendar#JANUARY}. */
    public String getMonthName(int month) {
        // month is zero-based, so 0 is January; a negative index or one past the array throws.
        return DateFormatSymbols.getInstance(locale).getMonths()[month];
    }

    /** The short name of a month, e.g. "Jan". */
    public String getShortMonthName(int month) {
        return DateFormatSymbols.getInstance(locale).getShortMonths()[month];
    }

    /**
     * A point in time to show or convert.
     */
    public final class DateValue {

        private final long millis;
        private final String timeZoneId;

        private DateValue(long millis, String timeZoneId) {
            this.millis = millis;
            this.timeZoneId = timeZoneId;
        }

        /** The date with the year, e.g. "January 18, 2022". */
        public String format() {
            return format(DEFAULT_FLAGS);
        }

        /** Shown with the {@link DateUtils} flags, e.g. {@code FORMAT_SHOW_TIME} gives "12:31". */
        public String format(int flags) {
            // Without a zone id, the device's default zone at the time of this call applies, not
            // the one at creation.
            String zone = timeZoneId != null ? timeZoneId : TimeZone.getDefault().getID();
            // A fresh Formatter for every call, because formatDateRange appends to it and a shared
            // one would pile up earlier results.
            Formatter formatter = new Formatter(new StringBuilder(), locale);
            // Start and end are the same instant, so a single point in time is shown.
            return DateUtils.formatDateRange(context, formatter, millis, millis, flags, zone).toString();
        }

        public long toMillis() {
            return millis;
        }

        public Date toDate() {
            return new Date(millis);
        }

        /** As an ISO 8601 timestamp in UTC, e.g. "2022-01-18T12:31:51.433Z". */
        public String toIso8601() {
            return TimestampUtils.iso8601Timestamp(millis);
        }
    }
}
