/*
 * Builds a Track with a length of 5200, a minimal duration of 95.0, an ascent of 420 and a descent
 * of 380. It shows the dialog from a Host fragment's child fragment manager and compares its
 * visible texts with the app's own formatter output for those values, so the check holds in any
 * locale or unit setting. A tap on the right button must reach Host once, and the dialog must
 * leave. Host implements the listener because the dialog is shown inside it.
 */
package com.zendelix.showcase.modules

import android.os.Looper
import androidx.fragment.app.Fragment
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The overview of a finished recording shows the track's length, duration, ascent and descent, and
 * tells its host which button was tapped.
 */
@RunWith(RobolectricTestRunner::class)
class EndTrackOverviewDialogTest {

    /** The recorder screen's part: the dialog's host. */
    class Host : Fragment(), EndTrackOverviewDialog.EndTrackListener {
        /**
         * Records each callback in order; the assertion compares the whole list, so an extra or a
         * wrong call fails it.
         */
        val clicks = ArrayList<String>()
        override fun onAddClicked() { clicks.add("add") }
        override fun onRightClicked() { clicks.add("right") }
    }

    @Test
    fun showsTheTracksFactsAndReportsTheTappedButton() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val host = Host()
            // commitNow attaches the host at once, so its child fragment manager can show the
            // dialog right after.
            activity.supportFragmentManager.beginTransaction().add(host, "host").commitNow()
            val track = Track.builder().metrics(Metrics.builder().length(5200)
                .duration(Duration.builder().minimal(95.0).build())
                .elevation(Elevation.builder().ascent(420).descent(380).build()).build()).build()
            val dialog = EndTrackOverviewDialog.newInstance(activity, track)
            dialog.show(host.childFragmentManager, "end_track")
            // Runs the show transaction, so the dialog's view exists before its texts are read.
            shadowOf(Looper.getMainLooper()).idle()

            val formatter = OoiFormatter.create(activity)
            val texts = Screens.visibleTexts(dialog.requireView())
            // The ascent and descent are formatted as distances, the same way as the length.
            assertTrue(texts.toString(), texts.containsAll(listOf(formatter.distanceFormatter.format(5200), formatter.durationFormatter.format(95.0, true),
                formatter.distanceFormatter.format(420), formatter.distanceFormatter.format(380))))

            dialog.requireView().findViewById<android.view.View>(R.id.button_right).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("right"), host.clicks)
            // Either state counts as dismissed, whether or not the removal has already finished.
            assertTrue(dialog.isRemoving || !dialog.isAdded)
        }
    }
}
