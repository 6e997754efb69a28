package com.zendelix.sdk.api.image;

import com.zendelix.sdk.api.GetQuery;

import java.util.Locale;
import java.util.Objects;

/**
 * An icon of the platform's icon font drawn as an image
 * ({@code v2/platformdata/iconfonticon/<name>?color=<rrggbb>&density=<density>}).
 */
public class IconFontIconQuery extends GetQuery {

    public static final String COLOR = "color";
    public static final String DENSITY = "density";

    /**
     * The name is a path segment, not a query parameter, so it is kept apart from the values and
     * added to equals and hashCode.
     */
    private final String name;

    private IconFontIconQuery(Builder builder) {
        super(builder);
        name = builder.name;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The icon's name in the icon font. */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(name, ((IconFontIconQuery) o).name);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(name);
    }

    public static class Builder extends GetQuery.Builder<IconFontIconQuery, Builder> {

        private String name;

        private Builder() {
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** The icon's color (an Android color int; the alpha is dropped). */
        public Builder color(int color) {
            // The mask drops the alpha byte, and %06x pads to six lower-case hex digits. For
            // example, 0xFF00FF00 gives "00ff00" and 0x80 gives "000080".
            return value(COLOR, String.format(Locale.ROOT, "%06x", color & 0xFFFFFF));
        }

        /** The screen density the image is drawn for, e.g. "xhdpi". */
        public Builder densityString(String density) {
            return value(DENSITY, density);
        }

        @Override
        public IconFontIconQuery build() {
            return new IconFontIconQuery(this);
        }
    }
}
