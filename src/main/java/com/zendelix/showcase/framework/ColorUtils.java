package com.zendelix.showcase.framework;

import android.graphics.Color;

/**
 * Colours as the API writes them ("#RRGGBB", "#AARRGGBB", also without '#') and as ints.
 */
public class ColorUtils {

    private ColorUtils() {
    }

    /**
     * @return the colour, or null when the text is missing or is no colour
     */
    public static Integer parseColor(String color) {
        if (color == null) {
            return null;
        }
        String hex = color.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        // Only 6 or 8 hex digits; the short "#RGB" form and empty text give null.
        if (hex.length() != 6 && hex.length() != 8) {
            return null;
        }
        try {
            // Parsed as long because 8 digits above 7FFFFFFF overflow int; the cast keeps the low
            // 32 bits, e.g. 80FF0000 gives 0x80FF0000.
            long value = Long.parseLong(hex, 16);
            // Six digits get alpha FF, e.g. "FF0000" gives 0xFFFF0000, opaque red.
            return hex.length() == 6 ? (int) (0xFF000000L | value) : (int) value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return the colour, or {@code defaultColor} when the text is missing or is no colour
     */
    public static int parseColor(String color, int defaultColor) {
        Integer parsed = parseColor(color);
        return parsed != null ? parsed : defaultColor;
    }

    /**
     * "#RRGGBB" for an opaque colour, "#AARRGGBB" otherwise.
     */
    public static String formatColor(int color) {
        if (Color.alpha(color) == 0xFF) {
            // Alpha is masked off, as %06X of the negative int would print all 8 digits.
            return String.format("#%06X", color & 0xFFFFFF);
        }
        return String.format("#%08X", color);
    }

    /**
     * The colour with each of red, green and blue inverted; alpha stays.
     */
    public static int invert(int color) {
        // E.g. 0x80FF0000 gives 0x8000FFFF.
        return (color & 0xFF000000) | (~color & 0x00FFFFFF);
    }

    /**
     * @param alpha 0 (transparent) to 255 (opaque)
     */
    public static int withAlpha(int alpha, int color) {
        // Alpha is cut to 8 bits, so 256 wraps to 0.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
