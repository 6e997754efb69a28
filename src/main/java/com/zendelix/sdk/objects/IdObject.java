package com.zendelix.sdk.objects;

/**
 * An object known only by its id, e.g. the primary image of a snippet (JSON via ObjectMappers).
 */
public class IdObject implements Identifiable {

    /**
     * Null when the JSON carries no id.
     */
    private String id;

    /**
     * Protected so that subclasses can extend it.
     */
    protected IdObject() {
    }

    @Override
    public String getId() {
        return id;
    }
}
