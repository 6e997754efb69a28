/*
 * Tests that Meta, with its author, source, license, timestamps, workflow, permissions and premium
 * parts, reads from the API's JSON and writes back the same. newBuilder copies keep every value
 * the builder doesn't set. Texts map their "short" and "long" members to getShort and getLong, and
 * to the builder method shortText. Round trips are compared as strings, so the order in which
 * members are written must stay the same.
 */
package com.zendelix.sdk.objects.ooi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;

import org.junit.Test;

/**
 * Meta, its timestamps and texts as the API writes them: values survive the way through JSON, and
 * newBuilder changes one value while keeping the others.
 */
public class MetaTest {

    private final ObjectMapper mapper = ObjectMappers.getSharedMapper();

    /**
     * A fixture with every part filled; the license abbreviation sits under the member "short".
     */
    private static final String META_JSON = "{\"author\":{\"id\":\"7\",\"name\":\"Anna\",\"labels\":[\"PRO\"]},"
            + "\"source\":{\"id\":\"s1\",\"name\":\"Alps Club\",\"url\":\"https://example.org\"},"
            + "\"license\":{\"id\":\"l1\",\"short\":\"CC BY\"},"
            + "\"timestamp\":{\"createdAt\":\"2024-05-01T12:30:00Z\",\"lastModifiedAt\":\"2024-05-02T08:00:00Z\"},"
            + "\"workflow\":\"PUBLISHED\",\"permissions\":[\"UPDATE\",\"PUBLISH\"],"
            + "\"premium\":{\"price\":4.99,\"priceText\":\"4,99 €\",\"userAccess\":false}}";

    @Test
    public void metaSurvivesJson() throws Exception {
        Meta meta = mapper.readValue(META_JSON, Meta.class);

        // The timestamp comes back as the exact text read, so it isn't parsed or reformatted.
        assertEquals("2024-05-01T12:30:00Z", meta.getTimestamp().getCreatedAt());
        assertEquals(Meta.WorkflowState.PUBLISHED, meta.getWorkflow());
        // Permissions hold only the listed values, so DELETE is absent.
        assertTrue(meta.getPermissions().contains(Permission.PUBLISH));
        assertFalse(meta.getPermissions().contains(Permission.DELETE));
        assertEquals("CC BY", meta.getLicense().getShort());
        assertFalse(meta.getPremium().isUserAccess());
        // The author's labels are read inside meta as well.
        assertTrue(meta.getAuthor().hasLabel(Label.PRO));

        String written = mapper.writeValueAsString(meta);
        // Writing, reading and writing again must give the identical string, so no member is lost
        // and the order stays fixed.
        assertEquals(written, mapper.writeValueAsString(mapper.readValue(written, Meta.class)));
        assertTrue(written.contains("\"short\":\"CC BY\""));
    }

    @Test
    public void newBuilderReplacesOnlyWhatIsSet() throws Exception {
        // Each test reads its own Meta from the fixture.
        Meta meta = mapper.readValue(META_JSON, Meta.class);

        // As when an offline map snippet gets a new modification time: the creation time stays.
        Meta touched = meta.newBuilder()
                .timestamp(meta.getTimestamp().newBuilder().lastModifiedAt("2024-06-01T00:00:00Z").build())
                .build();
        // Only lastModifiedAt is replaced; the asserts after it check that the other values are
        // kept.
        assertEquals("2024-06-01T00:00:00Z", touched.getTimestamp().getLastModifiedAt());
        assertEquals("2024-05-01T12:30:00Z", touched.getTimestamp().getCreatedAt());
        assertEquals("Anna", touched.getAuthor().getName());
        assertEquals(Meta.WorkflowState.PUBLISHED, touched.getWorkflow());

        Meta fresh = Meta.builder().timestamp(Timestamp.builder().lastModifiedAt("2024-06-01T00:00:00Z").build()).build();
        // A timestamp built without a creation time returns null for it.
        assertNull(fresh.getTimestamp().getCreatedAt());
        // Null members are left out of the JSON, so only the one set value is written.
        assertEquals("{\"timestamp\":{\"lastModifiedAt\":\"2024-06-01T00:00:00Z\"}}", mapper.writeValueAsString(fresh));
    }

    @Test
    public void textsUseShortAndLongInJson() throws Exception {
        // The JSON members "short" and "long" are read through getShort and getLong.
        Texts texts = mapper.readValue("{\"short\":\"Nice walk\",\"long\":\"<p>Long</p>\",\"tip\":\"Go early\","
                + "\"recommendedMaps\":[\"Map 12\"]}", Texts.class);
        assertEquals("Nice walk", texts.getShort());
        assertEquals("<p>Long</p>", texts.getLong());

        // shortText sets the same value that getShort returns; tip and recommended maps are
        // carried over.
        Texts edited = texts.newBuilder().shortText("Short").build();
        assertEquals("Short", edited.getShort());
        assertEquals("Go early", edited.getTip());
        assertEquals("Map 12", edited.getRecommendedMaps().get(0));

        String json = mapper.writeValueAsString(edited);
        assertTrue(json.contains("\"short\":\"Short\""));
        assertTrue(json.contains("\"long\":\"<p>Long</p>\""));
        // The text survives a second round trip unchanged.
        assertEquals(json, mapper.writeValueAsString(mapper.readValue(json, Texts.class)));
    }
}
