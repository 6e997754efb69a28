/*
 * Inside a started app, the test signs in and pushes the settings fragment onto the activity. It
 * waits until the window's visible texts contain a preference title and the sign-out entry, then
 * taps sign-out. It confirms the resulting dialog and waits for the session to disappear.
 */
package com.zendelix.showcase.settings

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.ScreenSteps
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The settings screen in MainActivity lists the app's preferences; signing out there signs the user out.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsFragment3Test {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun listsThePreferencesAndSignsOut() {
        startApp { activity ->
            val user = OAX(app).community().user()
            signIn("hiker", "alpine-pass")
            assertNotNull(user.activeSession)

            val settings = SettingsFragment3.newInstance(null, app.getString(R.string.settings))
            activity.push(settings, null)
            val root = activity.window.decorView
            // Polls the decor view's visible texts until both entries are on screen, so that the
            // tap finds its target.
            ScreenSteps.waitFor(root) { it.contains("Save images to the device") && it.contains("Sign out") }
            ScreenSteps.tap(root, "Sign out")
            // The safe cast yields null until the dialog fragment tagged "logout_dialog" exists in
            // the settings' child manager. Its positive button is then clicked.
            val dialog = ScreenSteps.waitFor { settings.childFragmentManager.findFragmentByTag("logout_dialog") as? AlertDialogFragment }
            (dialog.dialog as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()

            // Signing out is done once the user has no active session.
            assertTrue(ScreenSteps.waitFor { user.activeSession == null })
        }
    }
}
