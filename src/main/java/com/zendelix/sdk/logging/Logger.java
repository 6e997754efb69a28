package com.zendelix.sdk.logging;

import kotlin.jvm.functions.Function0;

/**
 * A log output of the SDK and the app. Whether it logs and from which priority on
 * ({@link android.util.Log} priorities) is asked at each message through the given providers.
 * Without providers it logs everything.
 */
public abstract class Logger {

    /** Tells whether logging is on. */
    public interface Enabled {
        boolean isEnabled();
    }

    /** Tells the lowest priority that is logged. */
    public interface Priority {
        int getPriority();
    }

    /**
     * Volatile so a provider set on one thread is seen by logging threads without locking. The
     * defaults log everything.
     */
    private volatile Enabled logEnabled = () -> true;
    private volatile Priority logPriority = () -> android.util.Log.VERBOSE;

    public void setLogEnabled(Enabled logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void setLogPriority(Priority logPriority) {
        this.logPriority = logPriority;
    }

    /** Whether logging is on now, as a function that asks the provider at each call. */
    public Function0<Boolean> isLogEnabled() {
        // Reads the field at each call, so a provider set after this function was handed out is
        // still used.
        return () -> logEnabled.isEnabled();
    }

    /** Logs a message with debug priority. */
    public void d(String tag, String message) {
        log(android.util.Log.DEBUG, tag, message);
    }

    /** Logs a message with error priority. */
    public void e(String tag, String message) {
        log(android.util.Log.ERROR, tag, message);
    }

    /** Logs a message and the throwable's stack trace with error priority. */
    public void e(String tag, String message, Throwable throwable) {
        log(android.util.Log.ERROR, tag, message + '\n' + android.util.Log.getStackTraceString(throwable));
    }

    /**
     * Writes the message when logging is on and the priority is high enough.
     */
    public void log(int priority, String tag, String message) {
        // Both providers are asked on every message, so their answers may change at runtime. While
        // logging is off, the priority provider is not asked.
        if (logEnabled.isEnabled() && priority >= logPriority.getPriority()) {
            write(priority, tag, message);
        }
    }

    /**
     * log calls this only after both checks pass.
     */
    protected abstract void write(int priority, String tag, String message);
}
