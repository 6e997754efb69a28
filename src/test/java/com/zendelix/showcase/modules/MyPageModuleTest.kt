package com.zendelix.showcase.modules

import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.showcase.modules.ScreenSteps.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Once signed in, My Page shows the user's name, and its profile link opens the user's profile with
 * the server's home region, qualification, website and social profile. Signed in with the user's
 * tours synced, My Page counts them and offers the user's contents and community entries. A Pro
 * member's membership page names the subscription; signed out, the next user's entries show once.
 */
@RunWith(RobolectricTestRunner::class)
class MyPageModuleTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun showsTheSignedInUserAndOpensTheProfile() {
        startApp { activity ->
            // My Page, from the bottom bar
            activity.findViewById<View>(R.id.menu__bottom_bar__community).performClick()
            val myPage = waitFor { activity.topModule as? MyPageModule }
            signInThroughTheSheet(myPage, "hiker", "alpine-pass")

            waitFor { Screens.visibleTexts(activity.window.decorView).takeIf { "Heidi Hiker" in it } }
            myPage.requireView().findViewById<View>(R.id.user_public_profile_link).performClick()

            val profile = waitFor { activity.topModule as? UserProfileModule }
            val texts = ScreenSteps.waitFor(activity.window.decorView) { "Wetterstein Mountains" in it }
            assertTrue(texts.toString(), texts.containsAll(listOf("Hiking guide", "https://heidi-hiker.example")))
            assertTrue(profile.requireView().findViewById<View>(R.id.image_instagram).isShown)
            assertFalse(profile.requireView().findViewById<View>(R.id.image_facebook).isShown)
        }
    }

    @Test
    fun countsTheUsersToursAndOffersContentsAndCommunity() {
        ScreenSteps.signIn("hiker", "alpine-pass")
        startApp { activity ->
            activity.push(MyPageModule.newInstance(), null)
            val myPage = waitFor { activity.topModule as? MyPageModule }
            ScreenSteps.waitFor(myPage.requireView()) { "Heidi Hiker" in it }
            // the tours come with a sync while My Page shows; the latest, an imported one, can be edited or shared
            ScreenSteps.sync(Repository.Type.TOURS)
            val texts = ScreenSteps.waitFor(myPage.requireView()) { "My downloads" in it && "My evening walk to the Kramerplateau" in it && "Edit route" in it && "Share" in it }
            assertEquals(texts.toString(), "1", texts[texts.indexOf("My routes") + 1])
            // the routes column of the quick facts: the one tour of the user, not a plan
            val routes = texts.indexOf(app.getString(R.string.tours))
            assertEquals(texts.toString(), "1", texts[routes - 1])
            assertTrue(texts.toString(), texts.containsAll(listOf("My contents", "My routes", "Community", "Contributions", "Groups")))
            // My images opens as a list under its title, not as the map
            ScreenSteps.tap(myPage.requireView(), "My images")
            val images = waitFor { (activity.topModule as? SearchResultsFragment)?.view?.takeIf { "My images" in Screens.visibleTexts(it) } }
            assertTrue(images.findViewById<View>(R.id.fragment_container_list).isShown)
        }
    }

    @Test
    fun showsTheMembershipAndSignsOutForAnotherUser() {
        startApp { activity ->
            val root = activity.window.decorView
            activity.findViewById<View>(R.id.menu__bottom_bar__community).performClick()
            val myPage = waitFor { activity.topModule as? MyPageModule }
            signInThroughTheSheet(myPage, "climber", "summit-pass")
            ScreenSteps.waitFor(root) { "Carl Climber" in it && "My payments" in it }
            ScreenSteps.tap(root, "My payments")
            val membership = ScreenSteps.waitFor(root) { "Your subscription: Pro" in it }
            assertTrue(membership.toString(), "Cancel subscription" in membership)
            // the store's billing answers unpaid: no upgrade can be bought
            assertFalse(root.findViewById<View>(R.id.membership_module_upgrade_button).isEnabled)

            activity.onBackPressedDispatcher.onBackPressed()
            ScreenSteps.tap(root, app.getString(R.string.logout))
            ScreenSteps.tap(waitFor { (myPage.childFragmentManager.findFragmentByTag("logout_dialog") as? DialogFragment)?.dialog?.window?.decorView }, "OK")
            signInThroughTheSheet(myPage, "hiker", "alpine-pass")
            val texts = ScreenSteps.waitFor(root) { "Heidi Hiker" in it && "Groups" in it }
            assertEquals(texts.toString(), 1, texts.count { it == "Community" })
        }
    }

    /** Taps "Sign in" on the signed-out My Page and signs in through the login sheet's e-mail form. */
    private fun signInThroughTheSheet(myPage: MyPageModule, name: String, password: String) {
        ScreenSteps.tap(ScreenSteps.waitFor { myPage.view?.takeIf { it.findViewById<View>(R.id.layout_logged_out).isShown } }, "Sign in")
        ScreenSteps.logIn(waitFor { myPage.childFragmentManager.findFragmentByTag("OPEN_LOGIN") }, name, password)
    }

    private fun <T> waitFor(value: () -> T?): T {
        val until = System.currentTimeMillis() + 20000
        shadowOf(Looper.getMainLooper()).idle()
        var result = value()
        while (result == null && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            result = value()
        }
        return checkNotNull(result) { "not seen within 20 s" }
    }
}
