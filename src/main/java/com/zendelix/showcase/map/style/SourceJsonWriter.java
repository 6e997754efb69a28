/*
 * Appends "language" and "fallbackLanguage" query parameters to every tile URL of each vector
 * source in the style JSON, changing it in place. Sources of another type, or without a tiles
 * array, are skipped.
 */
package com.zendelix.showcase.map.style;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * Asks the vector tile sources of a style for their labels in the given language, with a fallback.
 */
final class SourceJsonWriter {

    private SourceJsonWriter() {
    }

    static void writeLanguageCodes(JsonNode styleJson, String languageCode, String fallbackLanguageCode) {
        for (JsonNode source : styleJson.path("sources")) {
            if (!"vector".equals(source.path("type").asText()) || !source.path("tiles").isArray()) {
                continue;
            }
            ArrayNode tiles = (ArrayNode) source.get("tiles");
            for (int i = 0; i < tiles.size(); i++) {
                String url = tiles.get(i).asText();
                // The separator follows the URL's query: "t.pbf" becomes
                // "t.pbf?language=de&fallbackLanguage=en", while "t.pbf?k=1" gets "&language=…".
                // Running this twice appends the parameters twice.
                tiles.set(i, tiles.textNode(url + (url.contains("?") ? "&" : "?")
                        + "language=" + languageCode + "&fallbackLanguage=" + fallbackLanguageCode));
            }
        }
    }
}
