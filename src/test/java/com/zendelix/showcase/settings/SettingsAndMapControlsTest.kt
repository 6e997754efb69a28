/*
 * The first test hosts a code-built preference screen and a standalone FabCompass in
 * MainActivity's main container. It lays out the whole window once, then checks the button
 * preference's label and click, and the compass's outer ring and scale as the rotation changes.
 * The second test signs in, starts the app, picks the 3D flight entry from the map options, and
 * waits for that module to become the top module.
 */
package com.zendelix.showcase.settings

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.map.FabCompass
import com.zendelix.showcase.modules.Flight3dFragment
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.tapMapOption
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A settings screen shows a button preference as a button titled like the preference, whose tap
 * reaches the listener; the map's compass shows its outer ring and shrinks once the map turns; the
 * map's overflow opens the 3D flight for a member.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsAndMapControlsTest {

    @get:Rule
    val server = ApiServerRule()

    /**
     * A one-preference screen built in code. taps counts how often the button's click listener
     * ran.
     */
    class PrivacyScreen : PreferenceFragmentCompat() {
        var taps = 0

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            val screen = preferenceManager.createPreferenceScreen(requireContext())
            screen.addPreference(ButtonPreference(requireContext()).apply {
                // This layout holds the button with id preference_button, which the test looks up
                // by id and expects to carry the title.
                layoutResource = R.layout.preference_button_link
                title = "Show private zones"
                setClickListener { taps++ }
            })
            preferenceScreen = screen
        }
    }

    @Test
    fun buttonPreferenceAndCompassShowWhatTheyAreTold() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val screen = PrivacyScreen()
            activity.supportFragmentManager.beginTransaction().add(R.id.main_fragment_container, screen).commitNow()
            // Created without attributes and added into the container so that the window layout
            // measures it.
            val compass = FabCompass(activity, null)
            activity.findViewById<ViewGroup>(R.id.main_fragment_container).addView(compass)
            // Lays out the decor view so that both the preference list and the compass get real
            // sizes.
            layOut(activity.window.decorView)

            val list = screen.listView as RecyclerView
            // Child 0 is the screen's only preference row.
            val button = list.getChildAt(0).findViewById<Button>(R.id.preference_button)
            assertEquals("Show private zones", button.text.toString())
            button.performClick()
            assertEquals(1, screen.taps)

            val outer = compass.findViewById<ImageView>(R.id.image_view_outer)
            // Before any rotation is set, the outer ring stays hidden. Rotation 0 shows it at full
            // size, and 45 degrees scales the compass down.
            assertEquals(View.GONE, outer.visibility)
            compass.setMapRotation(0)
            assertEquals(View.VISIBLE, outer.visibility)
            assertFalse(compass.isScaledDown)
            compass.setMapRotation(45)
            assertTrue(compass.isScaledDown)
        }
    }

    @Test
    fun theMapOverflowOpensThe3dFlightForAMember() {
        signIn("climber", "summit-pass")
        startApp { activity ->
            tapMapOption(activity, activity.getString(R.string.map_3d_flight))
            // waitFor yields true once the top module has become a Flight3dFragment.
            assertTrue(waitFor { activity.topModule is Flight3dFragment })
        }
    }

    /**
     * Drains the main looper, lays the root out at exactly 1080x1920, and drains again for work
     * posted during layout.
     */
    private fun layOut(root: View) {
        shadowOf(Looper.getMainLooper()).idle()
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
