package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collections;
import java.util.Set;

/**
 * The editorial facts of a content object: author and source, licence, times, workflow state,
 * the current user's permissions, and the premium price when the content must be bought (JSON
 * via ObjectMappers).
 */
public class Meta {

    /** Where a content object stands in publishing. */
    public enum WorkflowState {
        NEW,
        PUBLISHED,
        DELETED
    }

    private Author author;
    private Source source;
    private License license;
    private Timestamp timestamp;
    private WorkflowState workflow;
    private Set<Permission> permissions;
    private PriceInfo premium;

    private Meta() {
    }

    /**
     * A meta from builder() has null permissions, which read as empty, and a null premium, so it
     * counts as non-premium content.
     */
    private Meta(Builder builder) {
        this.author = builder.author;
        this.source = builder.source;
        this.license = builder.license;
        this.timestamp = builder.timestamp;
        this.workflow = builder.workflow;
        this.permissions = builder.permissions;
        this.premium = builder.premium;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder holding all of this meta. */
    public Builder newBuilder() {
        // Copies every field, including permissions and premium, which the builder cannot set
        // otherwise; the permissions set is the same instance, not a copy.
        Builder builder = new Builder();
        builder.author = author;
        builder.source = source;
        builder.license = license;
        builder.timestamp = timestamp;
        builder.workflow = workflow;
        builder.permissions = permissions;
        builder.premium = premium;
        return builder;
    }

    public Author getAuthor() {
        return author;
    }

    public Source getSource() {
        return source;
    }

    public License getLicense() {
        return license;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public WorkflowState getWorkflow() {
        return workflow;
    }

    /** What the current user may do with the object; empty when the server grants nothing. */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Set<Permission> getPermissions() {
        // Never returns null, so callers can call contains() directly. With NON_EMPTY on this
        // getter, an empty set is left out of written JSON instead of being written as an empty
        // list.
        return permissions != null ? permissions : Collections.emptySet();
    }

    /** Null unless the content is premium content; then its price and the user's access. */
    public PriceInfo getPremium() {
        return premium;
    }

    public static final class Builder {

        private Author author;
        private Source source;
        private License license;
        private Timestamp timestamp;
        private WorkflowState workflow;
        private Set<Permission> permissions;
        private PriceInfo premium;

        private Builder() {
        }

        public Builder author(Author author) {
            this.author = author;
            return this;
        }

        public Builder source(Source source) {
            this.source = source;
            return this;
        }

        public Builder license(License license) {
            this.license = license;
            return this;
        }

        public Builder timestamp(Timestamp timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder workflow(WorkflowState workflow) {
            this.workflow = workflow;
            return this;
        }

        public Meta build() {
            return new Meta(this);
        }
    }
}
