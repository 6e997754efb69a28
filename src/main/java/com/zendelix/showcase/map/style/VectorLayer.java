/*
 * Splits a comma-separated source description into trimmed, non-empty tokens. It then writes one
 * vector source for them, keyed "vector-" plus the tokens joined by underscores. It adds no style
 * layer of its own.
 */
package com.zendelix.showcase.map.style;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Vector tiles of one or more tile server sources, served together under the joined source names.
 */
public class VectorLayer extends MapLayer {

    private final List<String> sourceTokens = new ArrayList<>();

    VectorLayer(String sourceDescription) {
        // " osm, ,contour" gives [osm, contour]; an empty description gives no tokens at all.
        for (String token : Arrays.asList(sourceDescription.split(","))) {
            if (!token.trim().isEmpty()) {
                sourceTokens.add(token.trim());
            }
        }
    }

    @Override
    public LayerKind getKind() {
        return LayerKind.VECTOR;
    }

    public List<String> getSourceTokens() {
        return sourceTokens;
    }

    @Override
    void write(ObjectNode styleJson) {
        // Tokens osm and contour give the id "vector-osm_contour" and the tile path segment
        // "osm_contour". The "sources" object must already exist.
        String joined = String.join("_", sourceTokens);
        ObjectNode source = ((ObjectNode) styleJson.get("sources")).putObject("vector-" + joined);
        source.put("type", "vector");
        source.putArray("tiles").add("http://tileserver/map/v1/pbf/" + joined + "/{z}/{x}/{y}/t.pbf");
    }
}
