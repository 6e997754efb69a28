/*
 * Runs the document dialog in MainActivity against the SDK's API server rule and observes it
 * through Robolectric shadows: the next started activity, the latest toast and the files in the
 * cache directory. Before each test the FileProvider's static cache is reset by reflection, so
 * content URIs are built for the current application. The show helper attaches an empty
 * BaseFragment, shows the dialog from it under the tag "document" and pumps the main looper until
 * that tag is gone or five seconds pass. Every assertion therefore runs after the dialog has
 * finished.
 */
package com.zendelix.showcase

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.core.content.FileProvider
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.showcase.framework.BaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The document dialog, shown by a screen in MainActivity, downloads a document from the server and
 * hands it to a viewing app; without such an app, or when the download fails, it says so.
 */
@RunWith(RobolectricTestRunner::class)
class DocumentDialogFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    /** FileProvider keeps the folders of the first application it saw; each test has a new one. */
    @Before
    fun forgetFileProviderFolders() {
        // The field is FileProvider's private one, so a renamed field makes getDeclaredField throw
        // and every test fail here.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
    }

    @Test
    fun downloadsTheDocumentAndOpensItInAViewer() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            // A viewer that accepts ACTION_VIEW in the default category for content URIs, the kind
            // of intent the dialog starts; the second test registers none.
            val viewer = ComponentName("org.example.viewer", "org.example.viewer.ViewerActivity")
            shadowOf(activity.packageManager).addActivityIfNotPresent(viewer)
            shadowOf(activity.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("content")
            })

            show(activity, document("doc-1", server.baseUrl() + "v2/image/img-1"))

            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // Authority is the package name plus ".files", and the path points into
            // cacheDir/documents, named by document id with a .pdf extension.
            assertEquals("content://${activity.packageName}.files/cache/documents/doc-1.pdf", intent.data.toString())
            // Without this grant flag the viewer could not read the content URI.
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // A non-empty file shows the download actually wrote bytes.
            assertTrue(File(activity.cacheDir, "documents/doc-1.pdf").length() > 0)
        }
    }

    @Test
    fun saysWhenNoAppOpensItOrTheDownloadFails() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            // the start may ask for the location permission; only what the dialog starts counts
            while (shadowOf(activity).nextStartedActivity != null) continue

            show(activity, document("doc-2", server.baseUrl() + "v2/image/img-2"))
            // Without a matching viewer the dialog ends with the no-app toast and starts nothing.
            assertEquals(activity.getString(R.string.document_no_app), ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(activity).nextStartedActivity)

            // An image id the server does not serve makes the download fail; no file is left
            // behind for that document.
            show(activity, document("doc-3", server.baseUrl() + "v2/image/no-such-file"))
            assertEquals(activity.getString(R.string.no_server_connect), ShadowToast.getTextOfLatestToast())
            assertFalse(File(activity.cacheDir, "documents/doc-3.pdf").exists())
        }
    }

    /**
     * Builds the Document from JSON through the SDK's shared mapper, setting only id, title and
     * url.
     */
    private fun document(id: String, url: String): Document =
        ObjectMappers.getSharedMapper().readValue("""{"id":"$id","title":"Trail map","url":"$url"}""", Document::class.java)

    private fun show(activity: MainActivity, document: Document) {
        val screen = BaseFragment()
        activity.supportFragmentManager.beginTransaction().add(R.id.main_fragment_container, screen).commitNow()
        screen.showDialog(DocumentDialogFragment.create(document), "document")
        val until = System.currentTimeMillis() + 5000
        // The do-while drains at least once even if the dialog closes at once; a timeout does not
        // fail here, so the assertions after it report the failure.
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        } while (screen.childFragmentManager.findFragmentByTag("document") != null && System.currentTimeMillis() < until)
    }
}
