package com.zendelix.framework.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Conversions between display units and the sizes of system bars and the app's bars.
 */
public class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Density-independent pixels to pixels, rounded; e.g. 40 dp on a density of 2.625 gives 105 px.
     */
    public static int dpToPx(Context context, float dp) {
        // Rounded, not truncated: 1 dp at density 1.5 gives 2 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Scale-independent pixels to pixels, following the user's font scale.
     */
    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Pixels to scale-independent pixels, the inverse of {@link #spToPx(Context, float)}.
     */
    public static float pxToSp(Context context, float px) {
        // scaledDensity includes the font scale: 48 px at density 3 with font scale 1.0 is 16 sp.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * The system's status bar height in pixels, 0 if the system declares none.
     */
    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    /**
     * The system's navigation bar height in pixels, 0 if the system declares none.
     */
    public static int getNavigationBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    /**
     * The height in pixels of the app's bottom navigation bar (Material's bottom navigation).
     */
    public static int getBottomNavigationHeight(Context context) {
        // The Material library's fixed dimension, not the height of a laid-out view.
        return context.getResources().getDimensionPixelSize(
                com.google.android.material.R.dimen.design_bottom_navigation_height);
    }

    /**
     * The theme's action bar height ({@code actionBarSize}) in pixels, 0 if the theme sets none.
     */
    public static int actionBarHeight(Context context) {
        // A one-attribute array; index 0 below refers to actionBarSize.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.actionBarSize});
        try {
            return attributes.getDimensionPixelSize(0, 0);
        } finally {
            // Recycled in finally so the array is returned even if reading it throws.
            attributes.recycle();
        }
    }

    /**
     * The height of the activity's window in density-independent pixels.
     */
    public static int screenHeightDp(Activity activity) {
        // Read from the current configuration, so it follows rotation and window resizes.
        return activity.getResources().getConfiguration().screenHeightDp;
    }

    private static int systemDimension(Context context, String name) {
        // getIdentifier returns 0 for an unknown name; the lookup goes by name because these
        // dimensions are not public constants.
        int resourceId = context.getResources().getIdentifier(name, "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
