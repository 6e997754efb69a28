package com.zendelix.framework.util;

import com.zendelix.sdk.utils.TimestampUtils;

/**
 * Comparisons of ISO 8601 timestamps.
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * True if both timestamps denote the same instant (whatever their zone or precision is written
     * as) or both are null. A text that is no ISO 8601 timestamp only equals the same text.
     */
    public static boolean areEqual(String first, String second) {
        if (first == null || second == null) {
            // True only when both are null.
            return first == second;
        }
        try {
            // Compares instants, so "12:00:00Z" and "14:00:00+02:00" on the same day are equal.
            return TimestampUtils.millisFromIso8601Timestamp(first) == TimestampUtils.millisFromIso8601Timestamp(second);
        } catch (IllegalArgumentException e) {
            // If either side does not parse, the texts are compared as written.
            return first.equals(second);
        }
    }
}
