package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A base map of the project's map catalog (JSON via ObjectMappers): a vector map built from named
 * tile sources, or a raster map; with its styles, the overlays it offers, attributions, royalties,
 * zoom range, offline availability and how it is unlocked.
 */
public class BaseMap {

    /** How the map's tiles are drawn. */
    public enum MapType {
        VECTOR,
        RASTER
    }

    /**
     * A vector tile source of the map; the raw value is its identifier on the tile server.
     */
    public static final class Source {

        @JsonValue
        public final String mRawValue;

        @JsonCreator
        Source(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private String name;
    private String title;
    private String subtitle;
    private String helpKey;
    private String iconUrl;
    private MapType mapType;
    private List<Source> sources = new ArrayList<>();
    private List<MapRasterConfiguration> raster = new ArrayList<>();
    private List<BaseMapStyle> styles = new ArrayList<>();
    private List<BaseMapOverlay> overlays = new ArrayList<>();
    private List<ActivityLayer> activityLayers = new ArrayList<>();
    private List<AttributionEntry> attributions = new ArrayList<>();
    /**
     * Unlike the other lists it has no initializer, so it stays null when the JSON omits it.
     */
    private List<MapRoyalty> mapRoyalties;
    private String styleFile;
    /**
     * Zero when the JSON omits either zoom bound.
     */
    private int minZoom;
    private int maxZoom;
    private boolean availableForOffline;
    /**
     * The getter's name does not start with get or is, so field and getter both carry the name to
     * stay one JSON property.
     */
    @JsonProperty("allowOfflineDownloadOverride")
    private boolean allowOfflineDownloadOverride;
    /**
     * The initializer survives deserialization when the key is absent; that is where the -1 of
     * getProFeature comes from.
     */
    private int proFeature = -1;
    private String payFeature;

    private BaseMap() {
    }

    /** The map's identifier in the catalog. */
    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getHelpKey() {
        return helpKey;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public MapType getMapType() {
        return mapType;
    }

    public List<Source> getSources() {
        return sources;
    }

    public List<MapRasterConfiguration> getRaster() {
        return raster;
    }

    public List<BaseMapStyle> getStyles() {
        return styles;
    }

    /**
     * @return the first of this map's styles with the given name, or null when it has none (or the
     * name is null)
     */
    public BaseMapStyle getStyleWithName(BaseMapStyle.Name name) {
        if (name == null) {
            return null;
        }
        // Enums compare by identity. If two styles share a name the first wins, and an empty list
        // gives null.
        for (BaseMapStyle style : styles) {
            if (style.getStyleName() == name) {
                return style;
            }
        }

        return null;
    }

    public List<BaseMapOverlay> getOverlays() {
        return overlays;
    }

    public List<ActivityLayer> getActivityLayers() {
        return activityLayers;
    }

    public List<AttributionEntry> getAttributions() {
        return attributions;
    }

    /** May be null. */
    public List<MapRoyalty> getMapRoyalties() {
        return mapRoyalties;
    }

    /** The style file the map is drawn with. */
    public String getStyleFile() {
        return styleFile;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public boolean isAvailableForOffline() {
        return availableForOffline;
    }

    /** Whether this map may be downloaded for offline use even when it is not available offline. */
    @JsonProperty("allowOfflineDownloadOverride")
    public boolean allowOfflineDownloadOverride() {
        return allowOfflineDownloadOverride;
    }

    /** The membership level the map needs, as the layer list reads it; -1 when it needs none. */
    public int getProFeature() {
        return proFeature;
    }

    /** The name of the pay feature that unlocks the map, resolved through the map catalog; may be null. */
    public String getPayFeature() {
        return payFeature;
    }
}
