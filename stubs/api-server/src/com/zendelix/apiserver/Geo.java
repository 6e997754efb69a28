// Stand-in for the content API server (the maker's server cannot be had): GeoJSON positions, bounds and routes.
package com.zendelix.apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GeoJSON as the server reads it (positions {@code [longitude, latitude(, altitude)]}): the
 * positions and bounds of an object, and the navigation route along a line.
 */
final class Geo {

    /** Mean earth radius in meters, as the SDK measures. */
    private static final double EARTH_RADIUS = 6371008.8;

    private Geo() {
    }

    /**
     * The positions of a geometry, feature or feature collection in their order; with linesOnly
     * those of its LineStrings and MultiLineStrings only. 400 on a position that is no position.
     */
    static List<JsonNode> positions(JsonNode geoJson, boolean linesOnly) {
        List<JsonNode> positions = new ArrayList<>();
        collect(geoJson, linesOnly, positions);
        return positions;
    }

    private static void collect(JsonNode geoJson, boolean linesOnly, List<JsonNode> into) {
        String type = Json.text(geoJson, "type");
        if ("Feature".equals(type)) {
            collect(geoJson.get("geometry"), linesOnly, into);
        } else if ("FeatureCollection".equals(type)) {
            geoJson.path("features").forEach(feature -> collect(feature, linesOnly, into));
        } else if (type != null && (!linesOnly || type.equals("LineString") || type.equals("MultiLineString"))) {
            coordinates(geoJson.get("coordinates"), into);
        }
    }

    private static void coordinates(JsonNode node, List<JsonNode> into) {
        if (node == null || !node.isArray() || node.size() == 0) {
            return;
        }
        if (!node.get(0).isNumber()) {
            node.forEach(child -> coordinates(child, into));
        } else if (node.size() >= 2 && node.get(1).isNumber()) {
            into.add(node);
        } else {
            throw Json.badRequest("invalid_geojson");
        }
    }

    /** West, south, east, north around the positions of the GeoJSON; null when it has none. */
    static double[] bounds(JsonNode geoJson) {
        List<JsonNode> positions = positions(geoJson, false);
        if (positions.isEmpty()) {
            return null;
        }
        double[] box = {180, 90, -180, -90};
        for (JsonNode position : positions) {
            box[0] = Math.min(box[0], position.get(0).asDouble());
            box[1] = Math.min(box[1], position.get(1).asDouble());
            box[2] = Math.max(box[2], position.get(0).asDouble());
            box[3] = Math.max(box[3], position.get(1).asDouble());
        }
        return box;
    }

    /**
     * The navigation route along the lines of the GeoJSON, kept as they are (the stand-in has no
     * way network to snap to): a FeatureCollection of the line, with its {@code length} in meters,
     * the asked {@code profile} and {@code speed} (km/h) and with a speed the {@code duration} in
     * minutes, then the start and the end point, each with its {@code crossing} (the announced
     * sign) and its {@code distance} along the route.
     */
    static ObjectNode route(JsonNode geoJson, Map<String, String> query) {
        List<JsonNode> line = positions(geoJson, true);
        if (line.size() < 2) {
            throw Json.badRequest("no_line");
        }
        double length = 0;
        for (int i = 1; i < line.size(); i++) {
            length += distance(line.get(i - 1), line.get(i));
        }
        length = Math.round(length);

        ObjectNode collection = Json.object().put("type", "FeatureCollection");
        ArrayNode features = collection.putArray("features");
        ArrayNode coordinates = Json.MAPPER.createArrayNode();
        line.forEach(position -> coordinates.add(position.deepCopy()));
        ObjectNode properties = feature(features, "LineString", coordinates).put("length", length);
        String profile = query.get("profile");
        if (profile != null && !profile.isEmpty()) {
            properties.put("profile", profile);
        }
        String speed = query.get("speed");
        if (speed != null && !speed.isEmpty()) {
            double kmh = speed(speed);
            properties.put("speed", kmh).put("duration", Math.round(length / 1000 / kmh * 60));
        }
        crossing(features, line.get(0), "Start", 0);
        crossing(features, line.get(line.size() - 1), "Destination", length);
        return collection;
    }

    private static double speed(String value) {
        try {
            double speed = Double.parseDouble(value);
            if (speed > 0 && !Double.isInfinite(speed)) {
                return speed;
            }
        } catch (NumberFormatException e) {
            // falls through to the error
        }
        throw Json.badRequest("invalid_speed");
    }

    private static ObjectNode feature(ArrayNode features, String type, JsonNode coordinates) {
        ObjectNode feature = features.addObject().put("type", "Feature");
        feature.putObject("geometry").put("type", type).set("coordinates", coordinates);
        return feature.putObject("properties");
    }

    private static void crossing(ArrayNode features, JsonNode position, String sign, double distance) {
        ObjectNode properties = feature(features, "Point", position.deepCopy());
        properties.putObject("crossing").putObject("announcement").putObject("sign").put("text", sign);
        properties.put("distance", distance);
    }

    /** Meters between two positions on the earth's surface (haversine). */
    private static double distance(JsonNode from, JsonNode to) {
        double lat1 = Math.toRadians(from.get(1).asDouble());
        double lat2 = Math.toRadians(to.get(1).asDouble());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.get(0).asDouble() - from.get(0).asDouble());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
