package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.category.Category;

/**
 * The short form of a content object as lists and maps show it (JSON via ObjectMappers, with
 * {@link OoiSnippetMixin}).
 */
public class OoiSnippet {

    private String id;
    private String title;
    private OoiType type;
    private Category category;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public OoiType getType() {
        return type;
    }

    /** May be null. */
    public Category getCategory() {
        return category;
    }
}
