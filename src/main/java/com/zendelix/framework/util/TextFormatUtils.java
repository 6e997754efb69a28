package com.zendelix.framework.util;

import com.zendelix.framework.utils.HtmlUtils;

/**
 * Texts that carry simple HTML markup, as the API and some string resources write them.
 */
public class TextFormatUtils {

    private TextFormatUtils() {
    }

    /**
     * The text with its markup applied (bold, links, line breaks ...); null gives an empty text.
     */
    public static CharSequence format(String text) {
        // An empty text rather than null, so the result can go straight into setText.
        return text == null ? "" : HtmlUtils.fromHtml(text);
    }

    /**
     * True if the text is not null and not empty.
     */
    public static boolean isNotEmpty(String text) {
        // Whitespace counts: " " is not empty.
        return text != null && !text.isEmpty();
    }
}
