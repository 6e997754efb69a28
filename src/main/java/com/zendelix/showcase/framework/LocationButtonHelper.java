package com.zendelix.showcase.framework;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;

import com.zendelix.showcase.framework.input.ClickType;

/**
 * Tells a single tap on the location button from a double tap: a tap waits for the double-tap
 * timeout, and a second tap within it makes the two one double click.
 */
public final class LocationButtonHelper {

    public interface Listener {
        void onClick(ClickType clickType);
    }

    private LocationButtonHelper() {
    }

    public static void bind(View button, Listener listener) {
        // The main looper runs the delayed single click on the UI thread, like the click itself.
        Handler handler = new Handler(Looper.getMainLooper());
        // The one-element array holds the pending tap for the lambdas; each bind has its own.
        Runnable[] pending = new Runnable[1];
        button.setOnClickListener(view -> {
            // A single click is still pending, so this tap came within the timeout: cancel it and
            // report one double click.
            if (pending[0] != null) {
                handler.removeCallbacks(pending[0]);
                pending[0] = null;
                listener.onClick(ClickType.DOUBLE_CLICK);
            } else {
                pending[0] = () -> {
                    // Clear the pending tap before calling the listener so the next tap starts a
                    // new pair.
                    pending[0] = null;
                    listener.onClick(ClickType.SINGLE_CLICK);
                };
                // A third tap after a double click starts a new pending single click.
                handler.postDelayed(pending[0], ViewConfiguration.getDoubleTapTimeout());
            }
        });
    }
}
