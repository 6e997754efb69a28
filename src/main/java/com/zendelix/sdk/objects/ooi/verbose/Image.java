package com.zendelix.sdk.objects.ooi.verbose;

/**
 * An image of a content object (JSON via ObjectMappers).
 */
public class Image {

    private String id;

    public String getId() {
        return id;
    }
}
