/*
 * Reads one tour JSON through the shared mapper, checks its typed fields, and writes it out again
 * to compare the trees. It then reads the same JSON as OoiDetailed, once with the shared mapper
 * and once with a copy that registers the snippet mix-in. It checks that the "type" field still
 * yields a Tour and that the output is unchanged.
 */
package com.zendelix.sdk.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetMixin;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;

import org.junit.Test;

/**
 * A tour as the API sends it reads through the shared mapper with its images, category, geometry
 * and meta, and what is written out reads back to the same JSON.
 */
public class TourJsonTest {

    /**
     * The fixture has two typed images, the second with a point, and a feature collection holding
     * one line of three positions in longitude, latitude, altitude order.
     */
    private static final String TOUR = "{"
            + "\"type\":\"tour\",\"id\":\"t1\",\"title\":\"Round the lake\","
            + "\"category\":{\"id\":\"8982342\",\"title\":\"Hiking trail\"},"
            + "\"meta\":{\"workflow\":\"PUBLISHED\"},"
            + "\"point\":{\"latitude\":47.5,\"longitude\":11.5},"
            + "\"images\":["
            + "{\"type\":\"image\",\"id\":\"img1\",\"title\":\"Start\"},"
            + "{\"type\":\"image\",\"id\":\"img2\",\"title\":\"Summit\",\"point\":{\"latitude\":47.51,\"longitude\":11.52}}],"
            + "\"geoJson\":{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
            + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[11.5,47.5,520.0],[11.51,47.505,610.5],[11.52,47.51,702.0]]},"
            + "\"properties\":{\"color\":\"#CB5942\"}}]}"
            + "}";

    @Test
    public void tourReadsWithItsFieldsAndWritesBackTheSameJson() throws Exception {
        ObjectMapper mapper = ObjectMappers.getSharedMapper();

        Tour tour = mapper.readValue(TOUR, Tour.class);

        assertEquals("t1", tour.getId());
        // The raw "tour" maps to OoiType.TOUR.
        assertEquals(OoiType.TOUR, tour.getType());
        assertEquals("8982342", tour.getCategory().getId());
        assertEquals("Hiking trail", tour.getCategory().getTitle());
        assertEquals(Meta.WorkflowState.PUBLISHED, tour.getMeta().getWorkflow());
        assertEquals(2, tour.getImages().size());
        assertEquals("img2", tour.getImages().get(1).getId());
        assertEquals(11.52, tour.getImages().get(1).getPoint().getLongitude(), 0);
        assertTrue(tour.getGeoJson() instanceof GeoJsonFeatureCollection);
        assertEquals(GeoJson.Type.FEATURE_COLLECTION, tour.getGeoJson().getType());
        // joinedCoordinates gathers the positions of all features into one list, here three
        // positions.
        assertEquals(3, tour.getGeoJson().joinedCoordinates().size());
        // The third number of each position becomes the altitude, so the second position has
        // 610.5.
        assertEquals(610.5, tour.getGeoJson().joinedCoordinates().get(1).getAltitude(), 0);

        JsonNode written = mapper.readTree(mapper.writeValueAsString(tour));
        // Trees are compared, so key order and number formatting don't matter. The output holds
        // exactly the input's fields, adding none and dropping none.
        assertEquals(mapper.readTree(TOUR), written);
        Tour readBack = mapper.readValue(written.toString(), Tour.class);
        // A second read and write gives the same tree, so the form is stable.
        assertEquals(written, mapper.readTree(mapper.writeValueAsString(readBack)));

        // Read as any detailed object, and with the app's snippet mix-in registered, the type
        // still picks the tour.
        OoiDetailed detailed = mapper.readValue(TOUR, OoiDetailed.class);
        assertSame(Tour.class, detailed.getClass());
        // copy() gives a separate mapper, so registering the mix-in leaves the shared mapper's
        // configuration alone.
        ObjectMapper appMapper = mapper.copy().addMixIn(OoiSnippet.class, OoiSnippetMixin.class);
        assertSame(Tour.class, appMapper.readValue(TOUR, OoiDetailed.class).getClass());
        // With the mix-in, a tour is still written to the same tree.
        assertEquals(written, appMapper.readTree(appMapper.writeValueAsString(appMapper.readValue(TOUR, Tour.class))));
    }
}
