/*
 * Puts a bare BaseFragment into MainActivity and has it show ImageDownloadDialogFragment under the
 * tag "download". The tag disappearing from the child fragment manager is taken as the dialog
 * having closed. The saved pictures are then read back from MediaStore's external_primary images
 * collection, and each one's RELATIVE_PATH, IS_PENDING flag and decoded width are checked. The
 * empty-list case asserts that no row exists at all.
 */
package com.zendelix.showcase.content.gallery

import android.content.ContentUris
import android.graphics.BitmapFactory
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.BaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The image download dialog, shown by a screen in MainActivity, saves the server's images into the
 * device's pictures and closes when it is done; with no image it closes at once.
 */
@RunWith(RobolectricTestRunner::class)
class ImageDownloadDialogFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun savesTheImagesToThePicturesAndCloses() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val screen = show(activity, listOf("img-1", "img-2"))
            val dialog = screen.childFragmentManager.findFragmentByTag("download") as ImageDownloadDialogFragment
            assertEquals(activity.getString(R.string.downloading_images), dialog.requireView().findViewById<TextView>(R.id.message).text.toString())

            // Polls for up to 10 s, sleeping 10 ms and idling the looper each round so results
            // from other threads can post. The loop never fails on its own; the assertNull below
            // reports a timeout.
            val until = System.currentTimeMillis() + 10000
            while (screen.childFragmentManager.findFragmentByTag("download") != null && System.currentTimeMillis() < until) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertNull(screen.childFragmentManager.findFragmentByTag("download"))

            // Both are published (no longer pending) in the app's pictures folder, in full size.
            val pictures = MediaStore.Images.Media.getContentUri("external_primary")
            val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING)
            // generateSequence ends at the first null, which comes when moveToNext returns false,
            // so the list holds one Triple per row. use closes the cursor afterwards.
            val saved = activity.contentResolver.query(pictures, columns, null, null, null)!!.use { cursor ->
                generateSequence { if (cursor.moveToNext()) Triple(cursor.getLong(0), cursor.getString(1), cursor.getInt(2)) else null }.toList()
            }
            assertEquals(2, saved.size)
            saved.forEach { (id, path, pending) ->
                assertEquals("Pictures/" + activity.getString(R.string.app__display_name), path.trimEnd('/'))
                assertEquals(0, pending)
                // With inJustDecodeBounds, only the image header is read, so outWidth is filled in
                // without allocating a bitmap. decodeStream then returns null, which is ignored.
                val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                activity.contentResolver.openInputStream(ContentUris.withAppendedId(pictures, id))!!.use { BitmapFactory.decodeStream(it, null, size) }
                assertEquals(1200, size.outWidth)
            }
        }
    }

    @Test
    fun closesAtOnceWithoutImages() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val screen = show(controller.get(), emptyList())
            // A single idle is enough here, because with no ids the dialog has no download to wait
            // for.
            shadowOf(Looper.getMainLooper()).idle()

            assertNull(screen.childFragmentManager.findFragmentByTag("download"))
            // Zero rows in the pictures collection shows that nothing was written.
            assertEquals(0, controller.get().contentResolver.query(MediaStore.Images.Media.getContentUri("external_primary"),
                    null, null, null, null)!!.use { it.count })
        }
    }

    /**
     * commitNow attaches the screen synchronously, so its childFragmentManager can take the dialog
     * straight away.
     */
    private fun show(activity: MainActivity, imageIds: List<String>): BaseFragment {
        val screen = BaseFragment()
        activity.supportFragmentManager.beginTransaction().add(R.id.main_fragment_container, screen).commitNow()
        screen.showDialog(ImageDownloadDialogFragment.newInstance(imageIds), "download")
        // Shown at once, before any download result (they come through the main looper) arrives.
        screen.childFragmentManager.executePendingTransactions()
        return screen
    }
}
