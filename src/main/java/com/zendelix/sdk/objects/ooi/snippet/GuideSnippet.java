package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.category.Category;

/**
 * A guide as lists and maps show it (JSON via ObjectMappers).
 */
public class GuideSnippet extends OoiSnippet {

    private Category guideCategory;

    protected GuideSnippet() {
    }

    /** May be null. */
    public Category getGuideCategory() {
        return guideCategory;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Dispatches to the guide overload of handle; the category may still be null there.
        action.handle(this);
    }
}
