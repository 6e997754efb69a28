package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A GeoJSON geometry: a point, a line or a polygon, single or multiple.
 */
public abstract class GeoJsonGeometry extends GeoJson {

    /**
     * Package-private, so only types in this package can extend it.
     */
    GeoJsonGeometry() {
    }

    /**
     * A feature with this geometry and no properties.
     */
    public GeoJsonFeature asFeature() {
        return asFeature(null);
    }

    /**
     * A feature with this geometry and the given properties (a copy of them; null for none).
     */
    public GeoJsonFeature asFeature(ObjectNode properties) {
        // The geometry itself is not copied; the feature refers to this instance.
        return new GeoJsonFeature(this, properties != null ? properties.deepCopy() : null);
    }
}
