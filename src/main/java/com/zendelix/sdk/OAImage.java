package com.zendelix.sdk;

import com.zendelix.sdk.objects.Identifiable;

import java.util.Objects;

/**
 * An image of the API server's image store, by its id ({@code v2/image/<id>}), scaled by the
 * server; loaded through {@link OAGlide} (see {@link OAImageLoader}). A source that is already an
 * absolute http(s) URL (icon URLs of map catalogs) is loaded as it is.
 */
public final class OAImage {

    private final String id;
    private final boolean alpha;
    private final Integer width;
    private final Integer height;

    private OAImage(Builder builder) {
        id = builder.id;
        alpha = builder.alpha;
        width = builder.width;
        height = builder.height;
    }

    /** @param imageId the image's id (or an absolute URL); null loads nothing */
    public static Builder builder(String imageId) {
        return new Builder(imageId);
    }

    /** @param image the image (or an object known by the image's id); null loads nothing */
    public static Builder builder(Identifiable image) {
        // A null object gives a null id, which OAImageLoader.handles rejects.
        return new Builder(image != null ? image.getId() : null);
    }

    /** The image's id or absolute URL; null when there is none. */
    public String getId() {
        return id;
    }

    /** Whether the image must keep its transparency (logos): the server then sends it with alpha. */
    public boolean isAlpha() {
        return alpha;
    }

    /** The width the server scales the image to; null for the size of the target. */
    public Integer getWidth() {
        return width;
    }

    /** With {@link #getWidth()}, the box the image is fitted into; null when only the width counts. */
    public Integer getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // All four fields count, because Glide keys its caches on the model. For example, the same
        // id at 200 and at 300 wide makes two separate entries.
        if (!(o instanceof OAImage)) return false;
        OAImage that = (OAImage) o;
        return alpha == that.alpha && Objects.equals(id, that.id)
                && Objects.equals(width, that.width) && Objects.equals(height, that.height);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, alpha, width, height);
    }

    @Override
    public String toString() {
        // For example "OAImage{abc, alpha=false, 300xnull}" after maintainAspectWidth(300).
        return "OAImage{" + id + ", alpha=" + alpha + ", " + width + "x" + height + "}";
    }

    /**
     * Settings made later replace earlier ones. Without a size, the server scales to the target's
     * size.
     */
    public static final class Builder {

        private final String id;
        private boolean alpha;
        private Integer width;
        private Integer height;

        private Builder(String id) {
            this.id = id;
        }

        /** @param alpha true to keep the image's transparency */
        public Builder alpha(boolean alpha) {
            this.alpha = alpha;
            return this;
        }

        /** Scales the image to the width in pixels, its height following the aspect ratio. */
        public Builder maintainAspectWidth(int width) {
            this.width = width;
            // Clears the height of an earlier maintainAspect(..). For example, maintainAspect(200,
            // 100) followed by maintainAspectWidth(300) gives 300 x null.
            this.height = null;
            return this;
        }

        /** Fits the image into width x height pixels, keeping its aspect ratio. */
        public Builder maintainAspect(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public OAImage build() {
            return new OAImage(this);
        }
    }
}
