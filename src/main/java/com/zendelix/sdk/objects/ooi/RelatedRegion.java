/*
 * Holds a region's id and title, read from JSON or assembled with builder(). It has no setters and
 * no newBuilder, so a changed region is built anew. The Builder constructor copies both fields,
 * leaving either null when its setter was not called.
 */
package com.zendelix.sdk.objects.ooi;

import com.zendelix.sdk.objects.Identifiable;

/**
 * A reference to a region: a content object's primary region, or a user's or group's favourite
 * region (JSON via ObjectMappers).
 */
public class RelatedRegion implements Identifiable {

    private String id;
    private String title;

    private RelatedRegion() {
    }

    private RelatedRegion(Builder builder) {
        this.id = builder.id;
        this.title = builder.title;
    }

    public static Builder builder() {
        return new Builder();
    }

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

        public RelatedRegion build() {
            return new RelatedRegion(this);
        }
    }
}
