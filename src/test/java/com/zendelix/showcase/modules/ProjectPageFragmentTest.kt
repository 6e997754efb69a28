/*
 * Starts MainActivity with a view intent built from the app's own URL scheme and the discover
 * path, instead of the launcher intent, and reads the page's texts once the resulting
 * ProjectPageFragment has a view. The ApiServerRule supplies the page content, and use closes the
 * activity controller when the block ends.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's discover link opens the discover page with the widgets the server's page holds: a
 * text and a button.
 */
@RunWith(RobolectricTestRunner::class)
class ProjectPageFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun discoverPageShowsTheServersWidgets() {
        val app = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.app__url_scheme) + "://discover"))
        Robolectric.buildActivity(MainActivity::class.java, link).setup().use { controller ->
            val page = waitFor { (controller.get().topModule as? ProjectPageFragment)?.view }
            // Lays the page out again, for up to 10 s, until "Opening hours" shows, then returns
            // every visible text for the check below.
            val texts = waitFor(page) { "Opening hours" in it }
            assertTrue(texts.toString(), texts.containsAll(listOf("Welcome to the Wetterstein", "Gorges, huts and lakes below the Zugspitze.")))
        }
    }
}
