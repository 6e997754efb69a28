package com.zendelix.sdk.objects.ooi;

/**
 * A piece of media to pick, e.g. background music for a flight video (JSON via ObjectMappers).
 */
public class MediaValue {

    private String name;
    private String title;
    private String url;

    private MediaValue() {
    }

    /**
     * name is not set here, so a built value has a null name. Without url(...) the url is null,
     * not the empty string that means none.
     */
    private MediaValue(Builder builder) {
        this.title = builder.title;
        this.url = builder.url;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The key of the media. */
    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /** Where the media can be played from; empty for "none". */
    public String getUrl() {
        return url;
    }

    public static final class Builder {

        private String title;
        private String url;

        private Builder() {
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public MediaValue build() {
            return new MediaValue(this);
        }
    }
}
