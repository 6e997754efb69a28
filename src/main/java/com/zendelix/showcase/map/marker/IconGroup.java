package com.zendelix.showcase.map.marker;

import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.geojson.GeoJson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Overlays the map draws together in one style: their geometry (GeoJSON whose points name their
 * marker image in "marker-symbol") and the icons those images are drawn from.
 */
public final class IconGroup {

    @Nullable
    private final String id;
    @Nullable
    private final IconStyle style;
    @Nullable
    private final GeoJson geoJson;
    @Nullable
    private final List<MapIcon> icons;

    /**
     * The group keeps the builder's own icon list, not a copy, so icons added through the same
     * builder after build() also show up in this group.
     */
    private IconGroup(Builder builder) {
        id = builder.id;
        style = builder.style;
        geoJson = builder.geoJson;
        icons = builder.icons;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder that starts from this group. */
    public Builder toBuilder() {
        Builder builder = new Builder().id(id).style(style).geoJson(geoJson);
        // The list is copied so that icon() calls on the new builder leave this group unchanged. A
        // null list stays null, so getIcons() still reports no icons.
        builder.icons = icons != null ? new ArrayList<>(icons) : null;
        return builder;
    }

    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    public IconStyle getStyle() {
        return style;
    }

    @Nullable
    public GeoJson getGeoJson() {
        return geoJson;
    }

    /** The icons of the group's markers, null when it has none. */
    @Nullable
    public Collection<MapIcon> getIcons() {
        return icons;
    }

    public static final class Builder {
        private String id;
        private IconStyle style;
        private GeoJson geoJson;
        private List<MapIcon> icons;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder style(IconStyle style) {
            this.style = style;
            return this;
        }

        public Builder geoJson(GeoJson geoJson) {
            this.geoJson = geoJson;
            return this;
        }

        /** Adds an icon; null adds none. */
        public Builder icon(@Nullable MapIcon icon) {
            // Null icons are skipped, and the list is only made on the first real icon. A group
            // without icons therefore keeps a null list, never an empty one.
            if (icon != null) {
                if (icons == null) {
                    icons = new ArrayList<>();
                }
                icons.add(icon);
            }
            return this;
        }

        public IconGroup build() {
            return new IconGroup(this);
        }
    }
}
