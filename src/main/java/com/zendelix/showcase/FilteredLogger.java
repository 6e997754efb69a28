package com.zendelix.showcase;

import com.zendelix.sdk.logging.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * The error-reporting log: passes on only the messages that name one of its keys. This build has
 * no error-reporting service, so they go to the app log.
 */
public class FilteredLogger extends Logger {

    private final List<String> keys;

    private FilteredLogger(List<String> keys) {
        this.keys = keys;
    }

    public static Logger create(String[] keys) {
        // The list is backed by the given array; writing to that array later changes the keys.
        return new FilteredLogger(Arrays.asList(keys));
    }

    @Override
    protected void write(int priority, String tag, String message) {
        for (String key : keys) {
            // Logged once, at the first matching key; null messages are dropped.
            if (message != null && message.contains(key)) {
                AppLogger.log(tag + ": " + message);
                return;
            }
        }
    }
}
