package com.zendelix.sdk.api.filter;

import java.util.Locale;

/**
 * Names and formats the search and filter queries share.
 */
public final class FilterQuery {

    /**
     * Holds only names and formats; it is never instantiated.
     */
    private FilterQuery() {
    }

    /** The unit system the server gives quantities (filter values, navigation instructions) in. */
    public enum QuantityFormat {
        METRIC,
        IMPERIAL;

        public final String mRawValue;

        QuantityFormat() {
            // The raw value is the constant's name in lower case, e.g. "metric". Locale.ROOT keeps
            // it the same under default locales with other case rules, such as Turkish.
            mRawValue = name().toLowerCase(Locale.ROOT);
        }
    }

    /** The query parameters of a search ({@code v2/search}) that have a meaning of their own. */
    public enum ParameterName {
        /** The content types, raw {@code OoiType} values. */
        TYPE("type"),
        /** Category ids. */
        CATEGORY("category"),
        /** The search text. */
        QUERY("q"),
        /** The area: {@code <west>,<south>,<east>,<north>}. */
        BOUNDING_BOX("bbox"),
        /** Region ids. */
        REGIONS("regions"),
        /** Languages the content must be fully translated into. */
        FULLY_TRANSLATED_LANGUAGES("fullyTranslatedLanguages");

        public final String mRawValue;

        ParameterName(String rawValue) {
            mRawValue = rawValue;
        }
    }
}
