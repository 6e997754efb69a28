package com.zendelix.framework.util;

/**
 * Checks on texts.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * True if the text is not null and holds at least one character that is not whitespace.
     */
    public static boolean hasText(CharSequence text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Character.isWhitespace is false for a no-break space, so a text holding only one
            // counts as text.
            if (!Character.isWhitespace(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
