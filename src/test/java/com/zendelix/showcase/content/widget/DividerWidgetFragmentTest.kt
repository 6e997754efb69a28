/*
 * Reads a divider item from JSON through the shared mapper and puts its fragment into
 * MainActivity's fragment container. The transaction is committed at once, so the fragment's view
 * can be read straight afterwards.
 */
package com.zendelix.showcase.content.widget

import android.view.View
import android.widget.TextView
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.project.PageWidgetItem
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A project page's divider widget in MainActivity shows its title in capitals.
 */
@RunWith(RobolectricTestRunner::class)
class DividerWidgetFragmentTest {

    @Test
    fun showsTheTitleInCapitals() {
        // "type":"DIVIDER" must make the mapper build a PageWidgetDividerItem; otherwise the cast
        // throws.
        val item = ObjectMappers.getSharedMapper().readValue(
            """{"type":"DIVIDER","title":"More tours","icon":{"name":"hiking"}}""", PageWidgetItem::class.java) as PageWidgetDividerItem
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val fragment = DividerWidgetFragment.newInstance(item)
            // commitNow runs the transaction at once, so requireView on the next line already has
            // a view.
            controller.get().supportFragmentManager.beginTransaction().replace(R.id.main_fragment_container, fragment).commitNow()

            val title = fragment.requireView().findViewById<TextView>(R.id.divider_widget_title)
            assertEquals(View.VISIBLE, title.visibility)
            // "More tours" from the JSON becomes "MORE TOURS" on screen.
            assertEquals("MORE TOURS", title.text.toString())
        }
    }
}
