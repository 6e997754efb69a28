/*
 * Checks that a filter query turns its builder settings into URL query parameters and reads them
 * back through typed getters, and that a suggest query survives being put into an Android Bundle.
 * The first test builds one query, writes it onto an OkHttp URL builder, and then reads the same
 * object and a copy made with newBuilder. The second test writes the query with BundleUtils.put
 * and reads it back with BundleUtils.getSuggestQuery. The Robolectric runner with a plain
 * Application lets Bundle work off a device.
 */
package com.zendelix.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.BundleUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import kotlin.Pair;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Queries become the query parameters of their API routes and read their values back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QueryParametersTest {

    @Test
    public void filterQueryWritesAndReadsItsParameters() {
        // The box spans latitudes 46.5 to 48 and longitudes 10.25 to 12, and ApiLocation takes
        // latitude before longitude.
        BoundingBox box = BoundingBox.builder()
                .southWest(new ApiLocation(46.5, 10.25)).northEast(new ApiLocation(48, 12)).build();

        FilterQueryX query = FilterQueryX.builder()
                .type(SearchType.TOUR)
                .category("8")
                .query("lake")
                .boundingBox(box)
                .addMultiValueParameterValue("difficulty", "easy")
                .addMultiValueParameterValue("difficulty", "hard")
                .set("date", "2024-01-01,")
                .set("season", null)
                .fullyTranslatedLanguage("")
                .build();

        // addQueryParameters writes onto the given builder and returns it, so build() gives the
        // finished URL.
        HttpUrl url = query.addQueryParameters(HttpUrl.get("http://127.0.0.1/v2/search").newBuilder()).build();
        assertEquals("tour", url.queryParameter("type"));
        // The box is written west, south, east, north: longitude 10.25, latitude 46.5, then 12.0
        // and 48.0, with whole numbers printed as doubles.
        assertEquals("10.25,46.5,12.0,48.0", url.queryParameter("bbox"));
        // Values of a multi-value parameter are joined with commas in the order they were added.
        assertEquals("easy,hard", url.queryParameter("difficulty"));
        assertNull(url.queryParameter("fullyTranslatedLanguages"));

        assertEquals(Collections.singleton(SearchType.TOUR), query.getTypes());
        assertEquals("lake", query.getQuery());
        assertEquals(10.25, query.getBoundingBox().getSouthWest().getLongitude(), 0);
        // The trailing comma splits the value into a lower bound and an empty upper bound.
        assertEquals(new Pair<>("2024-01-01", ""), query.getStringRange("date"));
        assertTrue(query.getRemovedParameters().contains("season"));
        // Type, text and area are kept apart from the generic parameters, and the removed "season"
        // is absent. The remaining keys keep the order in which they were set.
        assertEquals(new LinkedHashSet<>(Arrays.asList("category", "difficulty", "date")), query.getParameters().keySet());

        // Passing null clears the text and the area in the copy, while the other parameters carry
        // over.
        FilterQueryX withoutText = query.newBuilder().query(null).boundingBox(null).build();
        assertNull(withoutText.getQuery());
        assertNull(withoutText.getBoundingBox());
        assertEquals(Arrays.asList("easy", "hard"), withoutText.getStringValues("difficulty"));
    }

    @Test
    public void suggestQuerySurvivesABundle() {
        SuggestQuery query = SuggestQuery.builder()
                .types(Arrays.asList(Suggestion.Type.REGION, Suggestion.Type.POI))
                .query("inn")
                .build();

        Bundle bundle = new Bundle();
        BundleUtils.put(bundle, "query", query);

        assertEquals(query, BundleUtils.getSuggestQuery(bundle, "query"));
        // Suggestion types are written as their enum names, joined in list order, unlike the
        // lower-case "tour" of the filter query.
        assertEquals("REGION,POI", BundleUtils.getSuggestQuery(bundle, "query").getStringValue("type"));
    }
}
