package com.zendelix.showcase.offline

import android.content.Context
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion

/**
 * Removes objects kept offline from the device: the offline regions saved under the given offline
 * map ids (see OfflineRepository) are deleted, with their entries in the device's list.
 */
object OfflineContentRemover {

    @JvmStatic
    fun remove(context: Context?, offlineMapIds: List<String>) {
        // Without a context or ids there is nothing to match, so the regions are not listed at
        // all.
        if (context == null || offlineMapIds.isEmpty()) return
        // The listing answers later, so the callback holds the application context rather than a
        // screen's.
        val appContext = context.applicationContext
        OfflineManager.getInstance(appContext).listOfflineRegions(object : OfflineUtils.ListRegionsCallback() {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                // A region whose metadata cannot be read, or lacks offline_map.id, matches no id
                // and is kept.
                val regionIds = offlineRegions.orEmpty()
                    .filter { region ->
                        OfflineUtils.readRegionMetadata(region)?.path("offline_map")?.path("id")?.asText(null) in offlineMapIds
                    }
                    .map { it.getID().toString() }
                OfflineUtils.deleteRegionsByIds(appContext, regionIds)
            }
        })
    }
}
