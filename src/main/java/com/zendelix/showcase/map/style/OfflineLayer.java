package com.zendelix.showcase.map.style;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A layer kept on the device that has no tile server source; the style JSON already holds it.
 */
public class OfflineLayer extends MapLayer {

    @Override
    public LayerKind getKind() {
        return LayerKind.VECTOR;
    }

    @Override
    void write(ObjectNode styleJson) {
    }
}
