/*
 * Parses detailed content from JSON with the SDK's shared mapper and shows it in
 * DescriptionDialogFragment on a set-up MainActivity. It then compares the visible texts with an
 * expected list. texts reads five text views in a fixed order and keeps only the VISIBLE ones. A
 * hidden section therefore drops out of the list, which is how the hut case proves the tip section
 * is absent. show idles the main looper after show() so the dialog's transaction has run before
 * requireView is called.
 */
package com.zendelix.showcase.content

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The description sheet of a tour, shown from MainActivity, has the tour's heading, short and long
 * text and the author's tip; a hut without a tip shows no tip section.
 */
@RunWith(RobolectricTestRunner::class)
class DescriptionDialogFragmentTest {

    @Test
    fun showsTheTextsAndTheAuthorsTip() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val tour = read("""{"type":"tour","id":"t1","title":"Zugspitze","texts":{"short":"Up the valley.","long":"Through the Reintal to the summit.","tip":"Start early."}}""")

            val sheet = show(activity, tour)

            assertEquals(listOf(activity.getString(R.string.theTour), "Up the valley.", "Through the Reintal to the summit.",
                    activity.getString(R.string.tipOfTheAuthor), "Start early."), texts(sheet))
            assertEquals(View.GONE, sheet.findViewById<View>(R.id.ad_view).visibility)
        }
    }

    @Test
    fun leavesOutTheTipSectionWithoutATip() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val hut = read("""{"type":"hut","id":"h1","title":"Reintalangerhütte","texts":{"long":"A hut by the river."}}""")

            val sheet = show(activity, hut)

            // Only the heading and the long text remain. The short text and both tip views are not
            // VISIBLE, so texts filters them out.
            assertEquals(listOf(activity.getString(R.string.theHut), "A hut by the river."), texts(sheet))
        }
    }

    /**
     * Reads the JSON with the SDK's shared mapper, so the content is parsed with that mapper's
     * configuration.
     */
    private fun read(json: String): OoiDetailed = ObjectMappers.getSharedMapper().readValue(json, OoiDetailed::class.java)

    private fun show(activity: MainActivity, ooi: OoiDetailed): View {
        val sheet = DescriptionDialogFragment.newInstance(activity, ooi, false)
        sheet.show(activity.supportFragmentManager, "description")
        shadowOf(Looper.getMainLooper()).idle()
        return sheet.requireView()
    }

    /**
     * The id order fixes the order of the result: heading, short, long, tip heading, tip text.
     */
    private fun texts(view: View): List<String> =
        listOf(R.id.text_title, R.id.text_short, R.id.text_long, R.id.text_additional_title, R.id.text_additional_text)
            .map { view.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
}
