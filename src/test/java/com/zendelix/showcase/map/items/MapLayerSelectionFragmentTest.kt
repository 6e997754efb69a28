package com.zendelix.showcase.map.items

import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.R
import com.zendelix.showcase.community.ProLandingBottomSheet
import com.zendelix.showcase.modules.ScreenSteps.findMapView
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The map's layer button opens the layer picker: the base map and its styles; tapping a style
 * switches the map to it; a free activity layer is turned on, a Pro one leads to the Pro landing.
 */
@RunWith(RobolectricTestRunner::class)
class MapLayerSelectionFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun pickingAStyleSwitchesTheMap() {
        startApp { activity ->
            val root = activity.window.decorView
            layOut(root)
            val map = waitFor { mapOf(findMapView(activity.findViewById(R.id.main_map_container))) }
            // The summer style must be loaded first, so the winter check below sees a change of
            // style and not the first load.
            waitFor { map.style?.uri?.contains("baseMapStyleName=summer") }

            val layers = waitFor { activity.findViewById<View>(R.id.button_map_layer_selection)?.takeIf { it.isShown } }
            // Full alpha and clickable mean the button is offered as active, not dimmed.
            assertTrue(layers.alpha == 1f && layers.isClickable)
            layers.performClick()
            val sheet = waitFor { findSheet(activity.supportFragmentManager) }
            // The picker is a dialog, so its texts sit in the dialog window's decor view, not in
            // the activity's.
            val sheetRoot = sheet.dialog!!.window!!.decorView
            // each name shows alone, with no mark of a level a user would need
            waitFor(sheetRoot) { texts -> listOf("Outdoor map", "Summer", "Winter").all { it in texts } }
            tap(sheetRoot, "Winter")

            // the map is built again in the chosen style
            val container = activity.findViewById<View>(R.id.main_map_container)
            // The map view is looked up again after the tap, because the map is built anew.
            assertTrue(waitFor { mapOf(findMapView(container))?.style?.uri?.contains("baseMapStyleName=winter") })
        }
    }

    @Test
    fun activityLayersTurnOnOrLeadAFreeUserToPro() {
        val app = RuntimeEnvironment.getApplication()
        startApp { activity ->
            layOut(activity.window.decorView)
            waitFor { mapOf(findMapView(activity.findViewById(R.id.main_map_container))) }

            waitFor { activity.findViewById<View>(R.id.button_map_layer_selection)?.takeIf { it.isShown } }.performClick()
            val sheetRoot = waitFor { findSheet(activity.supportFragmentManager) }.dialog!!.window!!.decorView
            waitFor(sheetRoot) { texts -> shows(texts, "Overlays") }
            // scroll the list down to its activity layers
            sheetRoot.findViewById<RecyclerView>(R.id.map_layers_recycler_view).scrollToPosition(9)
            // After the scroll to position 9 these rows are bound. A RecyclerView has no views for
            // rows outside its window, so without the scroll these texts are never found.
            waitFor(sheetRoot) { texts -> listOf("Activities", "Hiking activity", "Ski touring activity").all { shows(texts, it) } }
            tap(sheetRoot, "Hiking activity")

            // the map is built again with the free layer on
            val container = activity.findViewById<View>(R.id.main_map_container)
            // The trailing "&" makes "hiking" match only as the whole value of the parameter.
            assertTrue(waitFor { mapOf(findMapView(container))?.style?.uri?.contains("activityLayers=hiking&") })

            // the Pro layer leads a user without membership to the Pro landing instead
            tap(sheetRoot, "Ski touring activity")
            val landing = waitFor { findLanding(activity.supportFragmentManager) }
            waitFor(landing.requireView()) { texts -> shows(texts, app.getString(R.string.community_pro_headline)) }
            // The style is unchanged: a free user's tap on the Pro layer does not add it.
            assertFalse(mapOf(findMapView(container))!!.style!!.uri!!.contains("ski_touring"))
        }
    }

    /**
     * Searches child fragment managers too. A sheet only counts once it has a view, since its
     * texts are read through requireView().
     */
    private fun findLanding(manager: FragmentManager): ProLandingBottomSheet? = manager.fragments.firstNotNullOfOrNull {
        (it as? ProLandingBottomSheet)?.takeIf { sheet -> sheet.view != null } ?: findLanding(it.childFragmentManager)
    }

    private fun findSheet(manager: FragmentManager): MapLayerSelectionFragment? = manager.fragments.firstNotNullOfOrNull {
        it as? MapLayerSelectionFragment ?: findSheet(it.childFragmentManager)
    }

    /**
     * Returns a map only if getMapAsync calls back at once, and null otherwise, which is why
     * callers wrap it in waitFor.
     */
    private fun mapOf(view: MapView?): MapboxMap? {
        var map: MapboxMap? = null
        view?.getMapAsync { map = it }
        return map
    }
}
