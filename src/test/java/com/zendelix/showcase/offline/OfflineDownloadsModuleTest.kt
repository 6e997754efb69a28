/*
 * A signed-in user saves "poi-1" by starting SaveOfflineService directly, with the intent the
 * detail page would send, and the test waits for the success broadcast. The test then opens My
 * Page, taps "My downloads" and waits for the point's name in the list. The download has to finish
 * before My Page opens, so the list is read after the save.
 */
package com.zendelix.showcase.offline

import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.modules.MyPageModule
import com.zendelix.showcase.modules.OfflineDownloadsModule
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A point of interest saved for offline use (as its detail page starts the download) is listed
 * under My Page's "My downloads".
 */
@RunWith(RobolectricTestRunner::class)
class OfflineDownloadsModuleTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savedPoiIsListedUnderMyDownloads() {
        signIn("hiker", "alpine-pass")
        startApp { activity ->
            var saved = false
            // Registered before the service starts so the success broadcast cannot be missed. Only
            // onSuccess sets the flag, so a failure leaves waitFor to give up.
            LocalBroadcastManager.getInstance(app).registerReceiver(object : DownloadStateReceiver() {
                override fun onProgress(downloadState: DownloadState) {}
                override fun onSuccess(downloadState: DownloadState) { saved = true }
                override fun onCancelled(downloadState: DownloadState) {}
                override fun onFailure(downloadState: DownloadState) {}
            }, DownloadStateReceiver.intentFilter())
            // startCommand(0, 1) delivers the intent with flags 0 and start id 1, as a first start
            // would.
            val service = Robolectric.buildService(SaveOfflineService::class.java,
                Intent(activity, SaveOfflineService::class.java).putExtra("ooi_id", "poi-1")).create().startCommand(0, 1)
            waitFor { saved }
            // Runs any main-thread work still queued after the success before the service is
            // destroyed.
            shadowOf(Looper.getMainLooper()).idle()
            // The test destroys the service itself, which the system would otherwise do.
            service.destroy()

            activity.push(MyPageModule.newInstance(), null)
            val myPage = waitFor { (activity.topModule as? MyPageModule)?.view }
            // The entry is waited for before it is tapped, since My Page may fill in after its
            // view exists.
            waitFor(myPage) { shows(it, "My downloads") }
            tap(myPage, "My downloads")
            val downloads = waitFor { (activity.topModule as? OfflineDownloadsModule)?.view }
            waitFor(downloads) { shows(it, "Eibsee viewpoint") }
        }
    }
}
