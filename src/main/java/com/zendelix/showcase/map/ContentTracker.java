/*
 * Sends each heading given to update on to the compass listeners registered here. It keeps the
 * last heading and accuracy so the getters can answer between updates. Listeners hear an accuracy
 * change before the heading it came with, and hear a heading on every update.
 */
package com.zendelix.showcase.map;

import com.mapbox.mapboxsdk.location.CompassEngine;
import com.mapbox.mapboxsdk.location.CompassListener;
import com.zendelix.showcase.architecture.model.ContentItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map's compass engine: hands the device headings the app already reads (see
 * {@link ContentItem}) to the location component, instead of a second sensor listener.
 */
class ContentTracker implements CompassEngine {

    /**
     * Copy-on-write lets a listener add or remove itself during update without breaking the loop.
     */
    private final List<CompassListener> listeners = new CopyOnWriteArrayList<>();
    private float lastHeading;
    private int lastAccuracy;

    void update(ContentItem item) {
        lastHeading = item.getRotation();
        // lastAccuracy starts at 0, so a first item with accuracy 0 sends no accuracy change.
        if (item.getAccuracy() != lastAccuracy) {
            lastAccuracy = item.getAccuracy();
            for (CompassListener listener : listeners) {
                listener.onCompassAccuracyChange(lastAccuracy);
            }
        }
        for (CompassListener listener : listeners) {
            listener.onCompassChanged(lastHeading);
        }
    }

    @Override
    public void addCompassListener(CompassListener compassListener) {
        listeners.add(compassListener);
    }

    @Override
    public void removeCompassListener(CompassListener compassListener) {
        listeners.remove(compassListener);
    }

    @Override
    public float getLastHeading() {
        return lastHeading;
    }

    @Override
    public int getLastAccuracySensorStatus() {
        return lastAccuracy;
    }
}
