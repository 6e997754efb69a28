/*
 * Checks that a millisecond instant is written as a UTC ISO 8601 string with three fraction digits
 * and read back to the same millis. It also checks that other offsets and fraction lengths give
 * the same instant, and that text in another format is rejected.
 */
package com.zendelix.sdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * ISO 8601 timestamps written and read back.
 */
public class TimestampUtilsTest {

    @Test
    public void timestampsRoundTrip() {
        long millis = 1642509111433L;

        assertEquals("2022-01-18T12:31:51.433Z", TimestampUtils.iso8601Timestamp(millis));
        assertEquals(millis, TimestampUtils.millisFromIso8601Timestamp(TimestampUtils.iso8601Timestamp(millis)));

        // the same instant in other forms: an offset, without colon, a longer fraction
        assertEquals(millis, TimestampUtils.millisFromIso8601Timestamp("2022-01-18T13:31:51.433+01:00"));
        // The four-digit fraction .4339 is cut to 433 ms, not rounded up to 434.
        assertEquals(millis, TimestampUtils.millisFromIso8601Timestamp("2022-01-18T07:31:51.4339-0500"));
        // Without a fraction the seconds are read as .000, 433 ms before the instant.
        assertEquals(millis - 433, TimestampUtils.millisFromIso8601Timestamp("2022-01-18T12:31:51Z"));

        String now = TimestampUtils.iso8601Timestamp();
        // Holds only if iso8601Timestamp() keeps millisecond precision, so writing the parsed
        // millis gives the same text.
        assertEquals(now, TimestampUtils.iso8601Timestamp(TimestampUtils.millisFromIso8601Timestamp(now)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsWhatIsNoTimestamp() {
        TimestampUtils.millisFromIso8601Timestamp("18.01.2022 12:31");
    }
}
