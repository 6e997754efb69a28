package com.zendelix.sdk.objects.ooi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;

import org.junit.Test;

/**
 * An address keeps further properties (title, county, state ...) by key beside its named parts.
 */
public class AddressTest {

    private final ObjectMapper mapper = ObjectMappers.getSharedMapper();

    @Test
    public void furtherPropertiesAreKeptByKey() throws Exception {
        // set() stores keys beside the named parts; get() answers null for a key never set.
        Address address = Address.builder()
                .street("Main St").housenumber("5").zipcode("123").town("X")
                .set("county", "Y").set("title", "Home")
                .build();
        assertEquals("Y", address.get("county"));
        assertNull(address.get("state"));

        // newBuilder keeps them; a null value removes one.
        Address changed = address.newBuilder().street("Side St").set("title", null).build();
        assertEquals("Side St", changed.getStreet());
        assertEquals("5", changed.getHousenumber());
        assertEquals("Y", changed.get("county"));
        assertNull(changed.get("title"));

        // In JSON they sit beside the named parts and come back the same.
        String json = mapper.writeValueAsString(address);
        // The named parts come first, then the further keys in the order they were set. An exact
        // string is compared, so any change in key order fails here.
        assertEquals("{\"street\":\"Main St\",\"housenumber\":\"5\",\"zipcode\":\"123\",\"town\":\"X\","
                + "\"county\":\"Y\",\"title\":\"Home\"}", json);
        Address read = mapper.readValue(json, Address.class);
        assertEquals("Home", read.get("title"));
        assertEquals("X", read.getTown());
        // Writing what was read gives the same string, so key order survives a read as well.
        assertEquals(json, mapper.writeValueAsString(read));
        // A property set to null is left out of the JSON, not written as null.
        assertFalse(mapper.writeValueAsString(changed).contains("title"));
    }
}
