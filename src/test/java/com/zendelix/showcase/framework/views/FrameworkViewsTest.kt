/*
 * Builds a MainActivity under Robolectric and puts a vertical page holding an EditExpositionView,
 * a ThreeColumnTeaserView and an AvalancheDangerLevelView into its fragment container. The test
 * registers a listener that records each exposition set reported, ticks one checkbox and sets
 * another exposition through the view's setter. It fills the teaser and avalanche views, idles the
 * main looper, then checks visibilities, texts and the recorded sets.
 */
package com.zendelix.showcase.framework.views

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.content.verbose.views.AvalancheDangerLevelView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Views of a detail page as MainActivity shows them: ticking an exposition lights up its
 * indicator and tells the listener, the three-column teaser shows its columns and hides a missing
 * note, the avalanche scale shows its day.
 */
@RunWith(RobolectricTestRunner::class)
class FrameworkViewsTest {

    @Test
    fun showsExpositionsTeaserAndAvalancheLevel() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val expositions = EditExpositionView(activity, null)
            val teaser = ThreeColumnTeaserView(activity)
            val avalanche = AvalancheDangerLevelView(activity)
            page.addView(expositions)
            page.addView(teaser)
            page.addView(avalanche)
            // Adding the page to the activity's container attaches it to a window, which the
            // page.isShown check at the end needs.
            activity.findViewById<ViewGroup>(R.id.main_fragment_container).addView(page)

            val seen = mutableListOf<Set<Exposition>>()
            expositions.addListener(object : EditExpositionView.ExpositionListener {
                override fun onExpositionsChanged(exposition: Set<Exposition>) {
                    // toSet stores a separate set for each report, so every entry keeps what was
                    // reported at that moment.
                    seen += exposition.toSet()
                }
            })
            // Clicking the 180 checkbox makes the first report {SOUTH} and shows the 180
            // indicator.
            expositions.findViewById<CheckBox>(R.id.check_box_180).performClick()
            // Passing true here adds NORTH_WEST to the ticked SOUTH: the last report is {SOUTH,
            // NORTH_WEST}, and the 315 indicator shows while the 0 indicator stays hidden.
            expositions.setExpositions(setOf(Exposition.NORTH_WEST), true)

            teaser.setTitle("Your statistics")
            teaser.setFirstColumn("Tours", "12") {}
            // A null note hides the additional text view (GONE, not INVISIBLE).
            teaser.setAdditionalTextOrHide(null)
            avalanche.setTitle("Danger level")
            avalanche.setDangerLevel(true, 3, "Today")
            // Runs anything the setters posted to the main looper before the views are read.
            shadowOf(Looper.getMainLooper()).idle()

            assertEquals(View.VISIBLE, expositions.findViewById<View>(R.id.exposition_180).visibility)
            assertEquals(View.VISIBLE, expositions.findViewById<View>(R.id.exposition_315).visibility)
            assertEquals(View.GONE, expositions.findViewById<View>(R.id.exposition_0).visibility)
            assertEquals(setOf(Exposition.SOUTH), seen.first())
            assertEquals(setOf(Exposition.SOUTH, Exposition.NORTH_WEST), seen.last())

            assertEquals("Your statistics", teaser.findViewById<TextView>(R.id.three_column_teaser_title).text.toString())
            assertEquals("12", teaser.findViewById<TextView>(R.id.three_column_teaser_first_text).text.toString())
            assertEquals(View.GONE, teaser.findViewById<View>(R.id.three_column_teaser_additional_string).visibility)
            assertEquals("Today", avalanche.findViewById<TextView>(R.id.avalanche_danger_level_day).text.toString())
            assertTrue(page.isShown)
        }
    }
}
