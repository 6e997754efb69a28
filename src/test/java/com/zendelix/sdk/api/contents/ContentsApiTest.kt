/*
 * Runs the contents API against the local server of ApiServerRule. It loads an object by id and
 * searches with a start offset and a page size. Each call returns a request, and sync() blocks
 * until its result is there.
 */
package com.zendelix.sdk.api.contents

import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.search.SearchType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Contents as the app loads them: by id, and by a filtered search page by page.
 */
@RunWith(RobolectricTestRunner::class)
class ContentsApiTest {

    @get:Rule
    val server = ApiServerRule()

    /**
     * The custom getter builds a new OAX for the Robolectric application on every access.
     */
    private val oax get() = OAX(RuntimeEnvironment.getApplication())

    @Test
    fun loadsAnOoiByIdAndNothingForAnUnknownId() {
        val tour = oax.contents().loadOoi("tour-1").sync() as Tour

        assertEquals("Zugspitze via Reintal", tour.title)
        assertEquals("cat-hiking-trail", tour.category.id)
        assertTrue(tour.images.isNotEmpty())
        // An unknown id yields null rather than an exception.
        assertNull(oax.contents().loadOoi("no-such-ooi").sync())
    }

    @Test
    fun searchFiltersByTypeAreaAndTextAndPages() {
        val query = FilterQueryX.builder()
            .type(SearchType.TOUR)
            .boundingBox(BoundingBox.builder().southWest(ApiLocation(47.3, 10.9)).northEast(ApiLocation(47.6, 11.3)).build())
            .build()

        // The second argument is the start offset and the third the page size, so (0, 2) fetches
        // the first two matches and (2, 2) the rest.
        val first = oax.contents().search(query, 0, 2).sync()!!
        val second = oax.contents().search(query, 2, 2).sync()!!

        // total counts every match, while results hold only the current page.
        assertEquals(3, first.total)
        assertEquals(2, first.results.size)
        assertEquals(1, second.results.size)
        val ids = (first.results + second.results).map { it.id }.toSet()
        assertEquals(setOf("tour-1", "tour-2", "tour-4"), ids)

        val byText = oax.contents().search(FilterQueryX.builder().query("reintal").build(), 0, 10).sync()!!
        // Without a type, a text search returns other kinds of object than tours, so a hut matches
        // too.
        assertEquals(setOf("tour-1", "hut-1"), byText.results.map { it.id }.toSet())
    }
}
