/*
 * Each test reaches the coordinates entry by the same path, the search's "Enter coordinates"
 * suggestion, but with a different sign-in state. The first test signs in, types a point in
 * decimal degrees and follows the camera until it rests there. The second starts signed out and
 * gets the login sheet, and the third signs in as a second user and gets the paywall.
 * enterCoordinates lays the window out before it types or taps, because taps need laid-out views.
 * Only the first test builds the activity itself, since it needs the controller to hand back an
 * intent.
 */
package com.zendelix.showcase.modules

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.community.login.LoginBottomSheetFragment
import com.zendelix.showcase.map.coordinates.CoordinatesPaywall
import com.zendelix.showcase.map.coordinates.DdCoordinatesView
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.logIn
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.find
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.type
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import java.time.Duration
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
 * From the app's start a Pro member picks "Enter coordinates" among the search's suggestions, types
 * a point in decimal degrees and asks to see it: the map moves there. Signed out, the login sheet
 * shows instead, and once signed in the start screen keeps its search field; without Pro, the paywall offers it.
 */
@RunWith(RobolectricTestRunner::class)
class CoordinatesEntryFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun theTypedPointMovesTheMapThere() {
        val app = RuntimeEnvironment.getApplication()
        signIn("climber", "summit-pass")

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // Keeps the ActivityController, which startApp does not expose, so the show-on-map intent
        // can be delivered back through it; use ends the controller after the block.
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().use { controller ->
            val activity = controller.get()
            val root = activity.window.decorView
            layOut(root)

            enterCoordinates(root)
            val entry = waitFor { activity.topModule as? CoordinatesEntryFragment }
            layOut(root)

            // Takes the first EditText inside the first decimal-degrees view; the text is latitude
            // then longitude, separated by a comma.
            val field = entry.requireView().find(DdCoordinatesView::class.java).first().find(EditText::class.java).first()
            field.requestFocus()
            field.setText("47.4211, 10.9853")
            // Lays the window out again so the show-on-map button has bounds to be tapped.
            layOut(root)
            tap(root, app.getString(R.string.coordinates_showonmap))

            // the entry asks the app to show the point; the system hands that to the running activity
            controller.newIntent(waitFor { shadowOf(activity).nextStartedActivity })
            var map: MapboxMap? = null
            root.find(MapView::class.java).first().getMapAsync { map = it }
            // the camera moves in an animation of the map's time
            val target = waitFor {
                // Each round moves the looper clock on by 200 ms, so the animation advances, and a
                // target is taken only once its latitude is within 0.001 of the typed 47.4211.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                map?.cameraPosition?.target?.takeIf { Math.abs(it.latitude - 47.4211) < 1e-3 }
            }
            // The longitude is only compared after the latitude has arrived, with the same 0.001
            // tolerance.
            assertEquals(10.9853, target.longitude, 1e-3)
        }
    }

    @Test
    fun signedOutItAsksToSignInFirst() {
        startApp { activity ->
            enterCoordinates(activity.window.decorView)
            // The sheet is a child of the top module and counts only once its dialog is showing.
            val sheet = waitFor { activity.topModule!!.childFragmentManager.fragments.filterIsInstance<LoginBottomSheetFragment>().firstOrNull()?.takeIf { it.dialog?.isShowing == true } }
            logIn(sheet, "hiker", "alpine-pass")
            // Passes when the sheet is no longer added and the start screen's search field is
            // shown again.
            assertTrue(waitFor { !sheet.isAdded && activity.findViewById<View>(R.id.search_edit_text)?.isShown == true })
        }
    }

    @Test
    fun withoutProItOffersPro() {
        signIn("hiker", "alpine-pass")
        startApp { activity ->
            enterCoordinates(activity.window.decorView)
            // The paywall is a dialog fragment among the top module's children; the test ends with
            // the tap on its offer.
            val paywall = waitFor { activity.topModule!!.childFragmentManager.fragments.filterIsInstance<CoordinatesPaywall>().firstOrNull()?.dialog }
            tap(paywall.window!!.decorView, "Become Pro")
        }
    }

    private fun enterCoordinates(root: View) {
        layOut(root)
        // An empty query is typed so the search field opens its suggestions, which include the
        // coordinates entry.
        type(root, "")
        waitFor(root) { shows(it, "Enter coordinates") }
        tap(root, "Enter coordinates")
    }
}
