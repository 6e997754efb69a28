/*
 * Starts MainActivity under Robolectric with a link or intent, or sends one to a running activity
 * with newIntent, and then waits for the screen it must open. The ApiServerRule supplies the
 * server's content and accounts. ScreenSteps.waitFor polls until a lambda gives a non-null value,
 * usually the top module cast to the expected fragment, and then checks the texts shown. Intents
 * from other apps and from the app's site go through delivered, so the manifest's intent filters
 * must resolve them to MainActivity. Tests that need a user sign in through ScreenSteps before the
 * activity starts.
 */
package com.zendelix.showcase

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.buddybeacon.BuddyBeaconService
import com.zendelix.showcase.buddybeacon.share.BuddyBeaconShareFragment
import com.zendelix.showcase.community.ProLandingBottomSheet
import com.zendelix.showcase.community.login.LoginFragment
import com.zendelix.showcase.content.edit.EditDescriptionFragment
import com.zendelix.showcase.modules.ChangePasswordModule
import com.zendelix.showcase.modules.EditTourFragment
import com.zendelix.showcase.modules.ListMapModuleFragment
import com.zendelix.showcase.modules.MyPageModule
import com.zendelix.showcase.modules.OoiDetailFragment
import com.zendelix.showcase.modules.ScreenSteps
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import com.zendelix.showcase.modules.SearchResultsFragment
import com.zendelix.showcase.modules.TourPlannerFragment
import com.zendelix.showcase.settings.SettingsFragment3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Links and intents that start the app or reach it while it runs: a link of the app's scheme to a
 * content object opens its detail page, to several objects a list of them, to a password reset the
 * server's reset page; links of the app's site open the Pro sheet, the route planner and a friend's
 * beacon; a GPX file opened from another app opens the import and then
 * the tour editor, which shows the file's length, and the saved tour opens from My Page; the search and snippet intents reach the search
 * screen; the login link opens the login screen, and signing in there ends on My Page, signed in.
 */
