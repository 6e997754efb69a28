package com.zendelix.showcase.offline

import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
 * download service starts for that area.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineMapSavingFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savedAreaStartsTheDownloadService() {
        signIn("climber", "summit-pass")
        startApp { activity ->
            layOut(activity.window.decorView)
            val mapView = activity.findViewById<View>(R.id.main_map_container).find(MapView::class.java).first()
            mapView.getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(47.47, 10.98), 13.0)) }
            layOut(activity.window.decorView)

            val toolbar = waitFor { activity.window.decorView.find(Toolbar::class.java).firstOrNull { it.menu.findItem(R.id.item_download)?.isVisible == true } }
            toolbar.menu.performIdentifierAction(R.id.item_download, 0)
            val saving = waitFor { activity.topModule as? OfflineMapSavingFragment }
            layOut(activity.window.decorView)
            assertTrue(Screens.visibleTexts(saving.requireView()).contains(app.getString(R.string.map_save_offline_title)))
            assertTrue(saving.requireView().findViewById<android.widget.TextView>(R.id.btn_download_full).text.contains(Regex("\\d")))

            saving.requireView().findViewById<View>(R.id.btn_download_full).performClick()
            val started = waitFor { shadowOf(app).nextStartedService }
            assertEquals(SaveOfflineService::class.java.name, started.component!!.className)
            assertNotNull(started.getParcelableExtra<LatLngBounds>("lat_lng_bounds"))
        }
    }

    private fun <T : View> View.find(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this)!!)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).find(type) }
        else -> emptyList()
    }

    private fun layOut(root: View) {
        shadowOf(Looper.getMainLooper()).idle()
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
