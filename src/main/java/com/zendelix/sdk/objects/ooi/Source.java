package com.zendelix.sdk.objects.ooi;

import com.zendelix.sdk.objects.ooi.verbose.Image;

/**
 * Where content comes from: the publishing organization or site, with its page and images (JSON
 * via ObjectMappers).
 */
public class Source {

    /**
     * Only filled when reading JSON.
     */
    private String id;
    private String name;
    private String url;
    private Image logo;
    private Image favicon;

    private Source() {
    }

    /**
     * Only the name is set. In a built Source the id, url, logo and favicon are null.
     */
    private Source(Builder builder) {
        this.name = builder.name;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The source's web page, or null. */
    public String getUrl() {
        return url;
    }

    public Image getLogo() {
        return logo;
    }

    public Image getFavicon() {
        return favicon;
    }

    public static final class Builder {

        private String name;

        private Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Source build() {
            return new Source(this);
        }
    }
}
