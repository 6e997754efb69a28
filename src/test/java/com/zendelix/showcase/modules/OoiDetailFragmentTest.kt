/*
 * Robolectric tests that start the app's main activity and drive it by search, taps and back
 * presses to the detail pages of tours, POIs, events, ski resorts and facilities. They check the
 * texts visible under the window's decor view, the map camera's target, the intents the activity
 * starts, notifications, and what a sync sends to the stub API server. The ScreenSteps helpers do
 * the stepping and waiting. Tests that need a user call signIn before startApp. drawnTexts reads
 * labels that a custom view paints itself by drawing it into a recording Canvas.
 */
package com.zendelix.showcase.modules

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.content.verbose.details.EventDatesFragment
import com.zendelix.showcase.community.login.LoginBottomSheetFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileSheet
import com.zendelix.showcase.modules.ScreenSteps.findMapView
import com.zendelix.showcase.modules.ScreenSteps.bindService
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.searchAndOpen
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.standAt
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.syncToServer
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.tapMore
import com.zendelix.showcase.modules.ScreenSteps.type
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import com.zendelix.showcase.modules.ScreenSteps.waitForScreen
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.shadows.ShadowToast

/**
 * From the app's start: a listed card opens its detail page with title, facts, description (off the
 * screen's edge) and action buttons; the page of a tour opens its gallery of two images, getting there
 * and the elevation profile (its cursor naming altitude and distance), the page of a POI its
 * contact and its gallery, each showing the object's data, with back between them; "Show on map"
 * lowers the page over the object on the map; an exported GPX file is shared through the app's files.
 */
@RunWith(RobolectricTestRunner::class)
class OoiDetailFragmentTest {

    /**
     * JUnit 4 reads rules only from public members, so the rule is put on the property's getter;
     * syncToServer reads from this server what the app sent.
     */
    @get:Rule
    val server = ApiServerRule()

    @Test
    fun aListedCardOpensItsPageAndThePageItsSubPages() {
        startApp { activity ->
            val root = activity.window.decorView
            layOut(root)
            type(root, "gorge")
            waitFor(root) { shows(it, "Partnach Gorge entrance") }
            tap(root, "Search for “gorge”")
            // The absence of "Search for" shows that the suggestion rows have given way to the
            // result list holding the tour.
            waitFor(root) { shows(it, "Zugspitze via Reintal") && !shows(it, "Search for") }

            tap(root, "Zugspitze via Reintal")
            val tour = waitFor { activity.topModule as? OoiDetailFragment }
            waitFor(root) { "Two days through the Reintal to the Zugspitze." in it &&
                listOf("Getting there", "Directions", "Gallery", "Elevation profile").all { action -> action in it } &&
                listOf("12:00 h", "13.3 mi", "7,382 ft").all { fact -> fact in it } }
            // getLocationInWindow writes x and y into the two-element array; only x is checked.
            val readMore = IntArray(2).also { tour.requireView().findViewById<View>(R.id.description_button_expand).getLocationInWindow(it) }
            // A positive x means the button is laid out to the right of the window's left edge,
            // not at x 0.
            assertTrue("Read more lies at the screen's edge", readMore[0] > 0)

            tap(root, "Gallery")
            waitFor(root) { "Reintal valley" in it && "Summit cross" in it }
            activity.onBackPressed()
            waitFor(root) { "Getting there" in it }
            tap(root, "Getting there")
            waitFor(root) { "Bus 1 from the station to the Olympic ski stadium." in it }
            activity.onBackPressed()
            // The "Getting there" text must be gone before "Elevation profile" counts, so the back
            // press has really closed the sub-page.
            waitFor(root) { "Bus 1 from the station to the Olympic ski stadium." !in it && "Elevation profile" in it }

            tap(root, "Elevation profile")
            // The sheet is a child of the detail fragment, so it is looked up in that fragment's
            // childFragmentManager, not the activity's.
            val sheet = waitFor { tour.childFragmentManager.fragments.filterIsInstance<ElevationProfileSheet>().firstOrNull() }
            // the altitude axis reaches above the summit (2962 m)
            waitFor {
                // The sheet lives in its own dialog window, which layOut(root) does not reach, so
                // that window is laid out on every poll until the axis label is drawn.
                layOut(sheet.dialog!!.window!!.decorView)
                "11,200 ft" in drawnTexts(sheet.requireView().findViewById(R.id.elevation_profile))
            }
            // the cursor at the start of the tour (708 m) names its altitude and distance once converted
            assertTrue(waitFor {
                layOut(sheet.dialog!!.window!!.decorView)
                // 708 m is about 2,323 ft, which matches "2,3\d\d ft"; the distance at the start
                // only has to be below one mile, as in "0.4 mi".
                drawnTexts(sheet.requireView().findViewById(R.id.elevation_profile)).any { it.matches(Regex("2,3\\d\\d ft / 0\\.\\d mi")) }
            })
            sheet.requireView().findViewById<View>(R.id.button_close).performClick()
            // Waiting until the sheet is detached means the next back press acts on the tour page
            // and not on the sheet.
            waitFor { !sheet.isAdded }

            activity.onBackPressed()
            waitFor(root) { shows(it, "Zugspitze via Reintal") && "Elevation profile" !in it }
            searchAndOpen(root, "entrance", "Partnach Gorge entrance")
            // The POI page must show its contact and must not show a "Weather" text.
            waitFor(root) { "Ticket office at the lower end of the gorge." in it && "Contact" in it && "Weather" !in it }

            tap(root, "Contact")
            // The number is matched inside any text, since it may be part of a longer label.
            waitFor(root) { it.any { text -> text.contains("+49 0000 000000") } }
            activity.onBackPressed()
            waitFor(root) { it.none { text -> text.contains("+49 0000 000000") } && "Gallery" in it }

            tap(root, "Gallery")
            // The gallery caption is matched by its ending, whatever comes before the colon.
            waitFor(root) { it.any { text -> text.endsWith(": Ticket office") } }
        }
    }