@RunWith(RobolectricTestRunner::class)
class IntentRouterTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun anOoiLinkOpensItsDetailPage() {
        val app = RuntimeEnvironment.getApplication()
        // The scheme comes from a string resource, so links follow the scheme the build declares.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.app__url_scheme) + "://ooi/tour-2"))
        Robolectric.buildActivity(MainActivity::class.java, link).setup().use { controller ->
            val page = waitFor { controller.get().topModule as? OoiDetailFragment }
            waitFor(page.requireView()) { shows(it, "Partnach Gorge circuit") }
        }
    }

    /**
     * Though declared after the first test, this is set when the test instance is built, before
     * any test runs; link and delivered use it.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * For example, link("login") gives "<scheme>://login".
     */
    private fun link(path: String) = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.app__url_scheme) + "://" + path))

    @Test
    fun aListLinkOpensAListOfItsObjects() {
        // The path lists ids separated by commas; the list must show the first and third tours and
        // not the second.
        Robolectric.buildActivity(MainActivity::class.java, link("oois/tour-1,tour-3")).setup().use { controller ->
            val list = waitFor { controller.get().topModule as? ListMapModuleFragment }
            val texts = waitFor(list.requireView()) { shows(it, "Zugspitze via Reintal") && shows(it, "Lake Constance cycle path") }
            // The collected texts serve as the failure message, showing what was on screen.
            assertTrue(texts.toString(), !shows(texts, "Partnach Gorge circuit"))
        }
    }

    @Test
    fun aPasswordResetLinkOpensTheServersResetPage() {
        Robolectric.buildActivity(MainActivity::class.java, link("reset_password?token=t-42")).setup().use { controller ->
            val page = waitFor { controller.get().topModule as? ChangePasswordModule }
            // Waits on the whole window's decor view, so the title is found wherever in the window
            // it is drawn.
            waitFor(controller.get().window.decorView) { it.contains(app.getString(R.string.community_changePassword)) }
            val url = shadowOf(page.requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl
            // The page must be on the test server, be its reset page and end with the token from
            // the link unchanged.
            assertTrue(url, url.startsWith(server.baseUrl()) && url.contains("resetpassword") && url.endsWith("token=t-42"))
        }
    }

    @Test
    fun aGpxFileOpensTheImportAndThenTheTourEditor() {
        ScreenSteps.signIn("hiker", "alpine-pass")
        val file = Uri.parse("content://com.example.files/walk.gpx")
        // Robolectric's content resolver answers this URI with the given GPX; its track has two
        // points, so it has a length the editor can show.
        shadowOf(app.contentResolver).registerInputStream(file, """<?xml version="1.0"?><gpx><trk><name>Evening walk</name><trkseg>
            <trkpt lat="47.50" lon="11.10"/><trkpt lat="47.51" lon="11.11"/></trkseg></trk></gpx>""".byteInputStream())
        // The intent carries a GPX MIME type; delivered fails unless a manifest filter accepts it.
        Robolectric.buildActivity(MainActivity::class.java, delivered(Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/gpx+xml"))).setup().use { controller ->
            val editor = waitFor { controller.get().topModule as? EditTourFragment }
            waitFor(editor.requireView()) { it.contains("Evening walk") }
            // A distance starting with "0 " would mean the editor shows no length for the track's
            // two points.
            assertTrue(!editor.requireView().findViewById<TextView>(R.id.elevation_distance_text).text.startsWith("0 "))
            // The elevation header and the left button must not overlap in the laid-out editor.
            assertTrue(!ScreenSteps.overlap(editor.requireView().findViewById(R.id.elevation_profile_header_layout), editor.requireView().findViewById(R.id.button_left)))
            // the Description screen covers the whole editor
            val root = controller.get().window.decorView
            ScreenSteps.tap(root, app.getString(R.string.description))
            // Layout is forced so both heights compared below are measured values.
            ScreenSteps.layOut(root)
            assertEquals(editor.requireView().height, ScreenSteps.waitForScreen(controller.get(), EditDescriptionFragment::class.java).requireView().height)
            // Back leaves the Description screen for the editor before saving.
            controller.get().onBackPressed()
            // saved, the tour is My Page's latest route, and its card opens its page before any sync
            ScreenSteps.tap(root, app.getString(R.string.save))
            // Waiting until the editor has left keeps the My Page tap from happening while it is
            // still on top.
            waitFor { controller.get().topModule !is EditTourFragment }
            ScreenSteps.tap(controller.get().findViewById(R.id.main_bottom_bar), app.getString(R.string.myPage))
            ScreenSteps.waitFor(root) { "Evening walk" in it }
            ScreenSteps.tap(root, "Evening walk")
            waitFor(waitFor { controller.get().topModule as? OoiDetailFragment }.requireView()) { "Elevation profile" in it }
        }
    }

    @Test
    fun linksOfTheAppsSiteOpenTheProSheetTheRoutePlannerAndTheBeaconOfAFriend() {
        val site = "https://" + app.getString(R.string.app__associated_site)
        // The beacon service is bound before any activity starts, for the third link's screen.
        ScreenSteps.bindService(BuddyBeaconService::class.java)
        // Each path on the site is paired with the screen it must open, and each link gets a fresh
        // activity.
        for ((path, screen) in listOf("/en/pro.html" to ProLandingBottomSheet::class.java,
                "/routeplanner/" to TourPlannerFragment::class.java, "/bb/u-hiker" to BuddyBeaconShareFragment::class.java)) {
            Robolectric.buildActivity(MainActivity::class.java, delivered(Intent(Intent.ACTION_VIEW, Uri.parse(site + path)))).setup().use { controller ->
                ScreenSteps.waitForScreen(controller.get(), screen)
            }
        }
    }

    /** The intent as Android delivers it: the manifest's filters resolve it to the app's activity. */
    private fun delivered(intent: Intent): Intent {
        // single() fails the test when no activity, or more than one, matches the intent.
        val activity = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        assertEquals(MainActivity::class.java.name, activity.name)
        // The explicit component makes Robolectric start MainActivity with this very intent.
        return intent.setClassName(activity.packageName, activity.name)
    }

    @Test
    fun theOpenSearchIntentGoesBackToTheSearch() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            // Settings is pushed first, so the search intent has to move the app away from another
            // screen.
            activity.push(SettingsFragment3.newInstance(null, app.getString(R.string.settings)), null)
            waitFor { activity.topModule as? SettingsFragment3 }
            // newIntent delivers the intent to the running activity, as when the app is already
            // open.
            controller.newIntent(Intent("com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION"))
            waitFor { activity.topModule as? SearchResultsFragment }
        }
    }

    @Test
    fun theShowSnippetIntentShowsTheObjectOnTheSearchMap() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val tour = OAX(app).contents().loadOoi("tour-2").sync() as Tour
            controller.newIntent(IntentFactory.createSnippetIntent(app, tour))
            // Set by the map callback once the map is ready; null until then.
            var map: MapboxMap? = null
            waitFor { controller.get().topModule as? SearchResultsFragment }
            // Lays out the window so the MapView has a size before its map is requested.
            ScreenSteps.layOut(controller.get().window.decorView)
            mapView(controller.get().window.decorView)!!.getMapAsync { map = it }
            val target = waitFor {
                // Each try advances the main looper by 200 ms so camera moves can run; the result
                // is null until the camera's latitude is within 0.001 of the expected value.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                map?.cameraPosition?.target?.takeIf { Math.abs(it.latitude - 47.4917) < 1e-3 }
            }
            assertEquals(11.1180, target.longitude, 1e-3)
            // The tour's marker must be the only selected one.
            assertEquals(listOf("Partnach Gorge circuit"), map!!.selectedMarkers.map { it.title })
        }
    }

    @Test
    fun theLoginLinkOpensTheLoginScreenAndSigningInEndsOnMyPage() {
        Robolectric.buildActivity(MainActivity::class.java, link("login")).setup().use { controller ->
            val screens = controller.get().supportFragmentManager
            // The login screen is found by its class-name tag rather than as the top module.
            val login = waitFor { screens.findFragmentByTag(LoginFragment::class.java.name) as? LoginFragment }
            // The credentials go into the fragment inside the login screen's own container.
            ScreenSteps.logIn(waitFor { login.childFragmentManager.findFragmentById(R.id.fragment_container) }, "hiker", "alpine-pass")
            val myPage = waitFor { controller.get().topModule as? MyPageModule }
            // A shown logout button marks My Page in its signed-in state.
            waitFor { myPage.view?.findViewById<View>(R.id.my_page_logout)?.takeIf { it.isShown } }
            // Signing in must also remove the login screen.
            assertEquals(null, screens.findFragmentByTag(LoginFragment::class.java.name))
            assertEquals("hiker", OAX(app).community().user().getUserName())
        }
    }

    /**
     * Depth-first over the view tree; returns the first MapView met, or null if there is none.
     */
    private fun mapView(view: android.view.View): MapView? = view as? MapView
        ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { mapView(group.getChildAt(it)) } }
}
