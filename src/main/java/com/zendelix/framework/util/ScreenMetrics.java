/*
 * from copies the resources' display metrics once into this immutable pair, so later rotation or
 * window resizing is not reflected; call from again for current values.
 */
package com.zendelix.framework.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Width and height in pixels of the display area the context's resources describe.
 */
public class ScreenMetrics {

    private final int width;
    private final int height;

    private ScreenMetrics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Reads widthPixels and heightPixels, which describe the current configuration's display area.
     */
    public static ScreenMetrics from(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new ScreenMetrics(metrics.widthPixels, metrics.heightPixels);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
