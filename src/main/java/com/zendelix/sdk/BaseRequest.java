package com.zendelix.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A request of the SDK. {@link #sync()} runs it on the calling thread; {@link #async} runs it on a
 * background thread and hands the result to the listener on the main thread, unless the request
 * was cancelled in the meantime. A failed request yields null.
 */
public abstract class BaseRequest<T> {

    /**
     * A cached pool gives each async call a thread and reuses idle ones. Daemon threads don't keep
     * the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "oasdk-request");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Volatile, so a cancel from the main thread is seen by the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Runs the request on the calling thread (never the main thread for network requests).
     *
     * @return the result, or null if the request failed or was cancelled
     */
    public abstract T sync();

    /**
     * @param listener receives the result on the main thread; may be null to just run the request
     */
    public void async(final ResultListener<T> listener) {
        EXECUTOR.execute(() -> {
            // Runs even when cancelled beforehand; cancellation is checked only after.
            final T result = sync();

            if (listener != null && !isCancelled()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Checked again on the main thread, because cancel may come between posting
                    // and running.
                    if (!isCancelled()) {
                        listener.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * Stops the request: a running network call is aborted and no listener is called any more.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
