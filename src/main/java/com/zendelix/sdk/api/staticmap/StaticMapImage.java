package com.zendelix.sdk.api.staticmap;

import java.util.Objects;

/**
 * A map picture of a content object's geometry that the API server draws
 * ({@code v2/staticmap?id=<id>}), used where the object has no image; loaded through
 * {@code OAGlide} (see {@link StaticMapImageLoader}).
 */
public final class StaticMapImage {

    private final String id;
    private final Integer width;
    private final Integer height;

    private StaticMapImage(Builder builder) {
        // id may be null or empty; StaticMapImageLoader then does not handle the image.
        id = builder.id;
        width = builder.width;
        height = builder.height;
    }

    /** @param id the id of the object whose map is drawn */
    public static Builder builder(String id) {
        return new Builder(id);
    }

    public String getId() {
        return id;
    }

    /** The width of the picture in pixels; null for the size of the target. */
    public Integer getWidth() {
        return width;
    }

    /** With {@link #getWidth()}, the box the picture is fitted into; null when only the width counts. */
    public Integer getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StaticMapImage)) return false;
        StaticMapImage that = (StaticMapImage) o;
        // Unlike SocialShareImage, every field here compares null-safe, including the id.
        return Objects.equals(id, that.id) && Objects.equals(width, that.width)
                && Objects.equals(height, that.height);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, width, height);
    }

    @Override
    public String toString() {
        return "StaticMapImage{" + id + ", " + width + "x" + height + "}";
    }

    public static final class Builder {

        private final String id;
        private Integer width;
        private Integer height;

        private Builder(String id) {
            this.id = id;
        }

        /** Draws the map at the width in pixels, its height following the server's aspect ratio. */
        public Builder maintainAspectWidth(int width) {
            // Clears any height set earlier, so whichever of the two sizing calls comes last
            // decides.
            this.width = width;
            this.height = null;
            return this;
        }

        /** Fits the map into width x height pixels, keeping its aspect ratio. */
        public Builder maintainAspect(int width, int height) {
            // Replaces any width set earlier by maintainAspectWidth.
            this.width = width;
            this.height = height;
            return this;
        }

        public StaticMapImage build() {
            return new StaticMapImage(this);
        }
    }
}
