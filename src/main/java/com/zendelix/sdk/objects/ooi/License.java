/*
 * Describes an image licence by id and short title, read from JSON or built with Builder, which
 * sets both fields.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The licence an image is published under; its short title (e.g. "CC BY-SA") is what credits
 * show (JSON via ObjectMappers).
 */
public class License {

    private String id;
    /**
     * Maps the JSON key "short", a Java keyword that cannot name a field. In code the value is
     * shortTitle, set through Builder.shortTitle and read through getShort.
     */
    @JsonProperty("short")
    private String shortTitle;

    private License() {
    }

    /**
     * Fields left unset on the builder stay null.
     */
    private License(Builder builder) {
        this.id = builder.id;
        this.shortTitle = builder.shortTitle;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getShort() {
        return shortTitle;
    }

    public static final class Builder {

        private String id;
        private String shortTitle;

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder shortTitle(String shortTitle) {
            this.shortTitle = shortTitle;
            return this;
        }

        public License build() {
            return new License(this);
        }
    }
}
