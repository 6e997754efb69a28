/*
 * Reads one map catalog entry with two styles and one overlay, then checks the lookup of style
 * names, the lookup of a style on a map, and that attributions repeated between the map and a
 * style collapse to one. The round-trip test writes the map, reads it back and writes it again,
 * comparing the two JSON trees.
 */
package com.zendelix.sdk.objects.project.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/**
 * Map catalog entries: style and overlay names, the style lookup, shared attributions, and the JSON
 * shape.
 */
public class BaseMapTest {

    /**
     * The winter style repeats the map's attribution with equal fields, and only winter sets
     * allowOfflineDownloadOverride, so summer shows the default.
     */
    private static final String MAP = "{\"name\":\"outdoor\",\"title\":\"Outdoor\",\"mapType\":\"VECTOR\","
            + "\"sources\":[\"base\",\"contour\"],\"minZoom\":2,\"maxZoom\":17,\"availableForOffline\":true,"
            + "\"allowOfflineDownloadOverride\":true,\"proFeature\":1,\"payFeature\":\"maps_pack\","
            + "\"attributions\":[{\"key\":\"osm\",\"short\":\"© OSM\",\"link\":\"https://example.invalid/osm\"}],"
            + "\"styles\":[{\"styleName\":\"summer\"},{\"styleName\":\"winter\",\"allowOfflineDownloadOverride\":true,"
            + "\"attributions\":[{\"key\":\"osm\",\"short\":\"© OSM\",\"link\":\"https://example.invalid/osm\"}]}],"
            + "\"overlays\":[{\"overlayName\":\"buddy_beacon\",\"overlayType\":\"PROGRAMMATIC\"}]}";

    private final ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();

    @Test
    public void styleNamesAndTheStyleLookup() throws Exception {
        BaseMap map = mapper.readValue(MAP, BaseMap.class);

        // Name.from returns null for an empty or null name rather than throwing.
        assertSame(BaseMapStyle.Name.WINTER, BaseMapStyle.Name.from("winter"));
        assertNull(BaseMapStyle.Name.from(""));
        assertNull(BaseMapStyle.Name.from(null));

        BaseMapStyle winter = map.getStyleWithName(BaseMapStyle.Name.WINTER);
        // The lookup returns the very instance held in getStyles(), not a copy.
        assertSame(map.getStyles().get(1), winter);
        assertTrue(winter.allowOfflineDownloadOverride());
        // A known style name the map does not list, and a null name, both give null.
        assertNull(map.getStyleWithName(BaseMapStyle.Name.HYBRID));
        assertNull(map.getStyleWithName(null));
        assertEquals(BaseMapOverlay.Name.BUDDY_BEACON, map.getOverlays().get(0).getOverlayName());
    }

    @Test
    public void sharedAttributionsCountOnce() throws Exception {
        BaseMap map = mapper.readValue(MAP, BaseMap.class);

        // The set keeps one entry per equal AttributionEntry, so the style's copy of the map's
        // attribution adds nothing.
        Set<AttributionEntry> attributions = new HashSet<>(map.getAttributions());
        attributions.addAll(map.getStyleWithName(BaseMapStyle.Name.WINTER).getAttributions());

        assertEquals(1, attributions.size());
        assertEquals("© OSM", attributions.iterator().next().getShort());
    }

    @Test
    public void aMapSurvivesWriteAndRead() throws Exception {
        BaseMap map = mapper.readValue(MAP, BaseMap.class);
        String json = mapper.writeValueAsString(map);
        BaseMap reread = mapper.readValue(json, BaseMap.class);

        // Trees are compared so key order in the written JSON does not matter.
        assertEquals(mapper.readTree(json), mapper.readTree(mapper.writeValueAsString(reread)));
        assertEquals("contour", reread.getSources().get(1).mRawValue);
        assertEquals(BaseMap.MapType.VECTOR, reread.getMapType());
        assertTrue(reread.allowOfflineDownloadOverride());
        // The summer style has no override key in the JSON and reads as false.
        assertFalse(reread.getStyles().get(0).allowOfflineDownloadOverride());
        assertEquals("winter", mapper.readTree(json).path("styles").path(1).path("styleName").textValue());
        assertEquals("© OSM", mapper.readTree(json).path("attributions").path(0).path("short").textValue());
    }
}
