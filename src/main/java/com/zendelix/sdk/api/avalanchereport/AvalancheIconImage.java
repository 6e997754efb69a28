package com.zendelix.sdk.api.avalanchereport;

import java.util.Objects;

/**
 * The icon of an avalanche danger: a mountain coloured by the danger level (1 to 5, any other
 * value is "unknown"), split into the level above and the level below an altitude when they
 * differ, optionally with the altitude written beside it. Drawn on the device; loaded through
 * {@code OAGlide} (see {@link AvalancheIconImageLoader}).
 */
public final class AvalancheIconImage {

    /**
     * Levels are not checked here; the loader draws values outside 1 to 5 as unknown, in grey with
     * no number.
     */
    private final int bottom;
    private final int top;
    private final String altitudeString;

    private AvalancheIconImage(Builder builder) {
        bottom = builder.bottom;
        top = builder.top;
        altitudeString = builder.altitudeString;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The danger level below the altitude. */
    public int getBottom() {
        return bottom;
    }

    /** The danger level above the altitude. */
    public int getTop() {
        return top;
    }

    /** The altitude text written beside the mountain, or null for none. */
    public String getAltitudeString() {
        return altitudeString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AvalancheIconImage)) return false;
        AvalancheIconImage that = (AvalancheIconImage) o;
        // The loader uses the icon itself as Glide's cache key, so equals and hashCode must cover
        // all three fields.
        return bottom == that.bottom && top == that.top && Objects.equals(altitudeString, that.altitudeString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bottom, top, altitudeString);
    }

    @Override
    public String toString() {
        // The loader passes this text to BitmapFetcher.
        return "AvalancheIconImage{" + bottom + "/" + top + ", " + altitudeString + "}";
    }

    public static final class Builder {

        /**
         * Unset levels stay 0, which draws as unknown.
         */
        private int bottom;
        private int top;
        private String altitudeString;

        private Builder() {
        }

        public Builder bottom(int level) {
            this.bottom = level;
            return this;
        }

        public Builder top(int level) {
            this.top = level;
            return this;
        }

        /** @param altitudeString the formatted altitude, or null for an icon without text */
        public Builder altitudeString(String altitudeString) {
            this.altitudeString = altitudeString;
            return this;
        }

        public AvalancheIconImage build() {
            return new AvalancheIconImage(this);
        }
    }
}
