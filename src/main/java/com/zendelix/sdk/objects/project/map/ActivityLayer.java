package com.zendelix.sdk.objects.project.map;

/**
 * A layer of a base map that shows where an activity is done (JSON via ObjectMappers): it is shown
 * on top of the map or hidden, and may need a membership ({@link #getProFeature()}).
 */
public class ActivityLayer {

    private String name;
    private String title;
    private String subtitle;
    private String helpKey;
    private String iconUrl;
    /**
     * Left at 0 when the JSON omits it, unlike BaseMap, whose level defaults to -1.
     */
    private int proFeature;

    /**
     * Only deserialization creates layers; there are no setters.
     */
    private ActivityLayer() {
    }

    /** The layer's identifier; style URLs carry it. */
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

    /** The membership level the layer needs, as the layer list reads it. */
    public int getProFeature() {
        return proFeature;
    }
}
