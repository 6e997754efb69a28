package com.zendelix.showcase.framework.navigation;

/**
 * How the host's navigation bar sits over the content: whether the map moves its bottom margin up
 * by {@link #bottomOffset}, and whether screens in the main container keep
 * {@link #getContentPaddingBottom()} free at their bottom.
 */
public class NavigationSettings {

    /** Whether the map adds {@link #bottomOffset} to its bottom margin. */
    public final boolean adjustMargins;

    /** Height in px the navigation bar takes from the map's bottom. */
    public final int bottomOffset;

    /**
     * getContentPaddingBottom() returns this value even when content padding is disabled, so
     * isContentPaddingEnabled() has to be checked separately.
     */
    private final boolean contentPaddingEnabled;
    private final int contentPaddingBottom;

    public NavigationSettings(boolean adjustMargins, int bottomOffset, boolean contentPaddingEnabled, int contentPaddingBottom) {
        this.adjustMargins = adjustMargins;
        this.bottomOffset = bottomOffset;
        this.contentPaddingEnabled = contentPaddingEnabled;
        this.contentPaddingBottom = contentPaddingBottom;
    }

    public boolean isContentPaddingEnabled() {
        return contentPaddingEnabled;
    }

    /** Bottom padding in px for screens in the main container. */
    public int getContentPaddingBottom() {
        return contentPaddingBottom;
    }
}
