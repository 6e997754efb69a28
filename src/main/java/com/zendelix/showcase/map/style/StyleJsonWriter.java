package com.zendelix.showcase.map.style;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Fits the layers of a style file to the chosen base map mode and overlays. A style layer may name
 * the overlay it draws in its metadata ("overlay"); it is shown only when that overlay is chosen.
 */
final class StyleJsonWriter {

    /** How the base map is drawn: not from vector tiles (raster), from vector tiles, or as labels over a satellite image. */
    enum BaseLayerMode {
        NONE,
        BASE,
        HYBRID
    }

    private StyleJsonWriter() {
    }

    static void writeBaseLayers(ObjectNode styleJson, BaseMapStyle.Name styleName, List<BaseMapOverlay> baseMapOverlays,
                                List<BaseMapOverlay> chosenOverlays, BaseLayerMode mode) {
        // A style without a layers array is left untouched, and its style metadata is not written
        // either.
        JsonNode layers = styleJson.path("layers");
        if (!layers.isArray()) {
            return;
        }
        Set<String> offered = rawNames(baseMapOverlays);
        Set<String> chosen = rawNames(chosenOverlays);
        for (Iterator<JsonNode> it = layers.iterator(); it.hasNext(); ) {
            JsonNode layer = it.next();
            // Overlays compare by mRawValue, as the style file writes them, not by enum name. In
            // NONE mode, layers without a "source", such as a background, stay.
            String overlay = layer.path("metadata").path("overlay").asText(null);
            // A raster base map draws none of the file's vector layers; an overlay the map does
            // not offer is dropped.
            if ((mode == BaseLayerMode.NONE && layer.has("source")) || (overlay != null && !offered.contains(overlay))) {
                it.remove();
            } else if (overlay != null) {
                ((ObjectNode) layer).with("layout").put("visibility", chosen.contains(overlay) ? "visible" : "none");
            }
        }
        if (styleName != null) {
            // with() creates "metadata" when the style has none.
            styleJson.with("metadata").put("style", styleName.mRawValue);
        }
    }

    /**
     * Overlays without a name are left out, so layers naming them are dropped as not offered.
     */
    private static Set<String> rawNames(List<BaseMapOverlay> overlays) {
        Set<String> names = new HashSet<>();
        for (BaseMapOverlay overlay : overlays) {
            if (overlay.getOverlayName() != null) {
                names.add(overlay.getOverlayName().mRawValue);
            }
        }
        return names;
    }
}
