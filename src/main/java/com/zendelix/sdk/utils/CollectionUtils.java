package com.zendelix.sdk.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection helpers.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** A modifiable list holding just the given element. */
    public static <T> List<T> wrap(T element) {
        List<T> list = new ArrayList<>(1);
        list.add(element);
        return list;
    }
}
