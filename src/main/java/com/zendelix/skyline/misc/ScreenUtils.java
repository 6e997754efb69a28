package com.zendelix.skyline.misc;

import android.content.Context;

/**
 * Screen unit conversions of the Skyline feature.
 */
public class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Density-independent pixels to whole pixels, rounded; e.g. 24 dp at density 2 gives 48.
     */
    public static int dp(double dp, Context context) {
        // Math.round rounds halves up: 1.25 dp at density 2 is 2.5 px and gives 3.
        return (int) Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
