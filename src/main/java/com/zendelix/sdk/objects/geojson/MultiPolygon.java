/*
 * Holds polygons read from JSON by Positions.PolygonsDeserializer, each polygon a list of rings.
 * GeoJsonUtils.length adds up every ring of every polygon.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A GeoJSON multi polygon, as the API sends it; read, measured and written back.
 */
public class MultiPolygon extends GeoJsonGeometry {

    @JsonDeserialize(using = Positions.PolygonsDeserializer.class)
    private List<List<List<ApiLocation>>> coordinates;

    private MultiPolygon() {
    }

    @Override
    public Type getType() {
        return Type.MULTI_POLYGON;
    }

    @JsonSerialize(using = Positions.Serializer.class)
    List<List<List<ApiLocation>>> getCoordinates() {
        return coordinates;
    }

    @Override
    public List<ApiLocation> joinedCoordinates() {
        if (coordinates == null) {
            return Collections.emptyList();
        }

        // Each polygon's rings are flattened in order by Positions.join, and a null polygon adds
        // nothing. For example, two polygons with one closed 5-position ring each give 10
        // positions.
        List<ApiLocation> joined = new ArrayList<>();
        for (List<List<ApiLocation>> polygon : coordinates) {
            joined.addAll(Positions.join(polygon));
        }
        return joined;
    }
}
