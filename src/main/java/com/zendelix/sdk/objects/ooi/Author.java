package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The user who wrote a content object or comment, with the labels of their membership (JSON via
 * ObjectMappers).
 */
public class Author {

    private String id;
    private String name;
    private String profileImageId;
    /**
     * Jackson needs the annotation because labels has no getter.
     */
    @JsonProperty("labels")
    private Set<Label> labels;
    /**
     * Likewise workflow, which has no getter.
     */
    @JsonProperty("workflow")
    private Meta.WorkflowState workflow;

    private Author() {
    }

    private Author(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.profileImageId = builder.profileImageId;
        // The builder's set is kept as it is, not copied.
        this.labels = builder.labels;
        this.workflow = builder.workflow;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The user's id; null for authors without a profile. */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Image id of the profile picture, or null. */
    public String getProfileImageId() {
        return profileImageId;
    }

    /** True when the author carries the label, e.g. {@link Label#PRO}. */
    public boolean hasLabel(Label label) {
        // Without labels, every check is false.
        return labels != null && labels.contains(label);
    }

    public static final class Builder {

        private String id;
        private String name;
        private String profileImageId;
        private Set<Label> labels;
        private Meta.WorkflowState workflow;

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder profileImageId(String profileImageId) {
            this.profileImageId = profileImageId;
            return this;
        }

        public Builder labels(Set<Label> labels) {
            this.labels = labels;
            return this;
        }

        /** The labels of a list, e.g. a user snippet's; null for none. */
        public Builder labels(List<Label> labels) {
            // Duplicates collapse into one while the list order is kept. A null list clears the
            // labels.
            return labels(labels != null ? new LinkedHashSet<>(labels) : null);
        }

        /** @param workflow the workflow state of the author's profile */
        public Builder workflow(Meta.WorkflowState workflow) {
            this.workflow = workflow;
            return this;
        }

        public Author build() {
            return new Author(this);
        }
    }
}
