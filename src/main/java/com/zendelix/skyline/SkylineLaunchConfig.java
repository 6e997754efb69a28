/*
 * Turns a host's launch settings into a Bundle of intent extras. A subclass supplies each value
 * through the protected abstract getters; toExtras, which is final, calls every getter once and
 * stores each result under its matching public key, so these keys and value types are what the
 * receiving side must read back.
 */
package com.zendelix.skyline;

import android.os.Bundle;

/**
 * What the host app tells the Skyline camera feature when it starts it: storage, units, colours,
 * debug and analytics switches, the screenshot watermark and the FileProvider authority for shared
 * screenshots. {@link #toExtras()} reads every value once, when the launch intent is built.
 */
public abstract class SkylineLaunchConfig {

    /**
     * The package-name prefix keeps these keys apart from other extras on the same intent; a
     * reader must use the same constant and the same type (boolean, int or String) that toExtras
     * puts under it.
     */
    public static final String EXTRA_PERSIST_SKYLINE_PHOTOS = "com.zendelix.skyline.PERSIST_SKYLINE_PHOTOS";
    public static final String EXTRA_USER_LIKES_IMPERIAL_UNITS = "com.zendelix.skyline.USER_LIKES_IMPERIAL_UNITS";
    public static final String EXTRA_FAB_COLOR = "com.zendelix.skyline.FAB_COLOR";
    public static final String EXTRA_TEXT_COLOR = "com.zendelix.skyline.TEXT_COLOR";
    public static final String EXTRA_ICON_ON_WHITE_COLOR = "com.zendelix.skyline.ICON_ON_WHITE_COLOR";
    public static final String EXTRA_DEBUG_OPTION_ENABLED = "com.zendelix.skyline.DEBUG_OPTION_ENABLED";
    public static final String EXTRA_FIREBASE_ANALYTICS_ENABLED = "com.zendelix.skyline.FIREBASE_ANALYTICS_ENABLED";
    public static final String EXTRA_SCREENSHOT_WATERMARK = "com.zendelix.skyline.SCREENSHOT_WATERMARK";
    public static final String EXTRA_FILE_PROVIDER_AUTHORITY = "com.zendelix.skyline.FILE_PROVIDER_AUTHORITY";

    protected abstract boolean getPersistSkylinePhotos();

    protected abstract boolean getUserLikesImperialUnits();

    protected abstract int getFabColor();

    protected abstract int getTextColor();

    protected abstract int getIconOnWhiteColor();

    protected abstract boolean isDebugOptionEnabled();

    protected abstract boolean isFirebaseAnalyticsEnabled();

    /**
     * A drawable resource id, 0 for none.
     */
    protected abstract int getScreenshotWatermark();

    protected abstract String getFileProviderAuthority();

    /**
     * Final, so subclasses change only the values, never which keys are written; a fresh Bundle is
     * built on each call, so a getter whose value changes later affects only intents built after
     * that.
     */
    public final Bundle toExtras() {
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_PERSIST_SKYLINE_PHOTOS, getPersistSkylinePhotos());
        extras.putBoolean(EXTRA_USER_LIKES_IMPERIAL_UNITS, getUserLikesImperialUnits());
        extras.putInt(EXTRA_FAB_COLOR, getFabColor());
        extras.putInt(EXTRA_TEXT_COLOR, getTextColor());
        extras.putInt(EXTRA_ICON_ON_WHITE_COLOR, getIconOnWhiteColor());
        extras.putBoolean(EXTRA_DEBUG_OPTION_ENABLED, isDebugOptionEnabled());
        extras.putBoolean(EXTRA_FIREBASE_ANALYTICS_ENABLED, isFirebaseAnalyticsEnabled());
        extras.putInt(EXTRA_SCREENSHOT_WATERMARK, getScreenshotWatermark());
        extras.putString(EXTRA_FILE_PROVIDER_AUTHORITY, getFileProviderAuthority());
        return extras;
    }
}
