package com.zendelix.sdk.objects.ooi;

import java.util.List;

/**
 * What kind of way a tour runs on, stretch by stretch, with the legend of way types (JSON via
 * ObjectMappers).
 */
public class WayTypeInfo {

    private List<Element> elements;
    private List<LegendEntry> legend;

    private WayTypeInfo() {
    }

    /** The stretches in tour order (none when not given, as the legend). */
    public List<Element> getElements() {
        // Collections.emptyList() is shared and immutable, so callers must not add to the returned
        // list.
        return elements != null ? elements : java.util.Collections.emptyList();
    }

    /**
     * Never null; empty when the JSON has no legend.
     */
    public List<LegendEntry> getLegend() {
        return legend != null ? legend : java.util.Collections.emptyList();
    }
}
