package com.zendelix.showcase.framework;

import android.util.Log;

/**
 * The app's log: each message goes to logcat under the caller's tag, at the level the method names.
 */
public class Logger2 {

    private Logger2() {
    }

    /**
     * log() writes at info level. The other methods use the level they name.
     */
    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
