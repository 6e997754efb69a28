/*
 * Drives AppSyncAdapter.onPerformSync directly, with extras naming the repositories to sync. Each
 * test then reads the community sync status from RepositoryManager to see the outcome. Signing in
 * takes two steps: prepareLogin stores the credentials, and the next USER_PROFILE sync performs
 * the login. ApiServerRule serves the API locally, and one test stops it partway through to cause
 * a network failure.
 */
package com.zendelix.sdk.api.sync

import android.content.SyncResult
import android.os.Bundle
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.showcase.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Sign-in and the user's content going to the server and back, through the app's sync adapter as
 * the sync framework runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppSyncAdapterTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use asks RepositoryManager.instance for the manager of the application.
     */
    private val repositories get() = RepositoryManager.instance(app)
    private val user get() = OAX(app).community().user()

    /**
     * Joins the identifiers of the given types with commas into the repositories extra, and passes
     * no account or provider and a fresh SyncResult. The COMMUNITY status is returned whichever
     * types were synced.
     */
    private fun sync(vararg types: Repository.Type): SyncStatus {
        val extras = Bundle().apply {
            putString(BaseSyncAdapter.EXTRA_REPOSITORIES, types.joinToString(",") { it.mIdentifier })
        }
        AppSyncAdapter(app, false).onPerformSync(null, extras, app.getString(R.string.sync_authority), null, SyncResult())
        return repositories.getSyncStatus(SyncAuthority.COMMUNITY)
    }

    private fun signIn(password: String): SyncStatus {
        user.prepareLogin("hiker", password)
        return sync(Repository.Type.USER_PROFILE)
    }

    @Test
    fun signsInWithTheRightPasswordOnly() {
        // A failed login leaves no active session behind.
        assertEquals(SyncError.LOGIN_FAILED, signIn("wrong-pass").syncError)
        assertNull(user.activeSession)

        assertNull(signIn("alpine-pass").syncError)
        assertNotNull(user.activeSession?.token)
        assertEquals("hiker", user.userName)
    }

    @Test
    fun aListChangedOnTheDeviceComesBackFromTheServer() {
        signIn("alpine-pass")
        val list = BasketsRepository.BasketId.DEFAULT.localId
        // The item is added only on the device, and the BASKETS sync that follows sends it to the
        // server.
        repositories.baskets.updateItems(list, BasketsRepository.Utils.BasketOp.ADD, "tour-2").sync()
        assertNull(sync(Repository.Type.BASKETS).syncError)

        // Signing out clears the device; the list comes back with the next sign-in.
        repositories.logoutUser().sync()
        assertFalse(repositories.baskets.isContainedIn(list, "tour-2"))

        signIn("alpine-pass")
        assertNull(sync(Repository.Type.BASKETS).syncError)
        assertTrue(repositories.baskets.isContainedIn(list, "tour-2"))
    }

    @Test
    fun reportsWhyASyncFailed() {
        // Naming no repository at all makes the sync abort at its start.
        assertEquals(SyncError.START_ABORTED, sync().syncError)
        // signed out, only the device's unsent changes ask for a sign-in
        assertNull(sync(Repository.Type.TOURS).syncError)
        repositories.baskets.updateItems(BasketsRepository.BasketId.DEFAULT.localId, BasketsRepository.Utils.BasketOp.ADD, "tour-2").sync()
        // Once the basket has an unsent change, syncing BASKETS while signed out reports that no
        // user is logged in.
        assertEquals(SyncError.NOT_LOGGED_IN, sync(Repository.Type.BASKETS).syncError)

        signIn("alpine-pass")
        // With the server stopped, the next request cannot connect.
        server.stop()
        val status = sync(Repository.Type.TOURS, Repository.Type.BASKETS)
        assertEquals(SyncError.NETWORK_ERROR, status.syncError)
        // Even though the sync failed, doneRepositories lists both types, in the order they were
        // named.
        assertEquals(listOf(Repository.Type.TOURS, Repository.Type.BASKETS), status.doneRepositories)
    }
}
