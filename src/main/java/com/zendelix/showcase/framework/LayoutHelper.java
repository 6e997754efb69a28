package com.zendelix.showcase.framework;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;

import com.zendelix.framework.util.ScreenMetrics;

/**
 * Layout decisions that depend on orientation, multi-window mode and screen width.
 */
public class LayoutHelper {

    /** Share of the screen width that a side pane (or a sheet in landscape) takes. */
    private static final float PANE_WIDTH_FRACTION = 0.4f;

    private LayoutHelper() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * True while the activity shares the screen with another app (multi-window, API 24+).
     */
    public static boolean isSplitScreen(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    /**
     * The width of a side pane in pixels, e.g. 768 px on a 1920 px wide screen.
     */
    public static int getFractionWidth(Context context) {
        return Math.round(ScreenMetrics.from(context).width() * PANE_WIDTH_FRACTION);
    }

    /**
     * Keeps the system's force-dark (API 29+) off the view, so customer colours stay as they are.
     * Does nothing for a null view, e.g. a layout without an app bar.
     */
    public static void applyForceDark(View view) {
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setForceDarkAllowed(false);
        }
    }
}
