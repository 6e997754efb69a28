/*
 * Checks that isValid needs both a non-empty id and a title, and that an entry written and read by
 * the validating mapper stays valid. It also checks that the JSON carries no "valid" key derived
 * from the getter.
 */
package com.zendelix.sdk.objects.platformdata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;

import org.junit.Test;

/**
 * A platform data entry is valid with a non-empty id and title; validity is not part of its JSON.
 */
public class PlatformDataObjectTest {

    @Test
    public void validOnlyWithIdAndTitle() throws Exception {
        assertTrue(PlatformDataObject.builder().id("cc-by").title("CC BY").build().isValid());
        // An id that is present but empty counts as missing.
        assertFalse(PlatformDataObject.builder().id("").title("Not specified").build().isValid());
        assertFalse(PlatformDataObject.builder().id("cc-by").build().isValid());
        assertFalse(PlatformDataObject.builder().title("CC BY").build().isValid());

        ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();
        String json = mapper.writeValueAsString(PlatformDataObject.builder().id("de").title("Germany").build());
        assertTrue(mapper.readValue(json, PlatformDataObject.class).isValid());
        // isValid is computed from id and title, so it must stay out of the written JSON.
        assertFalse(mapper.readTree(json).has("valid"));
    }
}
