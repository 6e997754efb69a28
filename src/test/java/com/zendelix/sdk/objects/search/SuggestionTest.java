/*
 * Reads a JSON list into Suggestion subclasses chosen by "type" and checks that apply() calls the
 * matching ISuggestionAction overload. REGION and HUT both become OoiSuggestion and keep their
 * type. A second test checks SearchType.from against content types: it is null for a content type
 * with no search type and for null, and every SearchType maps to a content type and back to
 * itself.
 */
package com.zendelix.sdk.objects.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions read as the class their type names and reach their handler; search types map to
 * content types and back.
 */
public class SuggestionTest {

    private final ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();

    @Test
    public void suggestionsReadAsTheirClassesAndDispatchToTheirHandlers() throws Exception {
        // Five entries: two distinct content types share one suggestion class, the other three
        // each get their own.
        String json = "[{\"type\":\"SEARCH\",\"title\":\"lake\"},"
                + "{\"type\":\"COORDINATE\",\"title\":\"47.1, 11.2\",\"point\":{\"latitude\":47.1,\"longitude\":11.2}},"
                + "{\"type\":\"LOCATION\",\"title\":\"Lakeside\",\"subtitle\":\"Village\"},"
                + "{\"type\":\"REGION\",\"id\":\"r1\",\"title\":\"Alps\"},"
                + "{\"type\":\"HUT\",\"id\":\"h1\",\"title\":\"Upper hut\"}]";
        // The TypeReference keeps the element type, so the list holds subclasses rather than
        // untyped maps.
        List<Suggestion> suggestions = mapper.readValue(json, new TypeReference<List<Suggestion>>() {});

        final List<String> calls = new ArrayList<>();
        ISuggestionAction recorder = new ISuggestionAction() {
            @Override
            public void handle(SearchSuggestion suggestion) {
                calls.add("search " + suggestion.getTitle());
            }

            @Override
            public void handle(CoordinateSuggestion suggestion) {
                calls.add("coordinate " + suggestion.getPoint().getLatitude());
            }

            @Override
            public void handle(LocationSuggestion suggestion) {
                calls.add("location " + suggestion.getSubtitle());
            }

            @Override
            public void handle(OoiSuggestion suggestion) {
                // The type recorded here tells the REGION and HUT suggestions apart, since both
                // reach this overload.
                calls.add("ooi " + suggestion.getType() + " " + suggestion.getId());
            }

            @Override
            public void handle(EnterCoordinatesSuggestion suggestion) {
                calls.add("enter");
            }
        };
        for (Suggestion suggestion : suggestions) {
            suggestion.apply(recorder);
        }
        // No JSON entry produces this suggestion, so it is created directly to cover the fifth
        // overload.
        new EnterCoordinatesSuggestion().apply(recorder);

        assertEquals("[search lake, coordinate 47.1, location Village, ooi REGION r1, ooi HUT h1, enter]",
                calls.toString());
    }

    @Test
    public void searchTypesFollowContentTypes() {
        assertSame(SearchType.TOUR, SearchType.from(OoiType.TOUR));
        assertSame(SearchType.CHALLENGE, SearchType.from(OoiType.CHALLENGE));
        // Not every content type has a search type: COMMENT has none.
        assertNull(SearchType.from(OoiType.COMMENT));
        assertNull(SearchType.from(null));
        // Each search type must round-trip through asOoiType.
        for (SearchType type : SearchType.values()) {
            assertSame(type, SearchType.from(type.asOoiType()));
        }
    }
}
