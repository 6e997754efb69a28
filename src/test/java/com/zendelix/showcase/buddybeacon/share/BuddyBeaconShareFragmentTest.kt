/*
 * Runs against a local API server rule: signs in, then walks from the map's buddy beacon option to
 * the share screen, and waits for a follower and the link button. After the tap, the link on
 * screen is compared with the server's own answer, fetched over raw HTTP with the session token.
 * Finally, location permissions are granted and the share switch is turned on, and the test checks
 * that the beacon service was started.
 */
package com.zendelix.showcase.buddybeacon.share

import android.Manifest
import android.widget.CompoundButton
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.showcase.R
import com.zendelix.showcase.buddybeacon.BuddyBeaconService
import com.zendelix.showcase.modules.ScreenSteps.bindService
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.tapMapOption
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * The map's buddy beacon entry opens the share screen of a Pro user: it lists the users who follow
 * the beacon (from the server) and requests a follow link, which the server then keeps; turning
 * sharing on starts the beacon.
 */
@RunWith(RobolectricTestRunner::class)
class BuddyBeaconShareFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun listsTheFollowersAndRequestsALink() {
        val app = RuntimeEnvironment.getApplication()
        // Sign-in and service binding come before startApp, so the app starts in that state.
        signIn("climber", "summit-pass")
        bindService(BuddyBeaconService::class.java)
        startApp { activity ->
            val root = activity.window.decorView
            tapMapOption(activity, app.getString(R.string.map_buddybeacon))

            // waitFor returns the first non-null value of its block, as 511 and 512 rely on.
            waitFor { activity.topModule as? BuddyBeaconShareFragment }
            waitFor(root) { texts -> listOf("Heidi Hiker", "Get a follow link").all { shows(texts, it) } }
            tap(root, "Get a follow link")

            // The expected link is the server's base URL plus a path built from the signed-in
            // user's name.
            val link = server.baseUrl() + "bb/user-climber"
            // The button gives way to the link once the server has answered.
            waitFor(root) { texts -> shows(texts, link) && !shows(texts, "Get a follow link") }
            // The server's answer doubles as the failure message.
            assertTrue(serverLink(), serverLink().contains(link))

            // sharing turned on by hand, with no track recording, starts the beacon
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            // Setting isChecked fires the switch's change listener, just as a user's toggle would.
            root.findViewById<CompoundButton>(R.id.switch_share_location).isChecked = true
            // Takes the first started service with the beacon start action and ignores any other
            // starts.
            val start = waitFor { shadowOf(app).allStartedServices.firstOrNull { it.action == "action_beacon_start" } }
            assertEquals(BuddyBeaconService::class.java.name, start.component!!.className)
        }
    }

    /** The follow link of the signed-in user as the server keeps it. */
    private fun serverLink(): String {
        // The !! fails the test if no session is active.
        val token = OAX(RuntimeEnvironment.getApplication()).community().user().activeSession!!.token
        val connection = URL(server.baseUrl() + "v2/buddybeacon/link").openConnection() as HttpURLConnection
        connection.setRequestProperty("X-Token", token)
        // use closes the stream after the body is read as UTF-8.
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
