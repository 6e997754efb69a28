package com.zendelix.sdk.objects.ooi;

/**
 * An attribute of a content object (e.g. "fullyAccessible"), with its display title and an
 * optional icon (JSON via ObjectMappers).
 */
public class Tag {

    private String name;
    private String title;
    private String iconUrl;

    /**
     * No-argument constructor for the JSON mapper; the fields stay null until it fills them.
     */
    private Tag() {
    }

    /**
     * Only the name and title are copied, so a tag from the builder always has a null icon URL.
     */
    private Tag(Builder builder) {
        this.name = builder.name;
        this.title = builder.title;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The key of the attribute. */
    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /** Null when the tag has no icon. */
    public String getIconUrl() {
        return iconUrl;
    }

    public static final class Builder {

        private String name;
        private String title;

        private Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Tag build() {
            return new Tag(this);
        }
    }
}
