package com.zendelix.text;

/**
 * The form of a text: for display, or spelled out for screen readers.
 */
public enum TextVariant {
    DISPLAY,
    /**
     * Spelled out, e.g. "90 degrees, east" for a bearing of 90.
     */
    ACCESSIBILITY_LABEL
}
