package com.zendelix.showcase.data.repository

import android.content.Context
import com.zendelix.sdk.api.sync.RepositoryManager

/**
 * Which objects are kept on the device: an object is kept offline when an offline map was saved
 * for it (SaveOfflineService with its id).
 */
object OfflineRepository {

    /**
     * True exactly when findOfflineId finds a map.
     */
    @JvmStatic
    fun isSaved(context: Context, ooiId: String?): Boolean = findOfflineId(context, ooiId) != null

    /** @return the id of the offline map saved for the object, or null when there is none */
    @JvmStatic
    fun findOfflineId(context: Context, ooiId: String?): String? {
        // An object without id has no offline map, so the lookup is skipped.
        ooiId ?: return null
        return RepositoryManager.instance(context).getOfflineMaps().findOfflineMapForOoi(ooiId).sync()?.id
    }
}
