package com.zendelix.sdk.objects.ooi;

/**
 * When a content object was created, last modified on the server, and last changed by the app;
 * each an ISO 8601 time such as "2024-05-01T12:30:00Z", or null (JSON via ObjectMappers).
 */
public class Timestamp {

    private String createdAt;
    private String lastModifiedAt;
    private String changedByClientAt;

    private Timestamp() {
    }

    /**
     * Any time not set on the builder stays null.
     */
    private Timestamp(Builder builder) {
        this.createdAt = builder.createdAt;
        this.lastModifiedAt = builder.lastModifiedAt;
        this.changedByClientAt = builder.changedByClientAt;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder holding all three times. */
    public Builder newBuilder() {
        // Copying all three keeps changedByClientAt, which the builder cannot set otherwise.
        Builder builder = new Builder();
        builder.createdAt = createdAt;
        builder.lastModifiedAt = lastModifiedAt;
        builder.changedByClientAt = changedByClientAt;
        return builder;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getLastModifiedAt() {
        return lastModifiedAt;
    }

    public String getChangedByClientAt() {
        return changedByClientAt;
    }

    /**
     * From builder(), changedByClientAt is always null; only newBuilder() carries a value over.
     */
    public static final class Builder {

        private String createdAt;
        private String lastModifiedAt;
        private String changedByClientAt;

        private Builder() {
        }

        /** @param createdAt ISO 8601 time */
        public Builder createdAt(String createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        /** @param lastModifiedAt ISO 8601 time */
        public Builder lastModifiedAt(String lastModifiedAt) {
            this.lastModifiedAt = lastModifiedAt;
            return this;
        }

        /**
         * The times are stored as given; nothing here parses or checks the ISO 8601 format.
         */
        public Timestamp build() {
            return new Timestamp(this);
        }
    }
}
