package com.zendelix.showcase.modules

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.mapbox.mapboxsdk.maps.MapView
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.sync
import com.zendelix.showcase.modules.ScreenSteps.waitFor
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
 * is typed and saved; the next sync sends it to the server.
 */
@RunWith(RobolectricTestRunner::class)
class EditPoiFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun createdPoiReachesTheServerOnSync() {
        signIn("hiker", "alpine-pass")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().use { controller ->
            val activity = controller.get()
            val root = activity.window.decorView
            // what the "create POI" menu item does
            activity.push(EditPoiFragment.newInstance(), null)

            val picker = waitFor { (activity.topModule as? GeometryPickerFragment)?.takeIf { it.view != null } }
            layOut(root)
            longPress(findMapView(activity.findViewById(R.id.main_map_container))!!)
            picker.requireView().findViewById<View>(R.id.button_save).performClick()

            val editor = waitFor { (activity.topModule as? EditPoiFragment)?.takeIf { it.view != null } }
            layOut(root)
            editor.requireView().findViewById<EditText>(R.id.edit_title).setText("Spring at the hut")
            editor.requireView().findViewById<View>(R.id.button_left).performClick()
            waitFor { activity.topModule !is EditPoiFragment }
            assertEquals(app.getString(R.string.alert_save_text), ShadowToast.getTextOfLatestToast())

            sync(Repository.Type.POIS)
            val pois = serverPois(OAX(app).community().user().activeSession!!.token)
            assertTrue(pois, pois.contains("\"title\":\"Spring at the hut\"") && pois.contains("\"point\""))
        }
    }

    /** The user's POIs as the server keeps them. */
    private fun serverPois(token: String): String {
        val connection = URL(server.baseUrl() + "v2/sync/pois?since=0").openConnection() as HttpURLConnection
        connection.setRequestProperty("X-Token", token)
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    private fun findMapView(view: View): MapView? = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMapView(view.getChildAt(it)) }
        else -> null
    }

    /** Holds a finger on the middle of the view for a second. */
    private fun longPress(view: View) {
        val time = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
