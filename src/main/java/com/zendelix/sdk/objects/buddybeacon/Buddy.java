package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;

import java.util.ArrayList;
import java.util.List;

/**
 * The user behind a buddy beacon (JSON via ObjectMappers): the labels of their account and whether
 * the watching user may stop following them.
 */
public class Buddy {

    private String id;
    /**
     * Starts empty, so an account the JSON gives no labels has none.
     */
    private List<Label> labels = new ArrayList<>();
    /**
     * The field and the getter both carry the name because the getter has no get or is prefix, so
     * Jackson would not see it as a property.
     */
    @JsonProperty("canUnfollowBuddyUser")
    private boolean canUnfollowBuddyUser;
    private Meta meta;
    private IdObject primaryImage;

    private Buddy() {
    }

    /** The buddy's user id; may be null. */
    public String getId() {
        return id;
    }

    /** The buddy's profile meta, e.g. the source the account belongs to; may be null. */
    public Meta getMeta() {
        return meta;
    }

    /** The buddy's profile image (by id), or null when they have none. */
    public IdObject getPrimaryImage() {
        return primaryImage;
    }

    public List<Label> getLabels() {
        return labels;
    }

    /** Whether the buddy's account carries the given label (e.g. a membership level). */
    public boolean hasLabel(Label label) {
        // The null check covers a JSON value of null replacing the empty list.
        return labels != null && labels.contains(label);
    }

    @JsonProperty("canUnfollowBuddyUser")
    public boolean canUnfollowBuddyUser() {
        return canUnfollowBuddyUser;
    }
}
