/*
 * Represents a user's qualification as an id and a title. It is created by JSON mapping through
 * the private constructor or by Builder, which sets both fields.
 */
package com.zendelix.sdk.objects.ooi;

import com.zendelix.sdk.objects.Identifiable;

/**
 * A qualification a user holds, e.g. a mountain guide licence (JSON via ObjectMappers).
 */
public class OutdoorQualification implements Identifiable {

    private String id;
    private String title;

    private OutdoorQualification() {
    }

    private OutdoorQualification(Builder builder) {
        this.id = builder.id;
        this.title = builder.title;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Satisfies Identifiable by returning the id field, which is null when neither JSON nor the
     * builder set it.
     */
    @Override
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public static final class Builder {

        private String id;
        private String title;

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Each call returns a new qualification built from the builder's current id and title.
         */
        public OutdoorQualification build() {
            return new OutdoorQualification(this);
        }
    }
}
