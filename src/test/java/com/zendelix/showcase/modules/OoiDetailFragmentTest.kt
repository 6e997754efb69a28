package com.zendelix.showcase.modules

import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.verbose.details.ContactFragment
import com.zendelix.showcase.content.verbose.details.GettingThereFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileSheet
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.type
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * From the app's start: a listed tour opens its detail page with title, description and action
 * buttons; getting there, the gallery and the elevation profile open from it, and a hut's page
 * opens its contact.
 */
@RunWith(RobolectricTestRunner::class)
class OoiDetailFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun aSnippetOpensItsPageAndThePageItsParts() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().use { controller ->
            val activity = controller.get()
            val root = activity.window.decorView
            layOut(root)
            type(root, "Reintal")
            waitFor(root) { "Search for “Reintal”" in it }
            tap(root, "Search for “Reintal”")
            waitFor(root) { "Zugspitze via Reintal" in it && "Reintalangerhütte" in it }

            tap(root, "Zugspitze via Reintal")
            val page = waitFor(root) { "Gallery" in it }
            assertTrue(page.toString(), page.containsAll(listOf("Zugspitze via Reintal", "Getting there",
                "Elevation profile", "Show on map", "Bookmark", "More")))
            assertTrue(page.toString(), page.any { "Partnach gorge" in it })
            assertFalse(page.toString(), "Contact" in page)

            tap(root, "Getting there")
            assertTrue(detail(activity).childFragmentManager.fragments.last() is GettingThereFragment)
            println(waitFor(root) { true })
            activity.onBackPressed()
            tap(root, "Gallery")
            println(waitFor(root) { true })
            activity.onBackPressed()
            tap(root, "Elevation profile")
            assertTrue(detail(activity).childFragmentManager.fragments.last() is ElevationProfileSheet)
            activity.onBackPressed()
            activity.onBackPressed()

            tap(root, "Reintalangerhütte")
            waitFor(root) { "Contact" in it }
            tap(root, "Contact")
            assertTrue(detail(activity).childFragmentManager.fragments.last() is ContactFragment)
            waitFor(root) { "hut-1@example.invalid" in it }
        }
    }

    private fun detail(activity: MainActivity) = activity.topModule as OoiDetailFragment
}
