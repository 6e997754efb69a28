package com.zendelix.sdk.api;

import java.util.Locale;

/**
 * Helpers of the API's conventions.
 */
public final class BaseApi {

    private BaseApi() {
    }

    /**
     * @return the locale's language as the API writes it: the ISO 639 code of its language tag,
     * e.g. "he" for the legacy Java code "iw"
     */
    public static String getLanguageFromLocale(Locale locale) {
        // toLanguageTag already maps legacy codes such as "iw" to "he"; the language is the part
        // before the first '-', so "de-AT" gives "de" and "de" stays "de".
        final String tag = locale.toLanguageTag();
        final int index = tag.indexOf('-');

        return index < 0 ? tag : tag.substring(0, index);
    }
}
