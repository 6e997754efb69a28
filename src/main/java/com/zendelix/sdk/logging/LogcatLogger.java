/*
 * Passes each message unchanged to logcat; the enabled and priority checks already ran in
 * Logger.log.
 */
package com.zendelix.sdk.logging;

import android.util.Log;

/**
 * Logs to logcat.
 */
public class LogcatLogger extends Logger {

    @Override
    protected void write(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
