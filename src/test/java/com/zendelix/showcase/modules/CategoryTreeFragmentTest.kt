package com.zendelix.showcase.modules

import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * From the app's start: the category browser lists a category's sub-categories, and a leaf opens
 * the server's objects of that category, titled with its name.
 */
@RunWith(RobolectricTestRunner::class)
class CategoryTreeFragmentTest {

    /**
     * Each test runs against the local API server that this rule provides.
     */
    @get:Rule
    val server = ApiServerRule()

    @Test
    fun aLeafListsTheObjectsOfItsCategory() {
        startApp { activity ->
            val root = activity.window.decorView
            layOut(root)
            // The fragment is pushed straight onto the activity with the category id, not reached
            // by taps from the start screen.
            activity.push(CategoryTreeFragment.newInstance("Tours", OoiType.TOUR, "cat-hiking"), null)

            // Sub-categories load after the push, so the entry is awaited before it is tapped.
            waitFor(root) { "Hiking trail" in it }
            tap(root, "Hiking trail")
            // the list (not only what the map shows) holds the category's objects
            waitFor(root) { "List" in it }
            tap(root, "List")
            // titled with the category's name, the results hold its objects and nothing of other categories
            val texts = waitFor(root) {
                shows(it, "Zugspitze via Reintal") && shows(it, "Partnach Gorge circuit") && "Hiking trail" in it
            }
            // The category's id must never show as text; only its name titles the results.
            assertFalse("cat-hiking-trail" in texts)
            // An object of another category must not be among the leaf's results.
            assertFalse(shows(texts, "Eibsee mountain bike loop"))
        }
    }
}
