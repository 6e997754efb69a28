package com.zendelix.showcase.map.style;

import com.zendelix.sdk.objects.BoundingBox;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;

/**
 * The tile lists of raster sources, by source name: where the list of a source's tiles is served
 * and the area it covers. A tile URL names its list with the parameter "tileList".
 */
final class TileListResolver {

    private static final Map<String, HttpUrl> URLS = new ConcurrentHashMap<>();
    private static final Map<String, BoundingBox> BOUNDS = new ConcurrentHashMap<>();

    private TileListResolver() {
    }

    static void register(HttpUrl tileListUrl, String name, BoundingBox bounds) {
        URLS.put(name, tileListUrl);
        // A null area leaves any earlier area of that name in place, while the URL is always
        // replaced.
        if (bounds != null) {
            BOUNDS.put(name, bounds);
        }
    }
}
