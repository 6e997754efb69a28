package com.zendelix.showcase.map.style;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The style JSONs built for the map, by style URL. They are built again after a refresh, e.g. once
 * the offline regions changed.
 */
public final class MapCache {

    private static MapCache instance;

    private final Map<String, byte[]> styles = new ConcurrentHashMap<>();

    private MapCache() {
    }

    public static synchronized MapCache getInstance(Context context) {
        if (instance == null) {
            instance = new MapCache();
        }
        return instance;
    }

    public void refresh() {
        // Drops every built style at once, so each style URL is built anew the next time it is
        // needed.
        styles.clear();
    }
}
