/*
 * Forwards each sync log message to every logger of the configuration that ManifestReader returns,
 * and counts as enabled while at least one of those loggers is. The configuration is asked for
 * again on each write and each check.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.logging.Logger;

import java.util.Collections;
import java.util.List;

/**
 * The sync's log: passes messages on to the loggers of the SDK configuration; on while any of
 * them is on.
 */
final class SyncLogger extends Logger {

    private final Context context;

    SyncLogger(Context context) {
        this.context = context;

        // With no configuration the list is empty, so logging is off.
        setLogEnabled(() -> {
            for (Logger logger : loggers()) {
                if (logger.isLogEnabled().invoke()) {
                    return true;
                }
            }
            return false;
        });
    }

    @Override
    protected void write(int priority, String tag, String message) {
        for (Logger logger : loggers()) {
            logger.log(priority, tag, message);
        }
    }

    private List<Logger> loggers() {
        final Configuration configuration = ManifestReader.getConfiguration(context);

        // A missing configuration yields an empty list, so writes go nowhere instead of failing.
        return configuration != null ? configuration.getLoggers() : Collections.<Logger>emptyList();
    }
}
