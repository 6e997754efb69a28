/*
 * Checks that OoiType.from maps each raw value back to its constant and returns null for anything
 * else, and that the shared mapper writes and reads a type as its raw value. The loop covers every
 * constant, so adding a type whose raw value is missing or collides fails here.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zendelix.sdk.api.ObjectMappers;

import org.junit.Test;

/**
 * Types are looked up by their raw values, as deep link hosts and JSON name them.
 */
public class OoiTypeTest {

    @Test
    public void rawValuesLookUpTheirTypeAndNothingElse() throws Exception {
        assertEquals(OoiType.TOUR, OoiType.from("tour"));
        assertEquals(OoiType.AVALANCHE_REPORT, OoiType.from("avalanche_report"));
        assertEquals(OoiType.SKIRESORT, OoiType.from("skiresort"));
        for (OoiType type : OoiType.values()) {
            assertEquals(type, OoiType.from(type.mRawValue));
        }

        // The lookup is case-sensitive: the constant's name in upper case is not a raw value and
        // finds nothing.
        assertNull(OoiType.from("TOUR"));
        assertNull(OoiType.from("ooi"));
        assertNull(OoiType.from(null));

        assertEquals("\"social_group\"", ObjectMappers.getSharedMapper().writeValueAsString(OoiType.SOCIAL_GROUP));
        assertEquals(OoiType.SOCIAL_GROUP, ObjectMappers.getSharedMapper().readValue("\"social_group\"", OoiType.class));
        // An unknown JSON value reads as null rather than throwing.
        assertNull(ObjectMappers.getSharedMapper().readValue("\"unknown\"", OoiType.class));
    }
}
