package com.zendelix.sdk.objects.category;

/**
 * A content category (JSON via ObjectMappers).
 */
public class Category {

    private String id;

    public String getId() {
        return id;
    }
}
