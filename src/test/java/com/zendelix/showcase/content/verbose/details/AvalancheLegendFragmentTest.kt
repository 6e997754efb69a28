package com.zendelix.showcase.content.verbose.details

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The avalanche legend sheet, opened over MainActivity, lists the five danger levels and the
 * unknown level, then its notes.
 */
@RunWith(RobolectricTestRunner::class)
class AvalancheLegendFragmentTest {

    @Test
    fun listsTheDangerLevelsAndTheNotes() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val legend = AvalancheLegendFragment.newInstance()
            legend.show(controller.get().supportFragmentManager, "legend")
            shadowOf(Looper.getMainLooper()).idle()

            val root = legend.requireView()
            val levels = root.findViewById<ViewGroup>(R.id.avalanche_legend_levels_container)
            assertEquals(listOf("1 – Low", "2 – Moderate", "3 – Considerable", "4 – High", "5 – Very high", "Unknown"),
                (0 until levels.childCount).map { levels.getChildAt(it).findViewById<TextView>(R.id.avalanche_region_header).text.toString() })

            val content = root.findViewById<ViewGroup>(R.id.avalanche_legend_content_container)
            val notes = (0 until content.childCount).mapNotNull { content.getChildAt(it) as? TextView }.map { it.text.toString() }
            assertEquals(7, notes.size)
            assertEquals("Steep slopes: steeper than about 30 degrees.", notes[1])
        }
    }
}
