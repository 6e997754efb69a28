package com.zendelix.showcase.buddybeacon.share

import android.content.ComponentName
import android.content.Intent
import android.view.View
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.buddybeacon.BuddyBeaconService
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * The map's buddy beacon entry opens the share screen of a Pro user: it lists the users who follow
 * the beacon (from the server) and requests a follow link, which the server then keeps.
 */
@RunWith(RobolectricTestRunner::class)
class BuddyBeaconShareFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun listsTheFollowersAndRequestsALink() {
        val app = RuntimeEnvironment.getApplication()
        signIn("climber", "summit-pass")
        // the system binds the beacon service to the screen that asks for it
        val service = Intent(app, BuddyBeaconService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, ComponentName(app, BuddyBeaconService::class.java),
            Robolectric.buildService(BuddyBeaconService::class.java, service).create().get().onBind(service))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().use { controller ->
            val activity = controller.get()
            val root = activity.window.decorView
            layOut(root)
            waitFor { activity.findViewById<View>(R.id.button_additional_map_options)?.takeIf { it.isShown } }.performClick()
            layOut(root)
            tap(root, app.getString(R.string.map_buddybeacon))

            waitFor { activity.topModule as? BuddyBeaconShareFragment }
            waitFor(root) { texts -> listOf("Heidi Hiker", "Get a follow link").all { shows(texts, it) } }
            tap(root, "Get a follow link")

            val link = server.baseUrl() + "bb/user-climber"
            waitFor(root) { texts -> shows(texts, link) && !shows(texts, "Get a follow link") }
            assertTrue(serverLink(), serverLink().contains(link))
        }
    }

    /** The follow link of the signed-in user as the server keeps it. */
    private fun serverLink(): String {
        val token = OAX(RuntimeEnvironment.getApplication()).community().user().activeSession!!.token
        val connection = URL(server.baseUrl() + "v2/buddybeacon/link").openConnection() as HttpURLConnection
        connection.setRequestProperty("X-Token", token)
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
