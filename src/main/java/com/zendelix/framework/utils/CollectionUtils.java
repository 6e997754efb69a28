package com.zendelix.framework.utils;

import java.util.Collection;

/**
 * Emptiness checks on collections and texts.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * True if the collection is not null and has an element.
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        // A null collection counts as empty.
        return collection != null && !collection.isEmpty();
    }

    /**
     * True if the text is not null and not empty.
     */
    public static boolean isNotEmpty(CharSequence text) {
        // Whitespace counts as content, unlike StringUtils.hasText.
        return text != null && text.length() > 0;
    }
}
