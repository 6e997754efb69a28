package com.zendelix.showcase.map.style;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Locale;

/**
 * The season a style draws. A style layer may name its season in its metadata ("season"); layers
 * of another season are hidden.
 */
enum SeasonalStyle {
    SUMMER,
    WINTER,
    OVERLAY;

    static void apply(ObjectNode styleJson, SeasonalStyle style) {
        // Locale.ENGLISH keeps the lower-casing independent of the device locale. The match is
        // exact, so a "Winter" tag is hidden in winter too.
        String season = style.name().toLowerCase(Locale.ENGLISH);
        for (JsonNode layer : styleJson.path("layers")) {
            String layerSeason = layer.path("metadata").path("season").asText(null);
            // Layers without a season show in every season, while OVERLAY hides both summer and
            // winter layers.
            if (layerSeason != null && !layerSeason.equals(season)) {
                ((ObjectNode) layer).with("layout").put("visibility", "none");
            }
        }
    }
}
