/*
 * Holds several separate lines read from JSON; it has no builder and only a private constructor.
 * GeoJsonUtils.length measures each line on its own and adds the results. joinedCoordinates runs
 * all the lines together into one list.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.List;

/**
 * A GeoJSON multi line string, as the API sends it; read, measured and written back.
 */
public class MultiLineString extends GeoJsonGeometry {

    @JsonDeserialize(using = Positions.RingsDeserializer.class)
    private List<List<ApiLocation>> coordinates;

    private MultiLineString() {
    }

    @Override
    public Type getType() {
        return Type.MULTI_LINE_STRING;
    }

    @JsonSerialize(using = Positions.Serializer.class)
    List<List<ApiLocation>> getCoordinates() {
        return coordinates;
    }

    @Override
    public List<ApiLocation> joinedCoordinates() {
        // Positions.join skips null lines and gives an empty list when coordinates is null.
        return Positions.join(coordinates);
    }
}
