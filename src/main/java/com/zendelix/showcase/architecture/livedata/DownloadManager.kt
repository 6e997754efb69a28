package com.zendelix.showcase.architecture.livedata

import android.app.Application
import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.showcase.architecture.model.OfflineState
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.DownloadStateReceiver
import com.zendelix.showcase.offline.OfflineUtils

/**
 * The app-wide [OfflineState]: which objects this device holds offline, read from the offline
 * regions' metadata, and which object SaveOfflineService is downloading. It follows the service's
 * broadcasts while it is observed.
 */
class DownloadManager private constructor(application: Application) : OaxLiveData<OfflineState>(application) {

    /**
     * Holds at most one id: the progress of a new download replaces it.
     */
    private var queued: Set<String> = emptySet()

    private val receiver = object : DownloadStateReceiver() {
        override fun onProgress(downloadState: DownloadState) {
            val ooiId = downloadState.ooiId ?: return
            // Further progress of the known download does not reload; only the first report of a
            // new id does.
            if (!queued.contains(ooiId)) {
                queued = setOf(ooiId)
                load()
            }
        }

        override fun onSuccess(downloadState: DownloadState) = finished()

        override fun onCancelled(downloadState: DownloadState) = finished()

        override fun onFailure(downloadState: DownloadState) = finished()
    }

    /**
     * Success, cancel and failure all end the download and read the regions again, since they may
     * have changed.
     */
    private fun finished() {
        queued = emptySet()
        load()
    }

    override fun load() {
        OfflineManager.getInstance(getApplication()).listOfflineRegions(object : OfflineUtils.ListRegionsCallback() {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                val regions = HashMap<String, Long>()
                offlineRegions?.forEach { region ->
                    val ooiId = OfflineUtils.readRegionMetadata(region)
                        ?.path("offline_map")?.path("relatedObject")?.path("id")?.asText(null)
                    if (ooiId != null) {
                        // When several regions name the same object, the last one listed wins.
                        regions[ooiId] = region.getID()
                    }
                }
                // An answer that arrives after stop is dropped.
                if (isStarted()) {
                    value = OfflineState(regions, queued)
                }
            }
        })
    }

    override fun onActive() {
        super.onActive()
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(receiver, DownloadStateReceiver.intentFilter())
    }

    override fun onInactive() {
        super.onInactive()
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver)
    }

    companion object {
        private var instance: DownloadManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(application: Application): DownloadManager {
            // A manager made for another Application object is replaced, not shared.
            return instance?.takeIf { it.getApplication() === application }
                ?: DownloadManager(application).also { instance = it }
        }

        /** Whether the object is saved offline, after the latest state of the app's manager. */
        @JvmStatic
        fun isDownloaded(context: Context, ooiId: String?): Boolean =
            getInstance(context.applicationContext as Application).value?.isDownloaded(ooiId) == true

        /** The id of the offline region that holds the object, null when none does. */
        @JvmStatic
        fun getDownloadId(context: Context, ooiId: String?): String? =
            getInstance(context.applicationContext as Application).value?.regionId(ooiId)?.toString()

        /** How many objects are saved offline, after the latest state of the app's manager; null before it is known. */
        @JvmStatic
        fun downloadCount(context: Context): Int? =
            getInstance(context.applicationContext as Application).value?.downloadCount
    }
}
