package com.zendelix.sdk.objects.project.map;

import com.zendelix.sdk.objects.BoundingBox;

import java.util.ArrayList;
import java.util.List;

/**
 * A raster tile source of a map, style or overlay (JSON via ObjectMappers): its tile URL templates
 * (with {@code {z}/{x}/{y}}, {@code {s}} and {@code {project}} placeholders), the subdomains for
 * {@code {s}}, its zoom range, an optional tile list and the royalties of its tiles.
 */
public class MapRasterConfiguration {

    private String name;
    /**
     * Starts empty; the strings, bounds and royalties stay null when the JSON omits them.
     */
    private List<String> templateUrls = new ArrayList<>();
    /** The subdomains, one character each (e.g. "abc"). */
    private String subdomains;
    /**
     * Zero when the JSON omits either zoom bound.
     */
    private int minZoom;
    private int maxZoom;
    private String tilelistUrl;
    private BoundingBox bounds;
    private List<MapRoyalty> mapRoyalties;

    /**
     * Created only by deserialization; the class exposes no setters.
     */
    private MapRasterConfiguration() {
    }

    public String getName() {
        return name;
    }

    public List<String> getTemplateUrls() {
        return templateUrls;
    }

    /** May be null. */
    public String getSubdomains() {
        return subdomains;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    /** May be null. */
    public String getTilelistUrl() {
        return tilelistUrl;
    }

    /** May be null. */
    public BoundingBox getBounds() {
        return bounds;
    }

    /** May be null. */
    public List<MapRoyalty> getMapRoyalties() {
        return mapRoyalties;
    }
}
