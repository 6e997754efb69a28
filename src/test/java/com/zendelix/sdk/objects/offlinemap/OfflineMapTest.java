/*
 * Tests OfflineMap copies and its JSON form through the shared validating mapper. The set from
 * getDevices is changed and passed to a builder together with new sources and download counters.
 * The original map must keep its values while the copy takes the new ones. A write-and-read round
 * trip must then keep them, with the style written back as its lower-case text.
 */
package com.zendelix.sdk.objects.offlinemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;

import org.junit.Test;

import java.util.Arrays;
import java.util.Set;

/**
 * Changed copies of an offline map, and its JSON shape as region metadata stores it.
 */
public class OfflineMapTest {

    /**
     * "winter" is the raw style value that reads as BaseMapStyle.Name.WINTER.
     */
    private static final String MAP = "{\"id\":\"m1\",\"devices\":[\"phone\"],"
            + "\"mapConfig\":{\"name\":\"outdoor\",\"style\":\"winter\",\"sources\":[\"base\"]}}";

    /**
     * Validating mapper, so the map read here and the one written back go through its checks.
     */
    private final ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();

    @Test
    public void copiesChangeOnlyWhatTheBuilderSets() throws Exception {
        // Goes through a JSON tree and convertValue, so the same deserializer is used as when
        // reading text.
        OfflineMap map = mapper.convertValue(mapper.readTree(MAP), OfflineMap.class);

        // The asserts below need this set not to be the map's own, because it is changed before
        // being passed to the copy.
        Set<String> devices = map.getDevices();
        devices.add("tablet");
        OfflineMap updated = map.newBuilder()
                .devices(devices)
                .mapConfig(map.getMapConfig().newBuilder().sources(Arrays.asList("base", "contour")).build())
                .downloadedTiles(120)
                .downloadedBytes(4096)
                .build();

        // The original still has one device and one source after the changes.
        assertEquals(1, map.getDevices().size());
        assertEquals(Arrays.asList("base"), map.getMapConfig().getSources());
        assertEquals("m1", updated.getId());
        assertEquals(2, updated.getDevices().size());
        assertEquals("outdoor", updated.getMapConfig().getName());
        // Enum constants are singletons, so the style is checked by identity.
        assertSame(BaseMapStyle.Name.WINTER, updated.getMapConfig().getStyle());
        assertEquals(Arrays.asList("base", "contour"), updated.getMapConfig().getSources());

        String json = mapper.writeValueAsString(updated);
        OfflineMap reread = mapper.readValue(json, OfflineMap.class);
        assertEquals(updated.getDevices(), reread.getDevices());
        // The written mapConfig and the one read back must give the same tree.
        assertEquals(mapper.readTree(json).path("mapConfig"), mapper.valueToTree(reread.getMapConfig()));
        // The int passed to downloadedBytes comes back as a Long.
        assertEquals(Long.valueOf(4096), reread.getDownloadedBytes());
        // The style is written as its lower-case raw value, not the constant name.
        assertEquals("winter", mapper.readTree(json).path("mapConfig").path("style").textValue());
    }
}
