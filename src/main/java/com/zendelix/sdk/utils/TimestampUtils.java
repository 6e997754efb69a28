package com.zendelix.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 timestamps as the content API writes them: "2022-01-18T12:31:51.433Z" (UTC, with
 * milliseconds).
 */
public final class TimestampUtils {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Date, optional time (seconds and fraction optional) and optional zone: "Z" or an offset
     * ("+01:00", "+0100", "+01").
     */
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})"
                    + "(?:[Tt ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
                    + "\\s*([Zz]|[+-]\\d{2}(?::?\\d{2})?)?");

    private TimestampUtils() {
    }

    /** @return the current time as an ISO 8601 timestamp in UTC */
    public static String iso8601Timestamp() {
        return iso8601Timestamp(System.currentTimeMillis());
    }

    /** @return the time (milliseconds since the epoch) as an ISO 8601 timestamp in UTC */
    public static String iso8601Timestamp(long millis) {
        // A new format per call, because SimpleDateFormat is not thread-safe. Locale.US keeps the
        // digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(UTC);
        return format.format(new Date(millis));
    }

    /**
     * @param timestamp an ISO 8601 timestamp; one without a zone is local time, a date alone is its
     *                  start
     * @return its milliseconds since the epoch
     * @throws IllegalArgumentException when it is no ISO 8601 timestamp
     */
    public static long millisFromIso8601Timestamp(String timestamp) {
        // Trimmed first. Null leads to an IllegalArgumentException rather than a
        // NullPointerException.
        Matcher matcher = timestamp != null ? ISO_8601.matcher(timestamp.trim()) : null;

        if (matcher == null || !matcher.matches()) {
            throw new IllegalArgumentException("Not an ISO 8601 timestamp: " + timestamp);
        }

        String zone = matcher.group(8);
        // With a zone, the fields are read as UTC and the offset is subtracted at the end. Without
        // one, the device's zone applies.
        Calendar calendar = new GregorianCalendar(zone != null ? UTC : TimeZone.getDefault(), Locale.US);
        // Non-lenient, so "2022-02-30" fails instead of rolling over into March.
        calendar.setLenient(false);
        // Clearing sets every unset field, milliseconds included, to zero rather than to the
        // current time.
        calendar.clear();
        // Calendar months start at 0. Absent time parts become 0, so a date alone means midnight.
        calendar.set(number(matcher.group(1)), number(matcher.group(2)) - 1, number(matcher.group(3)),
                number(matcher.group(4)), number(matcher.group(5)), number(matcher.group(6)));

        String fraction = matcher.group(7);
        // The fraction is cut, not rounded. ".5" gives 500 ms and ".4339" gives 433 ms.
        if (fraction != null) {
            // milliseconds: the first three digits of the fraction
            calendar.set(Calendar.MILLISECOND, number((fraction + "00").substring(0, 3)));
        }

        long millis;
        try {
            // Non-lenient range errors only surface here, when the fields are computed.
            millis = calendar.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Not an ISO 8601 timestamp: " + timestamp, e);
        }

        // With "+01:00", 12:00 becomes 11:00 UTC.
        return millis - offsetMillis(zone);
    }

    /** @return the offset of "Z", "+hh", "+hhmm" or "+hh:mm" from UTC */
    private static long offsetMillis(String zone) {
        if (zone == null || zone.equalsIgnoreCase("Z")) {
            return 0;
        }

        // "+01:00" and "+0100" both become "0100"; "+01" gives hours only, with 0 minutes.
        String digits = zone.substring(1).replace(":", "");
        int hours = number(digits.substring(0, 2));
        int minutes = digits.length() > 2 ? number(digits.substring(2)) : 0;
        // Long arithmetic; "+05:30" gives 19,800,000 ms.
        long offset = (hours * 60L + minutes) * 60_000L;

        return zone.charAt(0) == '-' ? -offset : offset;
    }

    /** @return the number, 0 for a part that is absent */
    private static int number(String digits) {
        return digits != null ? Integer.parseInt(digits) : 0;
    }
}
