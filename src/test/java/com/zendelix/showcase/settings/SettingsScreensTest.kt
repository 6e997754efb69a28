/*
 * Drives the settings screens of a running MainActivity under Robolectric against the test server
 * of ApiServerRule. Each test goes through fromSettings, which signs a user in, pushes the
 * settings list and taps one entry by its shown text. The test then works the opened screen
 * through ScreenSteps, whose waits lay the view tree out again and again until the texts appear or
 * 10 s pass. Each test ends by checking the app's own state, such as the synced profile,
 * BuddyBeaconSettings, AppConfig, the clipboard or the formatter's unit system.
 */
package com.zendelix.showcase.settings

import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.AppConfig
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.ScreenSteps
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.settings.privatezone.PrivateZonesFragment
import com.zendelix.units.UnitSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The screens that the settings list of MainActivity opens: privacy with the private zones, the
 * notification consents, the buddy beacon's preferences, the version info and the developer mode.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    /**
     * Sign-ins and syncs reach this server, so the users and the one private zone that the tests
     * expect come from its data.
     */
    @get:Rule
    val server = ApiServerRule()

    /**
     * JUnit makes a new instance for each test, so this is the application of that test's
     * Robolectric environment.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    @Config(qualifiers = "w1000dp-h600dp-land")
    fun privacyListsThePrivateZonesAndDeletesOneOnTheServer() {
        fromSettings("climber", "summit-pass", "Privacy") { activity, root ->
            ScreenSteps.waitFor(root) { it.contains("Private zones") && it.contains("Defined zones: 1") }
            ScreenSteps.tap(root, "Defined zones: 1")
            // The tap pushes the zones module; polling lets the fragment transaction run on the
            // main looper.
            val zones = ScreenSteps.waitFor { activity.topModule as? PrivateZonesFragment }
            ScreenSteps.waitFor(zones.requireView()) { it.contains("Lindau lighthouse") }
            // a wide screen in landscape shows the zones in two columns
            assertEquals(2, (zones.requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager as GridLayoutManager).spanCount)

            // findViewById returns the first delete button in the tree, which is the only zone's
            // row here.
            zones.requireView().findViewById<View>(R.id.private_zone_delete_btn).performClick()
            // The confirmation is a child fragment of the zones module, found by its tag once
            // committed.
            val dialog = ScreenSteps.waitFor { zones.childFragmentManager.findFragmentByTag("delete_private_zone_tag") as? AlertDialogFragment }
            (dialog.dialog as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
            // the removed row leaves in an animation of the app's time
            ScreenSteps.waitFor(zones.requireView()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); !it.contains("Lindau lighthouse") }
            // Each poll syncs the profile before reading it. waitFor goes on while the zones list
            // is null or not yet empty. A null after 10 s ends in an exception, and a list still
            // holding a zone fails the assertion.
            assertTrue(ScreenSteps.waitFor { ScreenSteps.sync(Repository.Type.USER_PROFILE); serverZones()?.isEmpty() })
        }
    }

    @Test
    fun notificationsShowTheUsersNotificationConsents() {
        fromSettings("hiker", "alpine-pass", "Notifications") { _, root ->
            val texts = ScreenSteps.waitFor(root) { it.contains("New followers") }
            // Checked by exact equality against each shown text, because List.contains compares
            // whole strings.
            assertTrue(texts.toString(), texts.contains("What the app tells you by notification."))
            // For this user the consent list must not hold this entry.
            assertFalse(texts.contains("Publish recorded tracks"))
        }
    }

    @Test
    fun buddyBeaconPreferencesTurnTheBeaconOff() {
        fromSettings("hiker", "alpine-pass", "Buddy Beacon") { _, root ->
            assertTrue(BuddyBeaconSettings(app).isEnabled)
            ScreenSteps.waitFor(root) { it.contains("Allow the buddy beacon") }
            ScreenSteps.tap(root, "Allow the buddy beacon")
            // There is no wait after the tap, because tap idles the main looper and lays the
            // screen out before it returns.
            assertFalse(BuddyBeaconSettings(app).isEnabled)
        }
    }

    @Test
    fun versionInfoCopiesTheBuildAndDeveloperModeSwitchesOn() {
        fromSettings("hiker", "alpine-pass", "Version info") { activity, root ->
            val dialog = ScreenSteps.waitFor { activity.topModule?.childFragmentManager?.findFragmentByTag("version_info_dialog_fragment") as? AlertDialogFragment }
            (dialog.dialog as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
            // The negative button does the copying, and the clip's first item must contain the
            // version that AppVersionInfo reports.
            val clipboard = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
            assertTrue(clipboard.toString(), clipboard.contains(AppVersionInfo.getVersion()))
            // the API server rule has switched it on; a tap switches it off, the next on again
            ScreenSteps.tap(root, "Developer mode")
            // Each tap toggles the flag, and a new AppConfig reads the stored value.
            assertFalse(AppConfig(app).isDebugEnabled)
            ScreenSteps.tap(root, "Developer mode")
            assertTrue(AppConfig(app).isDebugEnabled)
        }
    }

    @Test
    fun unitsSwitchToMetric() {
        fromSettings("hiker", "alpine-pass", "Units") { _, _ ->
            val dialog = ScreenSteps.waitFor { ShadowDialog.getLatestDialog() as? AlertDialog }
            // Clicking position 0 picks the first choice, which the next check expects to be
            // metric.
            dialog.listView.performItemClick(null, 0, 0)
            // A new formatter is made on every poll, so it reads the unit system as saved.
            assertTrue(ScreenSteps.waitFor { OoiFormatter.create(app).unitSystem == UnitSystem.METRIC })
        }
    }

    /** The zones the server holds: the profile as the last sync brought it. */
    private fun serverZones() =
        RepositoryManager.instance(app).userProfile.load().sync()?.accountSettings?.privateZones
}

/** Starts the app, signs the user in, opens the settings and taps the entry; hands on the screen. */
internal fun fromSettings(user: String, password: String, entry: String, steps: (MainActivity, View) -> Unit) {
    // Signs in inside the running activity, before the settings are pushed, so the screens show
    // the signed-in user's data.
    startApp { activity ->
        signIn(user, password)
        activity.push(SettingsFragment3.newInstance(null, RuntimeEnvironment.getApplication().getString(R.string.settings)), null)
        val root = activity.window.decorView
        // The entry must equal a shown text exactly, while the tap after it matches by prefix.
        ScreenSteps.waitFor(root) { it.contains(entry) }
        ScreenSteps.tap(root, entry)
        // The steps run inside startApp's block, while the activity is alive; it is closed once
        // they return.
        steps(activity, root)
    }
}
