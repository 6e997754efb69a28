/*
 * Runs the whole app under Robolectric with ApiServerRule as a JUnit rule. startApp hands over the
 * activity, and the test clicks from the bottom bar to the login sheet. Every lookup that depends
 * on posted work goes through waitFor, which drains the main looper and polls until the lambda
 * yields non-null. Because of this, the module, button, sheet and dialogs are always non-null once
 * obtained. The steps depend on each other: the Google dialog must be dismissed before the
 * password attempts start.
 */
package com.zendelix.showcase.community.login

import android.os.Looper
import android.view.View
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import com.zendelix.showcase.modules.ScreenSteps
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.MyPageModule
import com.zendelix.showcase.modules.ScreenSteps.startApp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * My Page's "sign in" opens the login sheet: Google's sign-on says it did not work, a wrong
 * password is refused with the login-failed message, the server's password signs in, the sheet closes and My Page shows the signed-in page.
 */
@RunWith(RobolectricTestRunner::class)
class LoginSheetTest {

    /**
     * The annotation goes on the getter because JUnit reads rules from public members, and a
     * Kotlin property is a private field with a public getter.
     */
    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun refusesAWrongPasswordAndSignsInWithTheRightOne() {
        startApp { activity ->
            // My Page, from the bottom bar
            activity.findViewById<View>(R.id.menu__bottom_bar__community).performClick()
            val myPage = waitFor { activity.topModule as? MyPageModule }
            waitFor { myPage.view?.findViewById<View>(R.id.button_sign_in)?.takeIf { it.isShown } }.performClick()
            // The cast is to a nullable type, so a missing tag gives null and waitFor keeps
            // polling instead of the cast throwing on null.
            val sheet = waitFor { myPage.childFragmentManager.findFragmentByTag("OPEN_LOGIN") as LoginBottomSheetFragment? }

            // single sign-on first: Google's sign-in finds no account on this device
            ScreenSteps.tap(sheet.requireView(), app.getString(R.string.login_with_google))
            val noGoogle = waitFor { sheet.childFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().firstOrNull() }
            assertTrue(Screens.visibleTexts(noGoogle.dialog!!.window!!.decorView).contains(app.getString(R.string.login_with_google_failed)))
            noGoogle.dismiss()

            ScreenSteps.logIn(sheet, "hiker", "wrong-pass")
            // The identity check stops the lookup from returning the dismissed Google dialog if
            // that dialog is still listed among the child fragments.
            val refusal = waitFor { sheet.childFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().firstOrNull { it !== noGoogle } }
            assertTrue(Screens.visibleTexts(refusal.dialog!!.window!!.decorView).contains(app.getString(R.string.oasdk_sync_error_login_failed)))
            // A refusal leaves the sheet attached. Only the accepted login removes it, which the
            // wait further down checks.
            assertTrue(sheet.isAdded)
            refusal.dismiss()

            ScreenSteps.logIn(sheet, "hiker", "alpine-pass")
            // waitFor stops only on non-null, so the condition turns a removed sheet into true and
            // a still-added sheet into null.
            waitFor { if (sheet.isAdded) null else true }
            waitFor { myPage.view?.findViewById<View>(R.id.my_page_logout)?.takeIf { it.isShown } }
            assertFalse(myPage.requireView().findViewById<View>(R.id.button_sign_in).isShown)
        }
    }

    /**
     * Idles the looper once before the first check so already-posted work counts. After that it
     * sleeps 20 ms and idles again on each round, up to 20 000 ms. The sleep gives work on other
     * threads time to post its results. It returns the first non-null value, or fails with the
     * message once time runs out.
     */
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
