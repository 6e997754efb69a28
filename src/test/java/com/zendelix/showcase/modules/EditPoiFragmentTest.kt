package com.zendelix.showcase.modules

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.showcase.R
import com.zendelix.showcase.modules.ScreenSteps.find
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.findMapView
import com.zendelix.showcase.modules.ScreenSteps.longPress
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.syncToServer
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.touch
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * A new POI from My places: the editor opens the location picker, a long press on the map places
 * it, the name is typed and saved; My places lists it, and the next sync sends it to the server.
 */
@RunWith(RobolectricTestRunner::class)
class EditPoiFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun createdPoiReachesTheServerOnSync() {
        signIn("hiker", "alpine-pass")
        startApp { activity ->
            // My places' "create POI" menu item
            activity.push(MyPageModule.newInstance(), null)
            waitFor(activity.window.decorView) { "My places" in it }
            tap(activity.window.decorView, "My places")
            waitFor { activity.window.decorView.find(Toolbar::class.java).firstOrNull { it.menu.findItem(R.id.item_create_poi) != null } }.menu.performIdentifierAction(R.id.item_create_poi, 0)

            // the point that a long press sets is held with another one and put down by a tap further east
            val picker = waitFor { (activity.topModule as? GeometryPickerFragment)?.takeIf { it.view != null } }
            layOut(activity.window.decorView)
            val map = findMapView(activity.findViewById(R.id.main_map_container))!!
            longPress(map)
            var mapboxMap: MapboxMap? = null
            map.getMapAsync { mapboxMap = it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            val placed = waitFor { mapboxMap }.cameraPosition.target!!
            val marker = mapboxMap!!.projection.toScreenLocation(placed)
            longPress(map, marker.x, marker.y)
            touch(map, map.width * 0.75f, marker.y)
            // the map takes a single tap once no second tap can follow
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            picker.requireView().findViewById<View>(R.id.button_save).performClick()

            val editor = waitFor { (activity.topModule as? EditPoiFragment)?.takeIf { it.view != null } }
            layOut(activity.window.decorView)
            // the editor's own app bar shows its title on a coloured bar
            assertEquals("New point of interest", editor.requireView().findViewById<Toolbar>(R.id.toolbar).title)
            assertTrue(editor.requireView().findViewById<Toolbar>(R.id.toolbar).background != null)
            editor.requireView().findViewById<EditText>(R.id.edit_title).setText("Spring at the hut")
            editor.requireView().findViewById<View>(R.id.button_left).performClick()
            waitFor { activity.topModule !is EditPoiFragment }
            assertEquals(app.getString(R.string.alert_save_text), ShadowToast.getTextOfLatestToast())
            waitFor(waitFor { (activity.topModule as? SearchResultsFragment)?.view }) { "Spring at the hut" in it }

            val pois = syncToServer(server, Repository.Type.POIS)
            assertTrue(pois, pois.contains("\"title\":\"Spring at the hut\"") && pois.contains("\"point\""))
            assertTrue(pois, Regex("\"longitude\":([0-9.]+)").find(pois)!!.groupValues[1].toDouble() > placed.longitude + 0.005)
        }
    }
}
