package com.zendelix.showcase.modules

import android.os.Looper
import android.view.View
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.showcase.community.mypage.usergroup.UserGroupFragment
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
 * tours synced, My Page counts them, offers the user's contents and community entries and opens the
 * list of the user's organisations.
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
            waitFor { myPage.view?.findViewById<View>(R.id.button_sign_in)?.takeIf { it.isShown } }.performClick()
            ScreenSteps.logIn(waitFor { myPage.childFragmentManager.findFragmentByTag("OPEN_LOGIN") }, "hiker", "alpine-pass")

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
        ScreenSteps.sync(Repository.Type.TOURS)
        startApp { activity ->
            activity.push(MyPageModule.newInstance(), null)
            val myPage = waitFor { activity.topModule as? MyPageModule }
            val texts = ScreenSteps.waitFor(myPage.requireView()) { "Heidi Hiker" in it && "My downloads" in it }
            // the routes column of the quick facts: the one tour of the user, not a plan
            val routes = texts.indexOf(app.getString(R.string.tours))
            assertEquals(texts.toString(), "1", texts[routes - 1])
            assertTrue(texts.toString(), texts.containsAll(listOf("My contents", "My routes", "Community", "Contributions", "Groups")))
            // the user's organisations: the row opens their list
            ScreenSteps.tap(myPage.requireView(), "Change organisation")
            ScreenSteps.waitFor { activity.topModule as? UserGroupFragment }
        }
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
