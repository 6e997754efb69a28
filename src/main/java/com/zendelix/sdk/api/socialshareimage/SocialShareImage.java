package com.zendelix.sdk.api.socialshareimage;

import java.util.Objects;

/**
 * A share image of a content object, optionally made from one of its images and fitted into a box
 * (aspect kept). Loaded through {@code OAGlide} (see {@link SocialShareImageLoader}).
 */
public final class SocialShareImage {

    private final String ooiId;
    private final String imageId;
    private final Integer maxWidth;
    private final Integer maxHeight;

    private SocialShareImage(Builder builder) {
        ooiId = builder.ooiId;
        imageId = builder.imageId;
        maxWidth = builder.maxWidth;
        maxHeight = builder.maxHeight;
    }

    /**
     * ooiId must not be null, because equals() calls ooiId.equals directly.
     */
    public static Builder builder(String ooiId) {
        return new Builder(ooiId);
    }

    public String getOoiId() {
        return ooiId;
    }

    /** Null for the content's own share image. */
    public String getImageId() {
        return imageId;
    }

    /** Null when no size was asked for. */
    public Integer getMaxWidth() {
        return maxWidth;
    }

    /** Null when no size was asked for. */
    public Integer getMaxHeight() {
        return maxHeight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SocialShareImage)) return false;
        SocialShareImage that = (SocialShareImage) o;
        // Equality matters because the loader uses the whole object as Glide's cache key. Images
        // with the same ooi, image and size share one cache entry.
        return ooiId.equals(that.ooiId) && Objects.equals(imageId, that.imageId)
                && Objects.equals(maxWidth, that.maxWidth) && Objects.equals(maxHeight, that.maxHeight);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ooiId, imageId, maxWidth, maxHeight);
    }

    @Override
    public String toString() {
        // Also used in the loader's failure message.
        return "SocialShareImage{" + ooiId + ", image=" + imageId + ", " + maxWidth + "x" + maxHeight + "}";
    }

    public static final class Builder {

        private final String ooiId;
        private String imageId;
        private Integer maxWidth;
        private Integer maxHeight;

        private Builder(String ooiId) {
            this.ooiId = ooiId;
        }

        /** @param imageId the image to make it from, or null for the content's own share image */
        public Builder imageId(String imageId) {
            this.imageId = imageId;
            return this;
        }

        /** Fits the image into width x height pixels, keeping its aspect ratio. */
        public Builder maintainAspect(int width, int height) {
            // Width and height are always set together, so both are null or both are set.
            // SocialShareImageApi relies on this.
            this.maxWidth = width;
            this.maxHeight = height;
            return this;
        }

        public SocialShareImage build() {
            return new SocialShareImage(this);
        }
    }
}
