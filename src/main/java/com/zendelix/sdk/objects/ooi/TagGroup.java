package com.zendelix.sdk.objects.ooi;

import java.util.List;

/**
 * A titled group of the attribute tags a content category offers (JSON via ObjectMappers).
 */
public class TagGroup {

    private String title;
    private List<Tag> tags;

    /**
     * Instances come only from JSON; this class has no builder.
     */
    private TagGroup() {
    }

    public String getTitle() {
        return title;
    }

    /**
     * Not defaulted: null when the JSON has no tags.
     */
    public List<Tag> getTags() {
        return tags;
    }
}
