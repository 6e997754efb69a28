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

    /** The stretches in tour order. */
    public List<Element> getElements() {
        return elements;
    }

    public List<LegendEntry> getLegend() {
        return legend;
    }
}
