/*
 * One long walk in two phases, sharing saved and title through variables outside the first
 * startApp block. The first phase zooms the map, opens the save screen, and starts the download.
 * Because the captured intent is only recorded, the service is then run by hand to get its
 * notification. The expected map name is computed from the intent's bounds, and the test checks
 * the offline-mode button back on the map. The second phase opens a new MainActivity from that
 * notification's intent, then renames and deletes the saved map through its details page. The
 * private layOut idles the main looper around a fixed 1080 x 1920 layout pass.
 */
package com.zendelix.showcase.offline

import com.zendelix.showcase.modules.ScreenSteps.find
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.geo.BoundingBoxConverter
import com.zendelix.showcase.geo.LocationFormatter
import com.zendelix.showcase.modules.OfflineDownloadsModule
import com.zendelix.showcase.modules.OfflineMapDetailsModule
import android.app.Notification
import android.app.NotificationManager
import org.robolectric.Robolectric
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.appcompat.widget.Toolbar
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A Pro member zooms the start map in, taps "download" and saves the framed area: the offline
 * download service starts for that area; its notification opens the saved maps, whose card opens
 * the map's details, where it is renamed and deleted; back on the map, zoomed in inside the saved
 * area, the offline-mode button shows.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineMapSavingFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savedAreaStartsTheDownloadService() {
        // Filled in the first phase and read in the second, after startApp has returned.
        var saved: Notification? = null
        var title = ""
        // The member signed in here is the one whose saved maps the second phase lists.
        signIn("climber", "summit-pass")
        startApp { activity ->
            layOut(activity.window.decorView)
            val mapView = activity.findViewById<View>(R.id.main_map_container).find(MapView::class.java).first()
            // Moves to 47.47 N, 10.98 E at zoom 13; the following layOut runs the move before the
            // toolbar is searched.
            mapView.getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(47.47, 10.98), 13.0)) }
            layOut(activity.window.decorView)

            // Waits for a toolbar whose download item is visible, then runs that item as if it had
            // been selected.
            val toolbar = waitFor { activity.window.decorView.find(Toolbar::class.java).firstOrNull { it.menu.findItem(R.id.item_download)?.isVisible == true } }
            toolbar.menu.performIdentifierAction(R.id.item_download, 0)
            val saving = waitFor { activity.topModule as? OfflineMapSavingFragment }
            layOut(activity.window.decorView)
            assertTrue(Screens.visibleTexts(saving.requireView()).contains(app.getString(R.string.map_save_offline_title)))
            // The full-download button's text carries a number, such as a size or a count.
            assertTrue(saving.requireView().findViewById<android.widget.TextView>(R.id.btn_download_full).text.contains(Regex("\\d")))

            // Clicking makes the app start the download service; Robolectric only records the
            // start.
            saving.requireView().findViewById<View>(R.id.btn_download_full).performClick()
            // nextStartedService takes the recorded start off the queue; waitFor polls until one
            // is there.
            val started = waitFor { shadowOf(app).nextStartedService }
            assertEquals(SaveOfflineService::class.java.name, started.component!!.className)
            // The area travels as LatLngBounds under "lat_lng_bounds"; the later steps read it
            // from this intent.
            assertNotNull(started.getParcelableExtra<LatLngBounds>("lat_lng_bounds"))

            // The recorded intent runs the service by hand: create, then onStartCommand with flags
            // 0 and start id 1.
            val service = Robolectric.buildService(SaveOfflineService::class.java, started).create().startCommand(0, 1)
            // Waits for the notification the service posts under id 10, then destroys the service.
            saved = waitFor { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10) }
            service.destroy()
            // The expected name is formatted from the same bounds, so the second phase can find
            // the map by it.
            title = LocationFormatter.format(app, BoundingBoxConverter.toBoundingBox(started.getParcelableExtra<LatLngBounds>("lat_lng_bounds")))
            // back on the map, zoomed in inside the saved area, the offline-mode button shows
            activity.onBackPressedDispatcher.onBackPressed()
            // Zooms to the saved area's centre at 16.5, inside the area, where the offline-mode
            // button should show.
            mapView.getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLngZoom(started.getParcelableExtra<LatLngBounds>("lat_lng_bounds")!!.center, 16.5)) }
            assertTrue(waitFor { activity.findViewById<View>(R.id.button_offline_mode).isShown })
        }
        // the notification opens the saved maps; the map's card opens its details
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(saved!!.contentIntent).savedIntent).setup().use { controller ->
            val list = waitFor { (controller.get().topModule as? OfflineDownloadsModule)?.view }
            // The activity above is built from the intent held in the notification's content
            // PendingIntent; setup brings it to resumed, and use closes the controller at the end.
            waitFor(list) { shows(it, title) }
            tap(list, title)
            val details = waitFor { (controller.get().topModule as? OfflineMapDetailsModule)?.view }
            waitFor(details) {
                // The details page shows the map's name and its actions.
                shows(it, title) && shows(it, app.getString(R.string.remove_from_device)) && shows(it, app.getString(R.string.delete)) &&
                    shows(it, app.getString(R.string.update_map_data))
            }
            // renamed, the map shows its new name on its page and, back, on its card; deleted from the account, it leaves the list
            details.find(Toolbar::class.java).first { it.menu.findItem(R.id.rename_offline_map_menu) != null }.menu.performIdentifierAction(R.id.rename_offline_map_menu, 0)
            // The rename dialog is a child of the top module, found by its tag; waitFor polls
            // until its window exists.
            val rename = waitFor { (controller.get().topModule?.childFragmentManager?.findFragmentByTag("TAG_RENAME_MAP") as? DialogFragment)?.dialog?.window?.decorView }
            // The dialog's first EditText takes the new name, confirmed with OK.
            rename.find(EditText::class.java).first().setText("Mieming plateau, June")
            tap(rename, app.getString(R.string.ok))
            waitFor(details) { shows(it, "Mieming plateau, June") }
            // Going back shows the list, which must carry the new name too.
            controller.get().onBackPressedDispatcher.onBackPressed()
            val renamed = waitFor { (controller.get().topModule as? OfflineDownloadsModule)?.view }
            waitFor(renamed) { shows(it, "Mieming plateau, June") }
            tap(renamed, "Mieming plateau, June")
            tap(waitFor { (controller.get().topModule as? OfflineMapDetailsModule)?.view }, app.getString(R.string.delete))
            // Deleting asks for confirmation in a dialog found by its tag; confirming empties the
            // list.
            tap(waitFor { (controller.get().topModule?.childFragmentManager?.findFragmentByTag("TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT") as? DialogFragment)?.dialog?.window?.decorView }, app.getString(R.string.ok))
            // With the only map gone, the list shows its empty message.
            waitFor(waitFor { (controller.get().topModule as? OfflineDownloadsModule)?.view }) { shows(it, app.getString(R.string.message_no_offline_maps_yet)) }
        }
    }

    private fun layOut(root: View) {
        // Runs pending main-thread work first, so views added by it take part in the layout.
        shadowOf(Looper.getMainLooper()).idle()
        // Exact 1080 x 1920 specs give every test run the same screen size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        // Runs work posted during layout, such as the map's reactions to its new size.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
