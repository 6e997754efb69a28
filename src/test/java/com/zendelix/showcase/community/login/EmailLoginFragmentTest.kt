/*
 * Tests EmailLoginFragment inside MainActivity. The LoginHost fragment gives it a child container
 * with the overlay id and acts as its listener. When the screen reports a login, LoginHost stores
 * the typed credentials through the SDK, listens for sync status and requests a user profile sync;
 * a sync that stops with an error shows a dialog tagged "login_refused". The tests type into the
 * screen's fields, click login and poll with waitFor, which drains the main looper every 20 ms for
 * up to ten seconds, until the dialog or the stored profile appears. The second test checks the
 * show-password toggle and the hidden buttons without a host.
 */
package com.zendelix.showcase.community.login

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The e-mail login screen in MainActivity, in a host that signs in as the login sheet does (the
 * SDK's user profile sync with the typed credentials): the server's user is signed in, a wrong
 * password is refused with the SDK's message.
 */
@RunWith(RobolectricTestRunner::class)
class EmailLoginFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    /** Signs in with what the screen reports and shows a refused sign-in in a dialog. */
    class LoginHost : BaseFragment(), EmailLoginFragment.Listener, RepositoryManager.SyncStatusListener {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // The container carries the overlay id, so the test can add the login screen into it
            // through the host's child fragment manager.
            return FrameLayout(inflater.context).apply { id = R.id.main_fragment_container_overlay }
        }

        override fun onLogin(fragment: EmailLoginFragment, userName: String?, password: String?) {
            // Credentials are stored first and the listener is registered before the sync request,
            // so the status change of this sync is not missed.
            OAX(requireContext()).community().user().prepareLogin(userName, password)
            RepositoryManager.instance(requireContext()).registerSyncStatusListener(this)
            RepositoryManager.instance(requireContext()).requestSync(Repository.Type.USER_PROFILE)
        }

        override fun onStatusChanged(authority: SyncAuthority, syncStatus: SyncStatus) {
            val error = syncStatus.syncError
            // Only a finished sync with an error shows the dialog; running states and successful
            // syncs show nothing.
            if (!syncStatus.isRunning && error != null) {
                showDialog(AlertDialogFragment.builder()
                    .setMessage(error.userErrorMessage(requireContext()))
                    .setPositiveButton(getString(R.string.ok))
                    .build(), "login_refused")
            }
        }

        // Callbacks the tests do not use do nothing.
        override fun onRegister(fragment: EmailLoginFragment) = Unit

        override fun onForgotPassword(fragment: EmailLoginFragment) = Unit

        override fun onViewRangerActivate(fragment: EmailLoginFragment, viewRangerIntent: Intent) = Unit
    }

    @Test
    fun signsInTheServersUserAndShowsTheRefusalOfAWrongPassword() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val host = LoginHost()
            controller.get().supportFragmentManager.beginTransaction().add(R.id.main_fragment_container, host).commitNow()
            // Both arguments are null; the second is where the other test passes a merge token.
            val login = EmailLoginFragment.newInstance(null, null)
            host.childFragmentManager.beginTransaction().add(R.id.main_fragment_container_overlay, login).commitNow()

            typeAndSignIn(login, "hiker", "wrong-pass")
            // The refusal arrives as a dialog added to the host's child fragment manager.
            val refusal = waitFor { host.childFragmentManager.findFragmentByTag("login_refused") as AlertDialogFragment? }
            // The dialog's texts are read from its own window, because a dialog is not part of the
            // activity's view tree.
            assertTrue(Screens.visibleTexts(refusal.dialog!!.window!!.decorView)
                .contains(app.getString(R.string.oasdk_sync_error_login_failed)))
            // A refused sign-in leaves no user profile stored.
            assertNull(RepositoryManager.instance(app).userProfile.load().sync())

            typeAndSignIn(login, "hiker", "alpine-pass")
            // Polls until the correct password's sync has stored a profile.
            val user = waitFor { RepositoryManager.instance(app).userProfile.load().sync() }
            assertEquals("Heidi Hiker", user.title)

            // A new screen offers the name that signed in last.
            val again = EmailLoginFragment.newInstance(null, null)
            // replace removes the first screen, so the name below comes from the new screen
            // itself.
            host.childFragmentManager.beginTransaction().replace(R.id.main_fragment_container_overlay, again).commitNow()
            assertEquals("hiker", again.requireView().findViewById<EditText>(R.id.edit_text_email).text.toString())
        }
    }

    @Test
    fun passwordShowsOnRequestAndHiddenButtonsFollowTheSettings() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val login = EmailLoginFragment.newInstance(null, "merge-token")
            controller.get().supportFragmentManager.beginTransaction().add(R.id.main_fragment_container, login).commitNow()
            val view = login.requireView()
            val password = view.findViewById<EditText>(R.id.edit_text_password)

            assertTrue(password.transformationMethod is PasswordTransformationMethod)
            // Each tap toggles the transformation: masked, then shown, then masked again.
            view.findViewById<ImageView>(R.id.button_show_password).performClick()
            assertTrue(password.transformationMethod is ShowPasswordTransformation)
            view.findViewById<ImageView>(R.id.button_show_password).performClick()
            assertTrue(password.transformationMethod is PasswordTransformationMethod)

            // dms hides registration and password recovery; a merge token hides the ViewRanger button.
            assertEquals(View.GONE, view.findViewById<Button>(R.id.button_register).visibility)
            assertEquals(View.GONE, view.findViewById<Button>(R.id.button_forgot_password).visibility)
            // This button is hidden here because a merge token was passed at creation.
            assertEquals(View.GONE, view.findViewById<Button>(R.id.button_vr_activate).visibility)
        }
    }

    /**
     * Clicking login makes the screen report the typed values to its listener, the host in the
     * first test.
     */
    private fun typeAndSignIn(login: EmailLoginFragment, name: String, password: String) {
        val view = login.requireView()
        view.findViewById<EditText>(R.id.edit_text_email).setText(name)
        view.findViewById<EditText>(R.id.edit_text_password).setText(password)
        view.findViewById<Button>(R.id.button_login).performClick()
    }

    /**
     * Same polling as above; if nothing appears in time, the !! below throws and fails the test.
     */
    private fun <T> waitFor(value: () -> T?): T {
        val until = System.currentTimeMillis() + 10000
        var result = value()
        while (result == null && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            result = value()
        }
        return result!!
    }
}
