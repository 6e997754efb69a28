/*
 * Builds a MainActivity under Robolectric, adds a listening screen to its fragment container, then
 * builds an alert, points it at that screen and shows it under a tag. Once the main looper has
 * run, the test reads the shown MaterialDialog, collects the texts of its window's views and taps
 * the negative action button. The only result checked is the screen's record of reported buttons,
 * so the tag given to show and the tag the screen filters on must match.
 */
package com.zendelix.showcase.framework.dialog

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.BaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * An alert shown from MainActivity shows its title and buttons and reports the tapped button to
 * the screen that asked for it, which tells its dialogs apart by tag.
 */
@RunWith(RobolectricTestRunner::class)
class AlertDialogFragmentTest {

    class Screen : BaseFragment(), AlertDialogFragment.ButtonClickListener {
        val deletions = mutableListOf<Int>()

        /**
         * Only reports from the dialog tagged "delete_tour" are kept; a tap on a dialog shown
         * under any other tag leaves the list empty and fails the final check.
         */
        override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
            if (dialog.tag == "delete_tour") {
                deletions += which
            }
        }
    }

    @Test
    fun showsTitleAndButtonsAndReportsTheTappedButton() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val fragmentManager = controller.get().supportFragmentManager
            val screen = Screen()
            // commitNow attaches the screen at once, so it is already added when the alert names
            // it as its target.
            fragmentManager.beginTransaction().add(R.id.main_fragment_container, screen).commitNow()

            val alert = AlertDialogFragment.builder()
                .setTitle("Delete tour?")
                .setPositiveButton("Delete")
                .setNegativeButton("Keep")
                .build()
            // In this test the target fragment is the only link from the alert to the screen that
            // receives the button report.
            @Suppress("DEPRECATION")
            alert.setTargetFragment(screen, 0)
            alert.show(fragmentManager, "delete_tour")
            // Showing is a fragment transaction; idling the main looper runs it, so the dialog
            // exists before it is read below.
            shadowOf(Looper.getMainLooper()).idle()

            val dialog = alert.dialog as MaterialDialog
            assertTrue(dialog.isShowing)
            // Action buttons are TextViews, so the walk that finds the title also finds the labels
            // "Delete" and "Keep".
            assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("Delete tour?", "Delete", "Keep")))

            dialog.getActionButton(WhichButton.NEGATIVE).performClick()
            // Lets any work posted by the click run before the record is checked.
            shadowOf(Looper.getMainLooper()).idle()

            assertEquals(listOf(DialogInterface.BUTTON_NEGATIVE), screen.deletions)
        }
    }

    /**
     * Walks the view tree depth-first: a TextView adds its text, a ViewGroup adds its children's
     * texts in child order, and any other view adds nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
