/*
 * Signed in, the user goes from My Page to the public profile, then to its editor, and replaces
 * the first name. The test waits until the local profile repository holds the new name, syncs the
 * profile, and then reads the profile from the server with the session's token. serverProfile
 * reads the server's copy directly, so the check does not rely on what the app shows.
 */
package com.zendelix.showcase.modules

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.R
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.sync
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * From My Page the user opens their profile, edits it and changes the first name: the next sync
 * sends the changed profile to the server.
 */
@RunWith(RobolectricTestRunner::class)
class EditUserProfileFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun changedNameReachesTheServerOnSync() {
        signIn("hiker", "alpine-pass")
        startApp { activity ->
            activity.push(MyPageModule.newInstance(), null)
            val myPage = waitFor { (activity.topModule as? MyPageModule)?.view }
            waitFor { myPage.findViewById<View>(R.id.user_public_profile_link).takeIf { it.isShown } }.performClick()
            val profile = waitFor { (activity.topModule as? UserProfileModule)?.view }
            waitFor { profile.findViewById<View>(R.id.fab_edit).takeIf { it.isShown } }.performClick()

            val editor = waitFor { (activity.topModule as? EditUserProfileFragment)?.view }
            // Waits for the field to hold the stored name before editing, so the loaded profile
            // does not replace the new text afterwards.
            val firstName = waitFor { editor.findViewById<EditText>(R.id.first_name).takeIf { it.text.toString() == "Heidi" } }
            firstName.setText("Heidrun")
            // the field hands the text on once typing pauses
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // The local profile is read until it has the new name, so the sync below has the
            // change to send.
            waitFor { RepositoryManager.instance(app).userProfile.load().sync()?.firstName == "Heidrun" }

            sync(Repository.Type.USER_PROFILE)
            // Uses the token of the session that signIn opened, so the server returns this user's
            // profile.
            val sent = serverProfile(OAX(app).community().user().activeSession!!.token)
            assertTrue(sent, sent.contains("\"firstName\":\"Heidrun\""))
        }
    }

    /** The user's profile as the server keeps it. */
    private fun serverProfile(token: String): String {
        // The path is appended directly, so baseUrl must end with a slash.
        val connection = URL(server.baseUrl() + "v2/community/user").openConnection() as HttpURLConnection
        connection.setRequestProperty("X-Token", token)
        // HttpURLConnection throws on an error status when the stream is read, so a failed request
        // fails the test; the body is read whole as UTF-8.
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
