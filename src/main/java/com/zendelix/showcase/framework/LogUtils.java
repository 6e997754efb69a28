/*
 * Thin static wrappers over android.util.Log that write debug and warning messages under the
 * caller's tag.
 */
package com.zendelix.showcase.framework;

import android.util.Log;

/**
 * Writes to logcat.
 */
public class LogUtils {

    private LogUtils() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
