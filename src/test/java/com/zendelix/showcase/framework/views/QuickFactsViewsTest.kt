/*
 * Under Robolectric, stores the metric distance unit in the default shared preferences, then puts
 * a ThreeColumnQuickFactsView, a SlopeRowView and a ProgressIndicatorButton on a page inside
 * MainActivity's fragment container. The setters fill the first two fact columns, hide the third
 * column and the dividers, give the slope row a difficulty and lengths, and set a percentage.
 * After the main looper is idled, the texts and visibilities are checked.
 */
package com.zendelix.showcase.framework.views

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.objects.ooi.DifficultyLabel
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
 * A page of quick facts as MainActivity shows it: two filled columns with the third hidden, an
 * easy slope row with its share of the total length in metric units, and a progress button with its percentage.
 */
@RunWith(RobolectricTestRunner::class)
class QuickFactsViewsTest {

    @Test
    fun showsQuickFactsSlopeRowAndProgress() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            // commit writes at once, so the unit is stored before the distance formatter for the
            // slope row is created; the expected "km" text relies on it.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.preference_key_app_general_distance_unit_system),
                    activity.getString(R.string.preference_value_app_general_distance_unit_system_metric))
                .commit()
            val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val facts = ThreeColumnQuickFactsView(activity)
            val slope = SlopeRowView(activity)
            val progress = ProgressIndicatorButton(activity)
            page.addView(facts)
            page.addView(slope)
            page.addView(progress)
            activity.findViewById<ViewGroup>(R.id.main_fragment_container).addView(page)

            facts.setColumnCountText(ThreeColumnQuickFactsView.ColumnPosition.FIRST, "12", "Tours")
            // Rating 4.0 with 7 as the count; the second column's count text must read "7".
            facts.setColumnRating(ThreeColumnQuickFactsView.ColumnPosition.SECOND, 4.0, 7, null)
            facts.hideThirdColumn()
            // With the dividers hidden, the top divider is GONE.
            facts.setDividersVisible(false)
            slope.setDifficulty(DifficultyLabel.EASY)
            // 2500 and 10000 with the metric formatter read "2.5 of 10 km": 2500 / 1000 = 2.5 and
            // 10000 / 1000 = 10, a quarter of the length.
            slope.setSlopeData(2500, 10000, OoiFormatter.create(activity).distanceFormatter)
            // 40 is shown as "40%".
            progress.setPercentage(40)
            shadowOf(Looper.getMainLooper()).idle()

            assertEquals("12", facts.findViewById<TextView>(R.id.three_column_count_text_count).text.toString())
            assertEquals("Tours", facts.findViewById<TextView>(R.id.three_column_count_text_text).text.toString())
            // getColumnCount must give back 12 as a number from the column whose text is "12".
            assertEquals(12, facts.getColumnCount(ThreeColumnQuickFactsView.ColumnPosition.FIRST))
            assertEquals("7", facts.findViewById<TextView>(R.id.three_column_rating_count).text.toString())
            assertEquals(View.GONE, facts.findViewById<View>(R.id.three_column_quick_facts_third).visibility)
            assertEquals(View.GONE, facts.findViewById<View>(R.id.three_column_quick_facts_divider_top).visibility)

            assertEquals("Easy", slope.findViewById<TextView>(R.id.slope_view_label).text.toString())
            assertEquals(View.VISIBLE, slope.findViewById<View>(R.id.slope_view_percentage_view).visibility)
            assertEquals("2.5 of 10 km", slope.findViewById<TextView>(R.id.slope_view_info).text.toString())

            assertEquals("40%", progress.findViewById<TextView>(R.id.percentage).text.toString())
            assertTrue(page.isShown)
        }
    }
}
