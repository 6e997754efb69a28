package com.zendelix.sdk.utils.glide;

import java.util.Objects;

/**
 * A bitmap that the app's {@link PluggableBitmapLoader} loads (e.g. the preview file of an offline
 * map, or a map picture the app renders), by its URI; loaded through {@code OAGlide} (see
 * {@link PluggableBitmapDataLoader}).
 */
public final class PluggableBitmapData {

    private final String uri;

    /**
     * The URI may be null; PluggableBitmapDataLoader.handles then refuses the model.
     */
    private PluggableBitmapData(Builder builder) {
        uri = builder.uri;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getUri() {
        return uri;
    }

    /**
     * Equal by URI alone. The model is the cache key of its loads, so two instances with the same
     * URI share cached bitmaps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PluggableBitmapData)) return false;
        return Objects.equals(uri, ((PluggableBitmapData) o).uri);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uri);
    }

    @Override
    public String toString() {
        // Also the description in the fetcher's failure message.
        return "PluggableBitmapData{" + uri + "}";
    }

    public static final class Builder {

        private String uri;

        private Builder() {
        }

        public Builder uri(String uri) {
            this.uri = uri;
            return this;
        }

        public PluggableBitmapData build() {
            return new PluggableBitmapData(this);
        }
    }
}
