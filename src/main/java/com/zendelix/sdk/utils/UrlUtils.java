package com.zendelix.sdk.utils;

import java.util.Locale;

/**
 * Helpers for URLs as they come in content (typed by editors, often without a scheme).
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * @return the URL with an http(s) scheme: an http or https URL as it is, a scheme-relative one
     * ("//host/..") and one without a scheme ("www.example.com/shop") with "http" put in front;
     * null for null
     */
    public static String ensureHttpUrl(String url) {
        if (url == null) {
            return null;
        }

        final String trimmed = url.trim();
        final String lower = trimmed.toLowerCase(Locale.ROOT);

        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return trimmed;
        }

        if (trimmed.startsWith("//")) {
            return "http:" + trimmed;
        }

        return "http://" + trimmed;
    }
}
