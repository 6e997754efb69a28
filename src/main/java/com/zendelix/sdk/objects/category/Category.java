package com.zendelix.sdk.objects.category;

/**
 * A content category (JSON via ObjectMappers).
 */
public class Category {

    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
