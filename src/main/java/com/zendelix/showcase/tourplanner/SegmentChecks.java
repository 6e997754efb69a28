package com.zendelix.showcase.tourplanner;

import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.geojson.GeoJsonFeature;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.geojson.edit.InputType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checks and recalculations of the segments of a planned tour.
 */
public final class SegmentChecks {

    private SegmentChecks() {
    }

    /**
     * The way types along a planned line, as the routing writes them into the properties of the
     * line's feature ({@code wayTypeInfo}); without elements and legend when the GeoJSON carries none.
     */
    public static com.zendelix.sdk.objects.ooi.WayTypeInfo wayTypeInfoFor(android.content.Context context, com.zendelix.sdk.objects.geojson.GeoJson geoJson) {
        // No GeoJSON gives null; a GeoJSON without way type info gives an empty WayTypeInfo
        // instead.
        if (geoJson == null) {
            return null;
        }
        com.fasterxml.jackson.databind.ObjectMapper mapper = com.zendelix.sdk.api.ObjectMappers.getSharedMapper();
        com.fasterxml.jackson.databind.JsonNode tree = mapper.valueToTree(geoJson);
        com.fasterxml.jackson.databind.JsonNode features = tree.path("features");
        // The collection's own properties come first.
        com.fasterxml.jackson.databind.JsonNode info = tree.path("properties").path("wayTypeInfo");
        // Runs only while nothing has been found, so the first feature carrying wayTypeInfo wins
        // over later ones.
        for (int i = 0; info.isMissingNode() && i < features.size(); i++) {
            info = features.get(i).path("properties").path("wayTypeInfo");
        }
        try {
            // A missing node, null or plain value maps as an empty object, so the result then has
            // no elements and no legend.
            return mapper.treeToValue(info.isObject() ? info : mapper.createObjectNode(), com.zendelix.sdk.objects.ooi.WayTypeInfo.class);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            // Info whose shape does not map to WayTypeInfo gives null, as for no GeoJSON.
            return null;
        }
    }

    /**
     * The segment's line with its values worked out again for the routing: its length in meters
     * and, at the given speed in km/h, its duration in seconds (none for a speed of 0). They are
     * written to the {@code meta} member that the path summary reads.
     */
    public static GeoJsonFeatureCollection withRouting(GeoJsonFeature data, double speed, CategoryTree tree) {
        double length = GeoJsonUtils.length(data);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("length", length);
        // A speed of 0 or below leaves the duration out rather than dividing by zero.
        if (speed > 0) {
            // km/h divided by 3.6 is m/s: 1000 m at 12 km/h is 1000 / 3.33, so 300 s.
            meta.put("duration", length / (speed / 3.6));
        }
        return GeoJsonFeatureCollection.builder()
                .features(Collections.singletonList(data))
                .set("meta", meta)
                .build();
    }

    /**
     * Whether the points of a segment made this way get a waypoint marker the user can drag: the
     * points of a routed segment do (also one whose input type is not known, as a planned path is
     * re-routed unless it was recorded or imported); recorded and GPX geometry keeps its points.
     */
    public static boolean hasWaypointIcon(InputType inputType) {
        return inputType != InputType.RECORDED && inputType != InputType.GPX;
    }
}
