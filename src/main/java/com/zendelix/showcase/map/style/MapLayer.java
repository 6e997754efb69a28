package com.zendelix.showcase.map.style;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.project.map.BaseMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer of a map style: the vector tiles of a base map or raster tiles below or above them.
 * Each layer writes its source and its style layer into a Mapbox style JSON.
 */
public abstract class MapLayer {

    public enum LayerKind {
        RASTER,
        VECTOR
    }

    public abstract LayerKind getKind();

    /**
     * Expects the "sources" object and the "layers" array to exist already, which writeLayers
     * ensures.
     */
    abstract void write(ObjectNode styleJson);

    /** The base map's vector sources joined by commas, e.g. "osm,contour". */
    public static String describeSources(List<BaseMap.Source> sources) {
        List<String> names = new ArrayList<>();
        for (BaseMap.Source source : sources) {
            names.add(source.mRawValue);
        }
        // An empty list gives "".
        return String.join(",", names);
    }

    public static VectorLayer createVectorLayer(String sourceDescription) {
        return new VectorLayer(sourceDescription);
    }

    /** The labels and roads drawn over a satellite image. */
    public static VectorLayer createHybridLayer() {
        return new VectorLayer("hybrid");
    }

    public static RasterLayer createRasterLayer(RasterLayer.RasterPosition position, List<RasterLayer.RasterSource> sources) {
        return new RasterLayer(position, sources);
    }

    public static RasterLayer.RasterSource createRasterSource(String name, int minZoom, int maxZoom, List<String> templateUrls, String tileListUrl) {
        return new RasterLayer.RasterSource(name, minZoom, maxZoom, templateUrls, tileListUrl);
    }

    /** Writes every layer's source and style layer, in order. */
    public static void writeLayers(ObjectNode styleJson, List<MapLayer> layers) {
        // The containers are made before any layer writes, since the layers cast
        // styleJson.get("sources") and get("layers") and use them directly. putObject and putArray
        // replace a value of the wrong type.
        if (!styleJson.path("sources").isObject()) {
            styleJson.putObject("sources");
        }
        if (!styleJson.path("layers").isArray()) {
            styleJson.putArray("layers");
        }
        // List order is drawing order for layers added on top, but each BOTTOM raster layer
        // inserts at the front, so a later one lands beneath an earlier one.
        for (MapLayer layer : layers) {
            layer.write(styleJson);
        }
    }
}