    @Test
    fun showOnMapLowersThePageOverTheObjectAndBackRaisesIt() {
        startApp { activity ->
            val root = activity.window.decorView
            searchAndOpen(root, "gorge", "Zugspitze via Reintal")
            // The map arrives through a callback, so it is captured in a nullable var that stays
            // null until getMapAsync delivers it.
            var map: MapboxMap? = null
            findMapView(root)!!.getMapAsync { map = it }
            // The tap is limited to the page's row of action buttons.
            tap(actions(activity), "Show on map")
            // The title still shows but the description does not, which means the page has been
            // lowered to its header.
            waitFor(root) { shows(it, "Zugspitze via Reintal") && "Two days through the Reintal to the Zugspitze." !in it }
            // the camera frames the tour in an animation of the map's time
            val target = waitFor {
                // Each poll moves the main looper's clock on by 200 ms so the camera animation
                // advances; a target counts only once its latitude is within 0.01 of 47.45, so
                // 47.452 passes and 47.47 does not.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                map?.cameraPosition?.target?.takeIf { Math.abs(it.latitude - 47.45) < 0.01 }
            }
            // The longitude is checked only after the latitude has settled, with the same 0.01
            // tolerance.
            assertEquals(11.05, target.longitude, 0.01)
            activity.onBackPressed()
            waitFor(root) { "Two days through the Reintal to the Zugspitze." in it }
            // the toolbar's own item, shown in the bar with its My Map state, adds the tour to My Map, not shows it
            val toolbar = activity.topModule!!.requireView().findViewById<Toolbar>(R.id.toolbar)
            assertEquals("Add to My Map", toolbar.menu.findItem(R.id.ooi_menu_add_to_my_map).title)
            // isShown on the item's own view in the toolbar means the item sits in the bar, not in
            // the overflow menu.
            assertTrue(toolbar.findViewById<View>(R.id.ooi_menu_add_to_my_map).isShown)
        }
    }

