// Stand-in for the content API server (the maker's server cannot be had): JSON and query helpers.
package com.zendelix.apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON answers (the {@code {"results":[..]}} shape), errors and query parameters. */
final class Json {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    /** An HTTP error answer: the status and {@code {"error":"<code>"}}. */
    static final class HttpError extends RuntimeException {
        final int status;
        final String code;

        HttpError(int status, String code) {
            super(status + " " + code);
            this.status = status;
            this.code = code;
        }
    }

    static HttpError badRequest(String code) {
        return new HttpError(400, code);
    }

    static ObjectNode object() {
        return MAPPER.createObjectNode();
    }

    static ObjectNode results(Iterable<? extends JsonNode> items) {
        ObjectNode answer = object();
        ArrayNode results = answer.putArray("results");
        items.forEach(results::add);
        return answer;
    }

    static ObjectNode error(String code) {
        return object().put("error", code);
    }

    /** The text of a field, or null when it is missing or not text. */
    static String text(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        return value != null && value.isTextual() ? value.asText() : null;
    }

    /** Every text value of a node and its children. */
    static void texts(JsonNode node, List<String> into) {
        if (node == null) {
            return;
        }
        if (node.isTextual()) {
            into.add(node.asText());
        }
        for (JsonNode child : node) {
            texts(child, into);
        }
    }

    static ObjectNode parseObject(byte[] body) {
        try {
            JsonNode node = MAPPER.readTree(body);
            if (node instanceof ObjectNode) {
                return (ObjectNode) node;
            }
        } catch (Exception e) {
            // falls through to the error
        }
        throw badRequest("invalid_json");
    }

    static ArrayNode array(JsonNode node) {
        return node instanceof ArrayNode ? (ArrayNode) node : MAPPER.createArrayNode();
    }

    /** The decoded query parameters of a raw query (the first value of each name). */
    static Map<String, String> query(String rawQuery) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return parameters;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = decode(equals < 0 ? pair : pair.substring(0, equals));
            String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
            parameters.putIfAbsent(name, value);
        }
        return parameters;
    }

    /** The non-empty items of a comma-separated list; empty for null. */
    static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    /** A query parameter's value; null when it is missing or empty. */
    static String parameter(Map<String, String> query, String name) {
        String value = query.get(name);
        return value == null || value.isEmpty() ? null : value;
    }

    static int integer(Map<String, String> query, String name, int fallback) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw badRequest("invalid_" + name);
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
