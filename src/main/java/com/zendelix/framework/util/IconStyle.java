package com.zendelix.framework.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The screen density that server-drawn icons are requested for, named as Android names its
 * density buckets.
 */
public enum IconStyle {
    /**
     * Must stay in ascending density: fromResources returns the first bucket, in declaration
     * order, that reaches the screen's density.
     */
    LDPI(DisplayMetrics.DENSITY_LOW, "ldpi"),
    MDPI(DisplayMetrics.DENSITY_MEDIUM, "mdpi"),
    HDPI(DisplayMetrics.DENSITY_HIGH, "hdpi"),
    XHDPI(DisplayMetrics.DENSITY_XHIGH, "xhdpi"),
    XXHDPI(DisplayMetrics.DENSITY_XXHIGH, "xxhdpi"),
    XXXHDPI(DisplayMetrics.DENSITY_XXXHIGH, "xxxhdpi");

    /** The baseline density, used until the screen's density is known. */
    public static final IconStyle DEFAULT = MDPI;

    private final int densityDpi;
    private final String suffix;

    IconStyle(int densityDpi, String suffix) {
        this.densityDpi = densityDpi;
        this.suffix = suffix;
    }

    /**
     * The smallest bucket at least as dense as the screen (e.g. 420 dpi gives xxhdpi), so icons are
     * scaled down rather than up; screens above xxxhdpi get xxxhdpi.
     */
    public static IconStyle fromResources(Resources resources) {
        // E.g. 420 dpi is above xhdpi (320) and within xxhdpi (480), so XXHDPI.
        int dpi = resources.getDisplayMetrics().densityDpi;
        for (IconStyle style : values()) {
            if (dpi <= style.densityDpi) {
                return style;
            }
        }
        // Reached only above 640 dpi.
        return XXXHDPI;
    }

    /**
     * The bucket's name, e.g. "xhdpi": the density value of icon requests and the last part of
     * weather icon file names.
     */
    public String suffix() {
        return suffix;
    }
}
