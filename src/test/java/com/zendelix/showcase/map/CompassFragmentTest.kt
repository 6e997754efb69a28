/*
 * Grants fine location before each test. compassTexts then starts the app, touches the map's
 * compass button, waits for a CompassFragment in the overlay container, feeds one GPS fix through
 * the LocationManager shadow and polls until the coordinates text fills. The three texts it
 * returns are compared with the expected formatting. The second test signs in first, so its
 * coordinates text gains a UTM line.
 */
package com.zendelix.showcase.map

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.R
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.touch
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The compass screen, opened by a touch on the map's compass button, shows the position, altitude and accuracy of the device's
 * location fix; a Pro member also gets the position in UTM.
 */
@RunWith(RobolectricTestRunner::class)
class CompassFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @Test
    fun showsTheCoordinatesOfALocationFix() {
        val texts = compassTexts()

        // The seconds come from the fix: 47.4926° is 47° plus 0.4926 × 60 = 29.556', so 29' and
        // 0.556 × 60 = 33.36"; 11.095° gives 0.095 × 60 = 5.7', so 5' 42.00".
        assertEquals("47.492600, 11.095000\n47° 29' 33.36\" N, 11° 5' 42.00\" E", texts[0])
        // 720 m / 0.3048 = 2362.2 ft, shown rounded and with a grouping comma.
        assertEquals("My position: 2,362 ft above sea level", texts[1])
        // An accuracy of 5 m is 16.4 ft, shown as ±16.
        assertEquals("GPS accuracy: ±16 ft", texts[2])
    }

    @Test
    fun extendsTheCoordinatesForAProMember() {
        signIn("climber", "summit-pass")

        assertEquals("47.492600, 11.095000\n47° 29' 33.36\" N, 11° 5' 42.00\" E\nUTM: 32T 657801 5262035", compassTexts()[0])
    }

    /** Coordinates, altitude and accuracy shown for one fix. */
    private fun compassTexts(): List<String> {
        // startApp runs the steps inside a lambda, so the result is carried out through this
        // variable.
        var texts = emptyList<String>()
        startApp { activity ->
            // a finger on the map's compass button opens the compass screen
            touch(waitFor { activity.findViewById<View>(R.id.button_compass)?.takeIf { it.isShown } })
            val fragment = waitFor { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container_overlay) as? CompassFragment }

            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 47.4926
                longitude = 11.095
                altitude = 720.0
                accuracy = 5f
                time = System.currentTimeMillis()
            }
            // The shadow hands the fix to the location listeners registered with the manager.
            shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)

            val root = fragment.requireView()
            val coordinates = root.findViewById<TextView>(R.id.location_coordinates)
            // Five-second wall-clock cap: every 10 ms the main looper is idled, until the
            // coordinates text is non-empty; on timeout the texts are read as they stand.
            val until = System.currentTimeMillis() + 5000
            while (coordinates.text.isEmpty() && System.currentTimeMillis() < until) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            texts = listOf(R.id.location_coordinates, R.id.location_altitude, R.id.location_accuracy)
                .map { root.findViewById<TextView>(it).text.toString() }
        }
        return texts
    }
}
