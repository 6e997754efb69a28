/*
 * Signs in before the activity starts, opens the editor with no existing entry, and lets
 * ScreenSteps place a point in the location picker before the editor's own view is used. After
 * saving, one sync of the gastronomy repository runs, and the JSON that the rule's server then
 * holds is searched for the typed text and a point.
 */
package com.zendelix.showcase.modules

import android.view.View
import android.widget.EditText
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.showcase.R
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.placeOnMap
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.syncToServer
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A new gastronomy entry: the editor goes once to the location picker, then takes the description;
 * the next sync sends the entry to the server.
 */
@RunWith(RobolectricTestRunner::class)
class GastronomyEditFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun createdGastronomyReachesTheServerOnSync() {
        signIn("hiker", "alpine-pass")
        startApp { activity ->
            activity.push(GastronomyEditFragment.newInstance(null), null)

            placeOnMap(activity)

            // The editor counts as ready only once it is the top module and its view exists;
            // waitFor idles the main looper until then, for up to 10 s.
            val editor = waitFor { (activity.topModule as? GastronomyEditFragment)?.takeIf { it.view != null } }
            layOut(activity.window.decorView)
            editor.requireView().findViewById<EditText>(R.id.edit_text_gastronomy).setText("Dumplings all day")
            editor.requireView().findViewById<View>(R.id.button_left).performClick()
            // waitFor also retries on false, so this blocks until saving has popped the editor.
            waitFor { activity.topModule !is GastronomyEditFragment }

            val entries = syncToServer(server, Repository.Type.GASTRONOMIES)
            assertTrue(entries, entries.contains("\"long\":\"Dumplings all day\"") && entries.contains("\"point\""))
        }
    }
}
