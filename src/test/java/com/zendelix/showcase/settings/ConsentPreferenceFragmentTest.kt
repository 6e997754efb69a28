/*
 * Works against the local API server. The consent screen is added to MainActivity signed out and
 * must fail into its reload state. The test then signs in by preparing a login and running a
 * profile sync, reloads the screen, and toggles the consent row through a real click. Afterwards
 * it syncs, logs out and signs in again, and checks the stored setting. storedConsent reads the
 * value straight from the loaded user profile, and waitFor pumps the main looper while polling.
 */
package com.zendelix.showcase.settings

import android.content.SyncResult
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.preference.SwitchPreference
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.AppSyncAdapter
import com.zendelix.sdk.api.sync.BaseSyncAdapter
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import com.zendelix.showcase.framework.views.LoadingStateView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The privacy consents in MainActivity: signed out the screen offers to reload; signed in it shows
 * the user's consent switches, and a switched consent reaches the server on the next sync.
 */
@RunWith(RobolectricTestRunner::class)
class ConsentPreferenceFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Used both as the preference key on screen and as the setting key inside the profile's
     * consent attributes.
     */
    private val key = "consent.privacy.autoPublishTracks"

    @Test
    fun switchedConsentReachesTheServerOnTheNextSync() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val screen = ConsentPreferenceFragment.newInstance("privacy", false)
            controller.get().supportFragmentManager.beginTransaction().add(R.id.main_fragment_container, screen).commitNow()

            // Signed out, the load cannot succeed. The test waits for ERRONEOUS before it expects
            // the reload text.
            waitFor { screen.getLoadingStateView()!!.state == LoadingStateView.State.ERRONEOUS }
            assertTrue(Screens.visibleTexts(screen.requireView()).contains(app.getString(R.string.reload)))

            signIn("hiker", "alpine-pass")
            screen.requireView().findViewById<Button>(R.id.button_reload).performClick()
            val consent = waitFor { screen.findPreference<SwitchPreference>(key) }
            assertEquals("Publish recorded tracks", consent.title)
            assertEquals(false, consent.isChecked)

            layOut(screen.requireView())
            // Picks the first list row whose visible texts contain the consent title. first throws
            // if no row matches.
            val row = (0 until screen.listView.childCount).map { screen.listView.getChildAt(it) }
                .first { Screens.visibleTexts(it).contains("Publish recorded tracks") }
            row.performClick()
            // The click flips the switch. The test waits until the profile loaded from the
            // repository reports true for the key.
            waitFor { storedConsent() == true }

            // After this sync the value has to survive a logout and a fresh sign-in sync before
            // the final check reads it.
            sync()
            RepositoryManager.instance(app).logoutUser().sync()
            signIn("hiker", "alpine-pass")
            assertEquals(true, storedConsent())
        }
    }

    /**
     * Walks the consent attributes through sections, options and settings, and returns the value
     * of the first setting with the key. The result is null when there is no profile or no such
     * setting.
     */
    private fun storedConsent(): Boolean? {
        return RepositoryManager.instance(app).userProfile.load().sync()?.consentAttributes
            ?.flatMap { it.sections }?.flatMap { it.options }?.flatMap { it.settings }
            ?.firstOrNull { it.key == key }?.value
    }

    private fun signIn(username: String, password: String) {
        OAX(app).community().user().prepareLogin(username, password)
        sync()
    }

    private fun sync() {
        // Limits the sync to the user profile repository.
        val extras = Bundle().apply { putString(BaseSyncAdapter.EXTRA_REPOSITORIES, Repository.Type.USER_PROFILE.mIdentifier) }
        // Calls the sync adapter's method directly in the calling thread, with no account and no
        // provider client, instead of going through the system sync framework.
        AppSyncAdapter(app, false).onPerformSync(null, extras, app.getString(R.string.sync_authority), null, SyncResult())
    }

    private fun layOut(root: View) {
        shadowOf(Looper.getMainLooper()).idle()
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the first value that is neither null nor false, checking every 20 ms for up to 10 s.
     * On timeout a null result throws from !!, while a false one is returned as it is.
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
