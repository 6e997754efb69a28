package com.zendelix.sdk.api.util;

/**
 * Work on the result of an earlier request (see {@code UtilModule.after}).
 */
public interface Block<T, V> {

    /**
     * Gets the earlier request's result. What it returns becomes the chained request's result.
     */
    V process(T input);
}
