package com.zendelix.sdk.objects;

/**
 * An object that carries an id (snippets, categories, regions ...), so that lists of them can be
 * reduced to their ids.
 */
public interface Identifiable {

    /**
     * Null is allowed, and a list reduced to ids may hold nulls.
     */
    String getId();
}
