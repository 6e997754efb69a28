/*
 * Returns a deep copy of a style JSON without the layers whose layout visibility is "none", and
 * without the sources that no remaining layer names. The input is left unchanged.
 */
package com.zendelix.showcase.map.style;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Drops the hidden layers of a style and the sources no layer draws any more.
 */
final class StyleJsonCompactor {

    private StyleJsonCompactor() {
    }

    static ObjectNode compact(ObjectNode styleJson) {
        ObjectNode compacted = styleJson.deepCopy();
        Set<String> usedSources = new HashSet<>();
        for (Iterator<JsonNode> it = compacted.path("layers").iterator(); it.hasNext(); ) {
            JsonNode layer = it.next();
            if ("none".equals(layer.path("layout").path("visibility").asText())) {
                it.remove();
            } else if (layer.has("source")) {
                usedSources.add(layer.get("source").asText());
            }
        }
        // retain keeps only the named fields, so a source that only hidden layers used is dropped
        // along with them.
        if (compacted.path("sources").isObject()) {
            ((ObjectNode) compacted.get("sources")).retain(usedSources);
        }
        return compacted;
    }
}
