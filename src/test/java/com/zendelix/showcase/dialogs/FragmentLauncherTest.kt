/*
 * Uses one MainActivity for the whole test. answers() asks every FragmentLauncher gate at once and
 * waits for its callbacks. signIn prepares the credentials and runs only the user-profile sync on
 * the test thread. The order matters: the first answers come before any sign-in, and the second
 * user signs in only after the first is logged out and that logout is synced.
 */
package com.zendelix.showcase.dialogs

import android.content.SyncResult
import android.os.Bundle
import android.os.Looper
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.AppSyncAdapter
import com.zendelix.sdk.api.sync.BaseSyncAdapter
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The login and membership gates answer from the signed-in user's profile: logged out, a basic
 * member and a Pro member.
 */
@RunWith(RobolectricTestRunner::class)
class FragmentLauncherTest {

    /**
     * The server's users "hiker" and "climber" give the basic and Pro profiles checked below.
     */
    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    /** What the gates answer: signed in, paid membership, Pro, running subscription. */
    private data class Answers(val login: Boolean, val membership: Boolean, val pro: Boolean, val subscription: Boolean)

    @Test
    fun gatesFollowTheSignedInUsersMembership() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val screen = controller.get()

            assertEquals(Answers(login = false, membership = false, pro = false, subscription = false), answers(screen))

            signIn("hiker", "alpine-pass")
            assertEquals(Answers(login = true, membership = false, pro = false, subscription = false), answers(screen))

            // Logging out and syncing first makes the second sign-in start from a signed-out
            // state.
            RepositoryManager.instance(app).logoutUser().sync()
            signIn("climber", "summit-pass")
            assertEquals(Answers(login = true, membership = true, pro = true, subscription = true), answers(screen))
        }
    }

    private fun signIn(username: String, password: String) {
        OAX(app).community().user().prepareLogin(username, password)
        // Limits the sync to the user-profile repository, named by its identifier.
        val extras = Bundle().apply { putString(BaseSyncAdapter.EXTRA_REPOSITORIES, Repository.Type.USER_PROFILE.mIdentifier) }
        // No account and no provider client are passed; the sync runs on this thread, so the
        // profile is there when the call returns.
        AppSyncAdapter(app, false).onPerformSync(null, extras, app.getString(R.string.sync_authority), null, SyncResult())
    }

    /**
     * The gate callbacks may run later on the main looper. So the results start as null and are
     * polled until all three have come in or 5 s have passed.
     */
    private fun answers(screen: MainActivity): Answers {
        var login: Boolean? = null
        var membership: Boolean? = null
        var user: User? = null
        var userLoaded = false
        FragmentLauncher.requireLogin(screen) { login = it }
        FragmentLauncher.requireMembership(screen) { membership = it }
        // userLoaded is kept apart from user because the callback may deliver a null user.
        FragmentLauncher.loadUser(screen) { user = it; userLoaded = true }

        val until = System.currentTimeMillis() + 5000
        while ((login == null || membership == null || !userLoaded) && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // If a gate never answers, the !! throws a NullPointerException. isPro and hasSubscription
        // are asked about the loaded user, which may be null.
        return Answers(login!!, membership!!, FragmentLauncher.isPro(user), FragmentLauncher.hasSubscription(user))
    }
}
