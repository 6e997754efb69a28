/*
 * Checks UserPrivateZoneViewModel against the local API server. After a sign-in and a sync, the
 * test waits for the user's account settings, then creates and commits a zone at a point. It polls
 * the server's copy of the profile until the zone appears with a coordinate title and the radius
 * from resources. It then removes the zone by index and polls until the server's list is empty.
 * Every server read goes through serverZones, which runs a user-profile sync before loading, so
 * each poll both syncs and reloads.
 */
package com.zendelix.showcase.viewmodel

import android.content.SyncResult
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.AppSyncAdapter
import com.zendelix.sdk.api.sync.BaseSyncAdapter
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.PrivateZone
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
 * The private zones of MainActivity's user: a zone created at a place and committed, and then
 * removed, reaches the server with the user's profile on the next sync.
 */
@RunWith(RobolectricTestRunner::class)
class UserPrivateZoneViewModelTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun committedAndRemovedZonesReachTheServerOnTheNextSync() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            signIn()
            // The model is scoped to the activity.
            val viewModel = ViewModelProvider(controller.get()).get(UserPrivateZoneViewModel::class.java)
            // The empty observer keeps the LiveData active while the test polls its value.
            viewModel.getUserData().observe(controller.get()) {}
            // No zone is created until the account settings are present.
            waitFor { viewModel.getUserData().value?.accountSettings }

            val place = ApiLocation.builder().latitude(47.42).longitude(11.06).build()
            viewModel.createDraftZone(Point.builder().coordinates(place).build())
            viewModel.commitDraftZone()
            // takeIf turns an empty list into null, so waitFor keeps polling until at least one
            // zone has arrived.
            waitFor { serverZones()?.takeIf { it.isNotEmpty() } }

            val zone = serverZones()!!.single()
            // The title is the coordinates with five decimals, so 47.42 becomes 47.42000.
            assertEquals("47.42000, 11.06000", zone.title)
            assertEquals(app.resources.getInteger(R.integer.private_zone_radius), zone.distance)
            assertEquals(47.42, zone.point.latitude, 1e-9)

            // Removal goes by index, so wait until the local settings hold the zone; index 0 is
            // the one zone the server held.
            waitFor { viewModel.getUserData().value?.accountSettings?.privateZones?.takeIf { it.isNotEmpty() } }
            viewModel.removePrivateZone(0)
            // isEmpty() gives false while zones remain and null when there is no list, and waitFor
            // keeps polling on both.
            waitFor { serverZones()?.isEmpty() }
        }
    }

    /** The zones the server holds for the user: the profile read afresh after the next sync. */
    private fun serverZones(): List<PrivateZone>? {
        // Runs work queued on the main thread before the sync starts.
        shadowOf(Looper.getMainLooper()).idle()
        sync()
        // A null anywhere along the chain of the freshly loaded profile gives null, which waitFor
        // treats as not yet.
        return RepositoryManager.instance(app).userProfile.load().sync()?.accountSettings?.privateZones
    }

    /**
     * Prepares the login with a name and password, then syncs once.
     */
    private fun signIn() {
        OAX(app).community().user().prepareLogin("hiker", "alpine-pass")
        sync()
    }

    private fun sync() {
        // Limits the sync to the user-profile repository, passed by its identifier.
        val extras = Bundle().apply { putString(BaseSyncAdapter.EXTRA_REPOSITORIES, Repository.Type.USER_PROFILE.mIdentifier) }
        // Runs the adapter directly on the test thread with a null account and provider client,
        // not through system sync scheduling.
        AppSyncAdapter(app, false).onPerformSync(null, extras, app.getString(R.string.sync_authority), null, SyncResult())
    }

    /**
     * Polls up to 10 s every 20 ms, treating null and false as not yet, and returns the value. On
     * timeout a null ends in a NullPointerException from !!, while a false is returned as it is.
     */
    private fun <T> waitFor(value: () -> T?): T {
        val until = System.currentTimeMillis() + 10000
        var result = value()
        while ((result == null || result == false) && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            result = value()
        }
        return result!!
    }
}
