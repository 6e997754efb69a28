/*
 * Tests the label and relation lookups on Author and RelatedPoi and the isValid rule of
 * RelatedOoi, each checked after a JSON round trip through the shared mapper.
 */
package com.zendelix.sdk.objects.ooi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import org.junit.Test;

import java.util.EnumSet;

/**
 * Label and relation lookups on authors and related POIs, and when a related-object reference is
 * usable.
 */
public class LabelAndRelationTest {

    private final ObjectMapper mapper = ObjectMappers.getSharedMapper();

    @Test
    public void authorHasOnlyItsOwnLabels() throws Exception {
        // The label set holds only PRO, so PRO_PLUS is not reported.
        Author pro = Author.builder().id("7").name("Anna").labels(EnumSet.of(Label.PRO)).build();
        assertTrue(pro.hasLabel(Label.PRO));
        assertFalse(pro.hasLabel(Label.PRO_PLUS));

        // Labels survive the way through JSON; an author without labels has none.
        Author read = mapper.readValue(mapper.writeValueAsString(pro), Author.class);
        // Labels are read back from the JSON this mapper wrote.
        assertTrue(read.hasLabel(Label.PRO));
        // An author built without labels answers false instead of failing on the missing set.
        assertFalse(Author.builder().name("Ben").build().hasLabel(Label.PRO));
    }

    @Test
    public void relatedPoiRelationsComeFromJson() throws Exception {
        // Relations are read from a string array. A POI without that member has none.
        RelatedPoi onProfile = mapper.readValue(
                "{\"id\":\"1\",\"relations\":[\"IS_ELEVATION_PROFILE\"]}", RelatedPoi.class);
        RelatedPoi plain = mapper.readValue("{\"id\":\"2\"}", RelatedPoi.class);

        assertTrue(onProfile.hasRelation(RelatedPoi.Relation.IS_ELEVATION_PROFILE));
        assertFalse(plain.hasRelation(RelatedPoi.Relation.IS_ELEVATION_PROFILE));
        // Relations are written back under their constant names.
        assertTrue(mapper.writeValueAsString(onProfile).contains("IS_ELEVATION_PROFILE"));
    }

    @Test
    public void relatedOoiNeedsIdAndType() throws Exception {
        // isValid needs both id and type; either one missing makes it false.
        assertTrue(RelatedOoi.builder().id("42").type(OoiType.TOUR).build().isValid());
        assertFalse(RelatedOoi.builder().id("42").build().isValid());
        assertFalse(RelatedOoi.builder().type(OoiType.TOUR).build().isValid());

        // Validity is derived, not written.
        RelatedOoi related = RelatedOoi.builder().id("42").type(OoiType.TOUR).title("Round").build();
        String json = mapper.writeValueAsString(related);
        // isValid is derived, so no "valid" member is written.
        assertFalse(json.contains("valid"));
        // Reading back recomputes it from the id and type.
        assertTrue(mapper.readValue(json, RelatedOoi.class).isValid());
        // The type is written as the lower-case raw value "tour".
        assertTrue(json.contains("\"type\":\"tour\""));
    }
}
