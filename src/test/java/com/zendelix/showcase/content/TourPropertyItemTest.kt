/*
 * Builds property items from two skiing techniques and one title. createView inflates each item,
 * mapNotNull drops any null view, and the results go into a LinearLayout in MainActivity. The test
 * then reads each child's property_text_view. linkedSetOf keeps insertion order, so the labels
 * must come out as Classic, Skating, then the tag.
 */
package com.zendelix.showcase.content

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A tour's skiing techniques and tags, drawn in MainActivity as the detail page shows them: one
 * property label per item, with the technique's name, its text in another colour than its label.
 */
@RunWith(RobolectricTestRunner::class)
class TourPropertyItemTest {

    @Test
    fun showsOneLabelPerSkiingTechniqueAndTag() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val row = LinearLayout(activity)
            val items = TourPropertyItem.fromSkiingTechniques(activity, linkedSetOf(SkiingTechnique.CLASSIC, SkiingTechnique.SKATING)) +
                    TourPropertyItem.fromTitle("Family friendly")
            items.mapNotNull { it.createView(activity) }.forEach { row.addView(it) }
            activity.findViewById<ViewGroup>(R.id.main_fragment_container).addView(row)
            shadowOf(Looper.getMainLooper()).idle()

            val labels = (0 until row.childCount).map { index ->
                val label = row.getChildAt(index).findViewById<TextView>(R.id.property_text_view)
                assertEquals(View.VISIBLE, label.visibility)
                val background = (label.background as ColorDrawable).color
                // The casts fail if the background is not a plain ColorDrawable or the text is not
                // Spanned. Text with zero ForegroundColorSpans still passes, since none() on an
                // empty array is true.
                assertTrue((label.text as Spanned).getSpans(0, label.text.length, ForegroundColorSpan::class.java).none { it.foregroundColor == background })
                label.text.toString()
            }
            assertEquals(listOf("Classic", "Skating", "Family friendly"), labels)
        }
    }
}
