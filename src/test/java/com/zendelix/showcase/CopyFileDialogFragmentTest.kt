/*
 * Runs the copy dialog inside a real MainActivity under Robolectric and reads its results from the
 * fragment that shows it. The nested Screen fragment is the dialog's host and records every URI
 * that arrives through the listener callback. The show helper attaches Screen to the activity's
 * container with commitNow. It then shows the dialog from Screen and pumps the main looper until
 * the first report arrives or five seconds pass. Each test then checks the recorded reports, the
 * bytes of the copies and that the dialog tagged "copy" is gone from Screen's child fragment
 * manager.
 */
package com.zendelix.showcase

import android.net.Uri
import android.os.Looper
import com.zendelix.showcase.framework.BaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The copy dialog, shown by a screen in MainActivity, copies its files and reports each new file
 * to the screen; a file it cannot read gives one report without a file.
 */
@RunWith(RobolectricTestRunner::class)
class CopyFileDialogFragmentTest {

    class Screen : BaseFragment(), CopyFileDialogFragment.OnFileCopiedListener {
        /**
         * Reports are kept in call order; a null entry stands for a copy that did not produce a
         * file.
         */
        val copied = mutableListOf<Uri?>()

        override fun onFileCopied(fragment: CopyFileDialogFragment, newUri: Uri?) {
            copied += newUri
        }
    }

    @Test
    fun copiesTwoFiles() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val dir = activity.filesDir
            val track = File(dir, "track.gpx").apply { writeText("<gpx>Zugspitze</gpx>") }
            val photo = File(dir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
            val trackCopy = Uri.fromFile(File(dir, "copy-track.gpx"))
            val photoCopy = Uri.fromFile(File(dir, "copy-photo.jpg"))

            // mapOf keeps insertion order, so the expected list below puts the track copy before
            // the photo copy.
            val screen = show(activity, mapOf(Uri.fromFile(track) to trackCopy, Uri.fromFile(photo) to photoCopy))

            assertEquals(listOf(trackCopy, photoCopy), screen.copied)
            assertEquals("<gpx>Zugspitze</gpx>", File(trackCopy.path!!).readText())
            assertTrue(byteArrayOf(1, 2, 3, 4).contentEquals(File(photoCopy.path!!).readBytes()))
            // The dialog must have dismissed itself once copying ended.
            assertNull(screen.childFragmentManager.findFragmentByTag("copy"))
        }
    }

    @Test
    fun missingFileGivesOneReportWithoutFile() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val present = File(activity.filesDir, "present.txt").apply { writeText("here") }
            val missing = Uri.fromFile(File(activity.filesDir, "missing.txt"))

            // The readable file comes first, yet the test expects no report for it, only the
            // single null report below.
            val screen = show(activity, mapOf(Uri.fromFile(present) to Uri.fromFile(File(activity.filesDir, "a.txt")),
                    missing to Uri.fromFile(File(activity.filesDir, "b.txt"))))

            assertEquals(listOf<Uri?>(null), screen.copied)
            assertNull(screen.childFragmentManager.findFragmentByTag("copy"))
        }
    }

    private fun show(activity: MainActivity, uris: Map<Uri, Uri>): Screen {
        val screen = Screen()
        // commitNow attaches Screen at once, so it already has a view and a child fragment manager
        // when the dialog is shown from it.
        activity.supportFragmentManager.beginTransaction().add(R.id.main_fragment_container, screen).commitNow()
        screen.showDialog(CopyFileDialogFragment.newInstance(uris), "copy")
        val until = System.currentTimeMillis() + 5000
        // The loop ends at the first report, not after all of them; the sleep gives work on other
        // threads time to run between drains.
        while (screen.copied.isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One more drain delivers whatever was posted along with the first report, such as a
        // second report or the dialog's dismissal.
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }
}
