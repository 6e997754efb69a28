/*
 * Writes raster tile sources and their style layers into a Mapbox style JSON whose "sources"
 * object and "layers" array MapLayer.writeLayers has already made sure of. Each RasterSource
 * becomes one source keyed "raster-" plus its name and one raster layer drawing it. The position
 * decides where those layers go: at the front of the list, under everything else, or at its end,
 * over everything else.
 */
package com.zendelix.showcase.map.style;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * Raster tiles drawn below the vector layers (a raster base map) or above them (an overlay).
 */
public class RasterLayer extends MapLayer {

    public enum RasterPosition {
        BOTTOM,
        TOP
    }

    /** One raster tile source: its template URLs and zoom range. */
    public static class RasterSource {
        private final String name;
        private final int minZoom;
        private final int maxZoom;
        private final List<String> templateUrls;
        private final String tileListUrl;

        RasterSource(String name, int minZoom, int maxZoom, List<String> templateUrls, String tileListUrl) {
            this.name = name;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            this.templateUrls = templateUrls;
            this.tileListUrl = tileListUrl;
        }

        public String getName() {
            return name;
        }

        public int getMinZoom() {
            return minZoom;
        }

        public int getMaxZoom() {
            return maxZoom;
        }

        public List<String> getTemplateUrls() {
            return templateUrls;
        }
    }

    private final RasterPosition position;
    private final List<RasterSource> sources;

    RasterLayer(RasterPosition position, List<RasterSource> sources) {
        this.position = position;
        this.sources = sources;
    }

    @Override
    public LayerKind getKind() {
        return LayerKind.RASTER;
    }

    public List<RasterSource> getSources() {
        return sources;
    }

    @Override
    void write(ObjectNode styleJson) {
        // Both casts need the containers that writeLayers creates; called on a bare style JSON,
        // this fails with a null or a cast error.
        ArrayNode layers = (ArrayNode) styleJson.get("layers");
        // Counts front insertions so that bottom layers keep the list's order: sources A and B end
        // up at 0 and 1, with A under B. Inserting each one at 0 would reverse them.
        int index = 0;
        for (RasterSource rasterSource : sources) {
            String id = "raster-" + rasterSource.getName();
            // putObject replaces an entry with the same id, so two sources of one name leave only
            // the last one's settings.
            ObjectNode source = ((ObjectNode) styleJson.get("sources")).putObject(id);
            source.put("type", "raster");
            source.put("tileSize", 256);
            source.put("minzoom", rasterSource.getMinZoom());
            source.put("maxzoom", rasterSource.getMaxZoom());
            ArrayNode tiles = source.putArray("tiles");
            for (String url : rasterSource.getTemplateUrls()) {
                tiles.add(url);
            }
            ObjectNode layer = styleJson.objectNode().put("id", id).put("type", "raster").put("source", id);
            if (position == RasterPosition.BOTTOM) {
                layers.insert(index++, layer);
            } else {
                layers.add(layer);
            }
        }
    }
}
