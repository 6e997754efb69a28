/*
 * Under Robolectric, marks the buddy beacon as sending with a last send 30 seconds ago. It then
 * builds a FeatureStatusBannerView, records each active state its listener reports, and adds the
 * banner to MainActivity's fragment container. The test reads the banner's first child as its
 * status text, turns the audio guide on, and finally turns both features off to check the last
 * reported state.
 */
package com.zendelix.showcase.map

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayer2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The map's feature status banner in MainActivity shows when the buddy beacon last sent, in the
 * colour of its freshness, then the audio guide once it is on, and tells its host to hide when both
 * are off.
 */
@RunWith(RobolectricTestRunner::class)
class FeatureStatusBannerViewTest {

    @Test
    fun showsBeaconAndAudioGuideStatusWhileTheyRun() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val beacon = BuddyBeaconSettings(activity)
            val guide = AudioGuidePlayer2(activity)
            // The beacon's state is set before the banner is built, so the banner has it from the
            // start.
            beacon.isSending = true
            beacon.lastBeaconSentTime = System.currentTimeMillis() - 30_000L

            val banner = FeatureStatusBannerView(activity, Robolectric.buildAttributeSet().build())
            val shown = mutableListOf<Boolean>()
            // Assigned before the banner is added, so no report made on attaching is missed.
            banner.listener = object : FeatureStatusBannerView.StatusListener {
                override fun onActiveChanged2(active: Boolean) {
                    shown += active
                }

                override fun onStatusClicked(status: FeatureStatusBannerView.Status?) {
                }
            }
            activity.findViewById<ViewGroup>(R.id.main_fragment_container).addView(banner)
            shadowOf(Looper.getMainLooper()).idle()

            // The same text view shows the beacon status and, later, the audio guide's.
            val text = banner.getChildAt(0) as TextView
            assertTrue(text.text.toString(), text.text.startsWith("Last position sent at"))
            // Sent 30 s ago with a 5 minute interval: fresh.
            assertEquals(ContextCompat.getColor(activity, R.color.oa_map_position_color), (banner.background as ColorDrawable).color)

            // With the audio guide on, the text changes to the guide's status even though the
            // beacon is still sending.
            guide.setEnabled(true)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Audio guide is on", text.text.toString())

            guide.setEnabled(false)
            beacon.isSending = false
            shadowOf(Looper.getMainLooper()).idle()
            // Only the last report counts: with both features off it must be false.
            assertEquals(false, shown.last())
        }
    }
}
