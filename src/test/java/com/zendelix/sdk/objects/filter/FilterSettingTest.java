/*
 * Maps filter parameters and search settings between the raw names of the API and the enums and
 * objects of the SDK, using the validating mapper. The first test reads menu parameters and writes
 * a parameter type. The second reads a nested search setting, writes it, reads it again, and
 * compares the written forms.
 */
package com.zendelix.sdk.objects.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.search.SearchSetting;

import org.junit.Test;

import java.util.List;

/**
 * Filter parameters and settings map to and from the API's raw names.
 */
public class FilterSettingTest {

    private final ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();

    @Test
    public void menuParametersReadWithTheirTypes() throws Exception {
        // As a menu item's "parameters" configure a search.
        String json = "[{\"name\":\"category\",\"value\":\"7\",\"type\":\"multi_value\"},"
                + "{\"name\":\"difficulty\",\"value\":\"easy\",\"type\":\"single_value\"},"
                + "{\"name\":\"open\",\"value\":\"true\"}]";
        // The parameters are read as a tree and then converted, and the anonymous TypeReference
        // keeps the list's element type for Jackson.
        List<Parameter> parameters = mapper.convertValue(mapper.readTree(json), new TypeReference<List<Parameter>>() {});

        assertSame(Parameter.Type.MULTI_VALUE, parameters.get(0).getType());
        assertSame(Parameter.Type.SINGLE_VALUE, parameters.get(1).getType());
        // A parameter without a type reads with a null type.
        assertEquals(null, parameters.get(2).getType());
        assertEquals("multi_value", Parameter.Type.MULTI_VALUE.mRawValue);
        // Writing a type gives its raw lower-case name as a JSON string.
        assertEquals("\"range\"", mapper.writeValueAsString(Parameter.Type.RANGE));
    }

    @Test
    public void searchSettingsSurviveWriteAndRead() throws Exception {
        // One range filter with a slider UI, a group and two values: an empty value marked default
        // and a "5" value marked invert.
        String json = "[{\"type\":\"ALL\",\"filterSettings\":[{\"name\":\"length\",\"title\":\"Length\","
                + "\"filter\":{\"type\":\"range\",\"dataType\":\"ACTIVITY_SCALE\",\"difficultiesGroupId\":\"g1\"},"
                + "\"ui\":{\"type\":\"RANGE_SLIDER\",\"title\":\"{0} to {1}\","
                + "\"group\":{\"name\":\"distance\",\"title\":\"Distance\",\"type\":\"single_select\"},"
                + "\"values\":[{\"value\":\"\",\"title\":\"any\",\"default\":true},{\"value\":\"5\",\"title\":\"5 km\",\"invert\":true}]}}]}]";
        TypeReference<List<SearchSetting>> type = new TypeReference<List<SearchSetting>>() {};
        List<SearchSetting> settings = mapper.readValue(json, type);
        String written = mapper.writeValueAsString(settings);
        List<SearchSetting> reread = mapper.readValue(written, type);

        // The first written form and the one written after re-reading match as trees, so nothing
        // changes after one round.
        assertEquals(mapper.readTree(written), mapper.readTree(mapper.writeValueAsString(reread)));
        FilterSetting setting = reread.get(0).getFilterSettings().get(0);
        assertSame(Parameter.Type.RANGE, setting.getFilter().getType());
        assertSame(FilterUIGroup.Type.SINGLE_SELECT, setting.getUI().getGroup().getType());
        assertTrue(setting.getUI().getValues().get(0).isDefault());
        // An absent invert flag reads as false.
        assertFalse(setting.getUI().getValues().get(0).isInvert());
        assertTrue(setting.getUI().getValues().get(1).isInvert());
    }
}
