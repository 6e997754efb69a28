package com.zendelix.showcase.modules

import android.content.SyncResult
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.mapbox.mapboxsdk.maps.MapView
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.AppSyncAdapter
import com.zendelix.sdk.api.sync.BaseSyncAdapter
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * A new POI: the editor opens the location picker, a long press on the map places it, the name
 * is typed and saved; the next sync sends it to the server, where it is the user's own content.
 */
@RunWith(RobolectricTestRunner::class)
class EditPoiFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun createdPoiReachesTheServerOnSync() {
        OAX(app).community().user().prepareLogin("hiker", "alpine-pass")
        sync(Repository.Type.USER_PROFILE)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().use { controller ->
            val activity = controller.get()
            // what the "create POI" menu item does
            activity.push(EditPoiFragment.newInstance(), null)

            val picker = waitFor { activity.topModule as? GeometryPickerFragment }
            layOut(activity.window.decorView)
            longPress(activity.findViewById<View>(R.id.main_map_container).findMapView()!!)
            picker.requireView().findViewById<View>(R.id.button_save).performClick()

            val editor = waitFor { (activity.topModule as? EditPoiFragment)?.takeIf { it.view != null } }
            layOut(activity.window.decorView)
            editor.requireView().findViewById<EditText>(R.id.edit_title).setText("Spring at the hut")
            editor.requireView().findViewById<View>(R.id.button_left).performClick()
            waitFor { activity.topModule !is EditPoiFragment }
            assertEquals(app.getString(R.string.alert_save_text), ShadowToast.getTextOfLatestToast())

            sync(Repository.Type.POIS)
            val token = OAX(app).community().user().activeSession!!.token
            val pois = get("v2/sync/pois?since=0", token)
            assertTrue(pois, pois.contains("\"title\":\"Spring at the hut\""))
            assertTrue(pois, pois.contains("\"point\""))
        }
    }

    private fun sync(type: Repository.Type) {
        val extras = Bundle().apply { putString(BaseSyncAdapter.EXTRA_REPOSITORIES, type.mIdentifier) }
        AppSyncAdapter(app, false).onPerformSync(null, extras, app.getString(R.string.sync_authority), null, SyncResult())
    }

    private fun get(path: String, token: String): String {
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.setRequestProperty("X-Token", token)
        assertEquals(200, connection.responseCode)
        return connection.inputStream.bufferedReader().readText()
    }

    private fun View.findMapView(): MapView? = when (this) {
        is MapView -> this
        is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findMapView() }
        else -> null
    }

    private fun longPress(view: View) {
        val time = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun layOut(root: View) {
        shadowOf(Looper.getMainLooper()).idle()
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
    }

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
