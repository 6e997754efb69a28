package com.zendelix.framework.utils;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

/**
 * HTML to styled text.
 */
public class HtmlUtils {

    private HtmlUtils() {
    }

    /**
     * The HTML as styled text; paragraphs and line breaks become line breaks.
     */
    public static Spanned fromHtml(String html) {
        // In the legacy mode block elements are separated by a blank line, two line breaks.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }
}
