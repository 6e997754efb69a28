package com.zendelix.showcase

import android.content.Intent
import android.net.Uri
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.modules.OoiDetailFragment
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A link of the app's scheme to a content object starts the app on the object's detail page.
 */
@RunWith(RobolectricTestRunner::class)
class IntentRouterTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun anOoiLinkOpensItsDetailPage() {
        val app = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.app__url_scheme) + "://ooi/tour-2"))
        Robolectric.buildActivity(MainActivity::class.java, link).setup().use { controller ->
            val page = waitFor { controller.get().topModule as? OoiDetailFragment }
            waitFor(page.requireView()) { shows(it, "Partnach Gorge circuit") }
        }
    }
}