    @Test
    fun anExportedGpxFileIsShared() {
        signIn("climber", "summit-pass")
        startApp { activity ->
            val root = activity.window.decorView
            searchAndOpen(root, "Eibsee", "Eibsee mountain bike loop")
            // FileProvider keeps the roots of the first test's app folder for the whole JVM: forget them
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            // the toolbar's overflow menu
            activity.topModule!!.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ooi_menu_export_gpx, 0)
            // The chooser carries the actual send intent in EXTRA_INTENT, and the shared file is
            // read from that inner intent.
            val send = waitFor { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER } }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            // The expected content URI names the tour's id as the file name under the gpx folder
            // of the cache root.
            assertEquals("content://com.zendelix.showcase.files/cache/gpx/tour-4.gpx", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        }
    }

    /** The page's row of action buttons. */
    private fun actions(activity: MainActivity): View = activity.topModule!!.requireView().findViewById(R.id.ooi_detail_actions)

    @Test
    fun theDatesOfAnEventTheStatusOfASkiResortTheDocumentOfAFacilityAndATourLiteratureOpen() {
        startApp { activity ->
            val root = activity.window.decorView
            searchAndOpen(root, "zither", "Hut evening with zither music")
            tap(root, "All dates")
            waitFor(root) { "Sat, 13 July 2024, 18:00 to 22:00" in it && "Sat, 27 July 2024, 18:00 to 22:00" in it }
            // single() fails when there is no EventDatesFragment child or more than one.
            val dates = activity.topModule!!.childFragmentManager.fragments.filterIsInstance<EventDatesFragment>().single()
            assertEquals("All dates", dates.requireView().findViewById<Toolbar>(R.id.toolbar).title)
            // Two back presses close the dates screen and then the event page before the next
            // search.
            activity.onBackPressed()
            activity.onBackPressed()
            searchAndOpen(root, "Pfänder", "Pfänder summit trail")
            tap(root, "Literature")
            waitFor(root) { "Walking guide Lake Constance and Bregenz Forest" in it && "Hiking map Bregenz Forest 1:35,000" in it }
            activity.onBackPressed()
            activity.onBackPressed()
            searchAndOpen(root, "Garmisch-Classic", "Garmisch-Classic ski resort")
            tap(root, "Current information")
            waitFor(root) { "Chair lifts" in it && "8 of 9 open" in it }
            // Only one back press is made here, so Skipasses is tapped on the resort page itself.
            activity.onBackPressed()
            tap(root, "Skipasses")
            waitFor(root) { "Day pass" in it && "€ 55.00" in it }
            activity.onBackPressed()
            activity.onBackPressed()
            searchAndOpen(root, "Partnachalm", "Signpost at the Partnachalm")
            tap(root, "Documents")
            // downloaded, then handed to a viewing app (this device has none)
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.document_no_app) })
        }
    }

    @Test
    fun aNewTaskOnAFacilityPageReachesTheServerWithItsFacility() {
        signIn("climber", "summit-pass")
        startApp { activity ->
            val root = activity.window.decorView
            searchAndOpen(root, "Partnachalm", "Signpost at the Partnachalm")
            // performIdentifierAction runs the menu item directly, without opening the overflow
            // menu.
            activity.topModule!!.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ooi_menu_new_task, 0)
            val editor = waitFor { (activity.topModule as? TaskEditFragment)?.view }
            layOut(root)
            editor.findViewById<EditText>(R.id.edit_text_task).apply { assertTrue(isShown) }.setText("Replace the faded arrow")
            tap(root, "Save")
            waitFor { activity.topModule !is TaskEditFragment }
            val tasks = syncToServer(server, Repository.Type.TASKS)
            // "[^]]*" keeps the match inside the first object of forContentList, so facility-1 has
            // to be in that list, as in forContentList":[{"id":"facility-1"}].
            assertTrue(tasks, tasks.contains("Replace the faded arrow") && Regex("forContentList\":\\[\\{[^]]*facility-1").containsMatchIn(tasks))
        }
    }

    @Test
    fun navigationFromThePageNeedsAPaidMembership() {
        // The recorder service is bound and a first location is set once, before both users run.
        bindService(TrackRecorderService::class.java)
        standAt(47.4917, 11.118)
        // Each round signs in as the given user and then starts the app anew, so both users go
        // through the same steps.
        for ((user, password) in listOf("hiker" to "alpine-pass", "climber" to "summit-pass")) {
            signIn(user, password)
            startApp { activity ->
                searchAndOpen(activity.window.decorView, "circuit", "Partnach Gorge circuit")
                tapMore(activity, waitFor { activity.topModule as? OoiDetailFragment }, activity.getString(R.string.ooi_menu_start_navigation))
                // a basic member gets the community page, a Pro member the recorder
                if (user == "hiker") waitForScreen(activity, LoginBottomSheetFragment::class.java)
                else waitForScreen(activity, TrackRecorderModuleFragment::class.java)
                // The top module is checked on its own as well: it is the recorder for the Pro
                // member only.
                assertEquals(user == "climber", activity.topModule is TrackRecorderModuleFragment)
                // the recorder navigates at once: a fix 1.5 km off the tour is told as off the route
                if (user == "climber") waitFor<Boolean> { standAt(47.48, 11.1); shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
                    .any { it.extras.getString(Notification.EXTRA_TEXT) == activity.getString(R.string.nav_dashboard_notonroute) } }
            }
        }
    }

    /** The texts that the view draws (the profile draws its axis labels itself). */
    private fun drawnTexts(view: View): List<String> {
        // Collects the strings in the order the view draws them, so duplicates are kept.
        val texts = ArrayList<String>()
        // The 1080 by 800 bitmap only gives the canvas a surface to draw on; its pixels are never
        // read.
        view.draw(object : Canvas(Bitmap.createBitmap(1080, 800, Bitmap.Config.ARGB_8888)) {
            // Only the String overload of drawText is overridden, so text drawn through the
            // CharSequence or char-array overloads is not recorded.
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts.add(text)
            }
        })
        return texts
    }
}
