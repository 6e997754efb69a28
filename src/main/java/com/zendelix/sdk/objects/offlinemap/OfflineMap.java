package com.zendelix.sdk.objects.offlinemap;

import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A map area saved for offline use (JSON via ObjectMappers): which map it shows, the devices it is
 * stored on, the object it was saved for, and how much was downloaded. Changed copies are made with
 * {@link #newBuilder()}.
 */
public class OfflineMap {

    /** The map an offline map shows: the base map's name, its style and its tile sources. */
    public static class MapConfig {

        private String name;
        private BaseMapStyle.Name style;
        /**
         * Starts empty, so a config read from JSON without sources still has a list.
         */
        private List<String> sources = new ArrayList<>();

        private MapConfig() {
        }

        public String getName() {
            return name;
        }

        /** May be null. */
        public BaseMapStyle.Name getStyle() {
            return style;
        }

        /** The raw values of the base map's sources at download time. */
        public List<String> getSources() {
            // The stored list itself, not a copy; changing it changes this config.
            return sources;
        }

        public Builder newBuilder() {
            return new Builder(this);
        }

        public static class Builder {

            /**
             * Name and style are fixed by the source config; only sources can change.
             */
            private final String name;
            private final BaseMapStyle.Name style;
            private List<String> sources;

            private Builder(MapConfig source) {
                name = source.name;
                style = source.style;
                // Shares the source's list, so the old and new configs share it unless sources()
                // is called.
                sources = source.sources;
            }

            public Builder sources(List<String> sources) {
                this.sources = sources;
                return this;
            }

            public MapConfig build() {
                MapConfig config = new MapConfig();
                config.name = name;
                config.style = style;
                config.sources = sources;
                return config;
            }
        }
    }

    private String id;
    private MapConfig mapConfig;
    private RelatedOoi relatedObject;
    /**
     * A LinkedHashSet keeps the insertion order and drops duplicate ids.
     */
    private Set<String> devices = new LinkedHashSet<>();
    private Long downloadedTiles;
    private Long downloadedBytes;
    private List<com.zendelix.sdk.objects.BoundingBox> boundingBoxes = new ArrayList<>();
    private com.zendelix.sdk.objects.ooi.Meta meta;

    private OfflineMap() {
    }

    public String getId() {
        return id;
    }

    /** May be null. */
    public MapConfig getMapConfig() {
        return mapConfig;
    }

    /** The object the map was saved for, or null. */
    public RelatedOoi getRelatedObject() {
        return relatedObject;
    }

    /** The ids of the devices the map is stored on, as a new set the caller may change. */
    public Set<String> getDevices() {
        // Changing the returned set never changes the map.
        return devices != null ? new LinkedHashSet<>(devices) : new LinkedHashSet<>();
    }

    /** May be null. */
    public Long getDownloadedTiles() {
        return downloadedTiles;
    }

    /** May be null. */
    public Long getDownloadedBytes() {
        return downloadedBytes;
    }

    /** The areas the map covers. */
    public List<com.zendelix.sdk.objects.BoundingBox> getBoundingBoxes() {
        // The stored list itself. When it is null, a new empty list is returned, and changes to
        // that list are lost.
        return boundingBoxes != null ? boundingBoxes : new ArrayList<>();
    }

    /** When the map was made and last changed; may be null. */
    public com.zendelix.sdk.objects.ooi.Meta getMeta() {
        return meta;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        /**
         * Id and related object come from the source map; the builder cannot change them.
         */
        private final String id;
        private final RelatedOoi relatedObject;
        private MapConfig mapConfig;
        private Set<String> devices;
        private Long downloadedTiles;
        private Long downloadedBytes;
        private List<com.zendelix.sdk.objects.BoundingBox> boundingBoxes;
        private com.zendelix.sdk.objects.ooi.Meta meta;

        private Builder(OfflineMap source) {
            id = source.id;
            relatedObject = source.relatedObject;
            mapConfig = source.mapConfig;
            // Shared with the source until build() copies it.
            devices = source.devices;
            downloadedTiles = source.downloadedTiles;
            downloadedBytes = source.downloadedBytes;
            boundingBoxes = source.boundingBoxes;
            meta = source.meta;
        }

        public Builder mapConfig(MapConfig mapConfig) {
            this.mapConfig = mapConfig;
            return this;
        }

        public Builder devices(Set<String> devices) {
            this.devices = devices;
            return this;
        }

        /**
         * A primitive parameter, so the builder can replace the count but never reset it to null.
         */
        public Builder downloadedTiles(long downloadedTiles) {
            this.downloadedTiles = downloadedTiles;
            return this;
        }

        public Builder downloadedBytes(long downloadedBytes) {
            this.downloadedBytes = downloadedBytes;
            return this;
        }

        public OfflineMap build() {
            OfflineMap map = new OfflineMap();
            map.id = id;
            map.relatedObject = relatedObject;
            map.mapConfig = mapConfig;
            // Copied, so later changes to the set passed to devices() do not reach the built map.
            map.devices = devices != null ? new LinkedHashSet<>(devices) : new LinkedHashSet<>();
            map.downloadedTiles = downloadedTiles;
            map.downloadedBytes = downloadedBytes;
            // The bounding boxes and meta are shared with the source map, not copied.
            map.boundingBoxes = boundingBoxes;
            map.meta = meta;
            return map;
        }
    }
}
