package com.zendelix.showcase.modules

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Once signed in, My Page shows the user's name, and its profile link opens the user's profile.
 */
@RunWith(RobolectricTestRunner::class)
class MyPageModuleTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun showsTheSignedInUserAndOpensTheProfile() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().use { controller ->
            val activity = controller.get()
            // My Page, from the bottom bar
            activity.findViewById<View>(R.id.menu__bottom_bar__community).performClick()
            val myPage = waitFor { activity.topModule as? MyPageModule }
            waitFor { myPage.view?.findViewById<View>(R.id.button_sign_in)?.takeIf { it.isShown } }.performClick()
            val login = waitFor { myPage.childFragmentManager.findFragmentByTag("OPEN_LOGIN")
                ?.childFragmentManager?.findFragmentByTag("login_email_fragment")?.view }
            login.findViewById<EditText>(R.id.edit_text_email).setText("hiker")
            login.findViewById<EditText>(R.id.edit_text_password).setText("alpine-pass")
            login.findViewById<Button>(R.id.button_login).performClick()

            waitFor { Screens.visibleTexts(activity.window.decorView).takeIf { "Heidi Hiker" in it } }
            myPage.requireView().findViewById<View>(R.id.user_public_profile_link).performClick()

            assertTrue(waitFor { activity.topModule as? UserProfileModule }.isAdded)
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
