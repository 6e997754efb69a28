package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.api.ObjectMappers;

/**
 * A user as lists and maps show it (JSON via ObjectMappers).
 */
public class UserSnippet extends OoiSnippet {

    private Stats stats;

    protected UserSnippet() {
    }

    /**
     * The snippet of a user given in another form (such as the full user): its JSON read as a
     * snippet.
     */
    public static UserSnippet from(OoiSnippet user) {
        // The shared mapper writes the object out and reads it back as a UserSnippet, so the
        // result is a new object holding only what both forms carry.
        return ObjectMappers.getSharedMapper().convertValue(user, UserSnippet.class);
    }

    /** May be null. */
    public Stats getStats() {
        return stats;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
