package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A style (variant) of a base map, such as its winter look (JSON via ObjectMappers).
 */
public class BaseMapStyle {

    /** The style variants; the raw value is the name the API and intents use. */
    public enum Name {
        SUMMER("summer"),
        WINTER("winter"),
        HYBRID("hybrid");

        /**
         * Used for JSON in both directions, so the API sends "winter", not "WINTER".
         */
        @JsonValue
        public final String mRawValue;

        Name(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * @return the variant with the given raw value, or null (also for a null value)
         */
        public static Name from(String rawValue) {
            for (Name name : values()) {
                // Exact and case-sensitive: "Winter" gives null. Calling equals on the constant's
                // value makes a null argument return null instead of throwing.
                if (name.mRawValue.equals(rawValue)) {
                    return name;
                }
            }

            return null;
        }
    }

    private Name styleName;
    private List<MapRasterConfiguration> raster = new ArrayList<>();
    private List<AttributionEntry> attributions = new ArrayList<>();
    /**
     * No initializer: null when the JSON omits it, which tells "no royalties of its own" apart
     * from an empty list.
     */
    private List<MapRoyalty> mapRoyalties;
    private boolean availableForOffline;
    /**
     * Annotated on both field and getter, whose name lacks get or is, so Jackson keeps them one
     * property.
     */
    @JsonProperty("allowOfflineDownloadOverride")
    private boolean allowOfflineDownloadOverride;

    private BaseMapStyle() {
    }

    public Name getStyleName() {
        return styleName;
    }

    /** The raster sources of this style, used instead of the base map's when the map is a raster map. */
    public List<MapRasterConfiguration> getRaster() {
        return raster;
    }

    public List<AttributionEntry> getAttributions() {
        return attributions;
    }

    /** May be null; without royalties of its own the base map's apply. */
    public List<MapRoyalty> getMapRoyalties() {
        return mapRoyalties;
    }

    public boolean isAvailableForOffline() {
        return availableForOffline;
    }

    /** Whether this style may be downloaded for offline use even when it is not available offline. */
    @JsonProperty("allowOfflineDownloadOverride")
    public boolean allowOfflineDownloadOverride() {
        return allowOfflineDownloadOverride;
    }
}
