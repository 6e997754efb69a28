package com.zendelix.showcase.architecture.model;

/**
 * Which way the device points, as the map's compass and the location component show it: the
 * heading in degrees clockwise from north and the sensor's accuracy status.
 */
public class ContentItem {

    private final float rotation;
    private final int accuracy;

    /**
     * The values are kept as given; no range is checked.
     */
    public ContentItem(float rotation, int accuracy) {
        this.rotation = rotation;
        this.accuracy = accuracy;
    }

    public float getRotation() {
        return rotation;
    }

    public int getAccuracy() {
        return accuracy;
    }
}
