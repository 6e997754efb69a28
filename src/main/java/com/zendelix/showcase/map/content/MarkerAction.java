package com.zendelix.showcase.map.content;

/**
 * What the marker manager does with a map: put all its content on a newly loaded map, or bring a
 * map that already shows it up to date.
 */
public final class MarkerAction {

    private MarkerAction() {
    }

    /**
     * LOAD always redraws. UPDATE skips a map that already shows the current version.
     */
    public enum Type {
        LOAD,
        UPDATE
    }
}
