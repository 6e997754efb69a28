/*
 * Converts between GeoJSON position arrays and ApiLocation values. toLocation reads one position
 * node, and toLine and toLines apply it one and two array levels deep. The deserializer classes
 * attach these readers to geometry fields by their nesting depth. Serializer writes any depth back
 * by recursing through lists until it reaches an ApiLocation. join flattens lines or rings for
 * joinedCoordinates.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.zendelix.sdk.objects.ApiLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * GeoJSON positions in JSON: {@code [longitude, latitude]} or {@code [longitude, latitude,
 * altitude]}, nested in arrays as deep as the geometry needs.
 */
final class Positions {

    private Positions() {
    }

    /**
     * The positions of several lists one after the other; empty for null.
     */
    static List<ApiLocation> join(List<List<ApiLocation>> lists) {
        // Null input gives an immutable empty list; otherwise a new mutable list is returned. Null
        // inner lists are skipped, but null positions inside a list are kept.
        if (lists == null) {
            return Collections.emptyList();
        }

        List<ApiLocation> joined = new ArrayList<>();
        for (List<ApiLocation> list : lists) {
            if (list != null) {
                joined.addAll(list);
            }
        }
        return joined;
    }

    static ApiLocation toLocation(JsonNode position) {
        // Anything but an array of at least two elements yields null instead of an error, so a
        // malformed position leaves a null entry in its line.
        if (position == null || !position.isArray() || position.size() < 2) {
            return null;
        }

        // GeoJSON puts longitude first, so the order swaps when building the ApiLocation. For
        // example, [8.5, 47.3] becomes latitude 47.3 and longitude 8.5.
        double longitude = position.get(0).asDouble();
        double latitude = position.get(1).asDouble();
        // A missing third element or a JSON null there leaves altitude null. asDouble yields 0.0
        // for values it cannot convert to a number, rather than failing.
        Double altitude = position.size() > 2 && !position.get(2).isNull() ? position.get(2).asDouble() : null;
        return new ApiLocation(latitude, longitude, altitude);
    }

    private static List<ApiLocation> toLine(JsonNode array) {
        List<ApiLocation> line = new ArrayList<>();
        // Every element is kept, a malformed one as null, so the list's indexes match the JSON
        // array.
        for (JsonNode position : array) {
            line.add(toLocation(position));
        }
        return line;
    }

    private static List<List<ApiLocation>> toLines(JsonNode array) {
        List<List<ApiLocation>> lines = new ArrayList<>();
        for (JsonNode line : array) {
            lines.add(toLine(line));
        }
        return lines;
    }

    /**
     * Writes a position or (nested) lists of positions.
     */
    static class Serializer extends JsonSerializer<Object> {

        @Override
        public void serialize(Object value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            // Longitude is written before latitude, as in GeoJSON. Altitude is written only when
            // the location has one, giving two or three numbers.
            if (value instanceof ApiLocation) {
                ApiLocation location = (ApiLocation) value;
                generator.writeStartArray();
                generator.writeNumber(location.getLongitude());
                generator.writeNumber(location.getLatitude());
                if (location.hasAltitude()) {
                    generator.writeNumber(location.getAltitude());
                }
                generator.writeEndArray();
            } else if (value instanceof List) {
                generator.writeStartArray();
                // Recursion handles any nesting depth; a polygon's rings become arrays of position
                // arrays. Null elements are written as JSON null so the other positions keep their
                // places.
                for (Object element : (List<?>) value) {
                    if (element == null) {
                        generator.writeNull();
                    } else {
                        serialize(element, generator, provider);
                    }
                }
                generator.writeEndArray();
            } else {
                // A value that is neither a location nor a list is written as null instead of
                // failing.
                generator.writeNull();
            }
        }
    }

    static class PositionDeserializer extends JsonDeserializer<ApiLocation> {

        @Override
        public ApiLocation deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            return toLocation(parser.readValueAsTree());
        }
    }

    static class LineDeserializer extends JsonDeserializer<List<ApiLocation>> {

        @Override
        public List<ApiLocation> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            return toLine(parser.readValueAsTree());
        }
    }

    static class RingsDeserializer extends JsonDeserializer<List<List<ApiLocation>>> {

        @Override
        public List<List<ApiLocation>> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            return toLines(parser.readValueAsTree());
        }
    }

    static class PolygonsDeserializer extends JsonDeserializer<List<List<List<ApiLocation>>>> {

        @Override
        public List<List<List<ApiLocation>>> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            List<List<List<ApiLocation>>> polygons = new ArrayList<>();
            // Each element of the outer array is one polygon, whose rings toLines reads, giving
            // three levels of nesting in all.
            for (JsonNode polygon : (JsonNode) parser.readValueAsTree()) {
                polygons.add(toLines(polygon));
            }
            return polygons;
        }
    }
}
