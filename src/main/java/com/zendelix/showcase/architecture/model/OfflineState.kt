package com.zendelix.showcase.architecture.model

/**
 * The objects saved for offline use on this device, with the offline region that holds each, and
 * the objects whose download is running.
 */
class OfflineState(
    private val downloadedRegions: Map<String, Long>,
    private val queued: Set<String>
) {
    /**
     * An object still downloading does not count as saved, even though a region for it already
     * exists.
     */
    fun isDownloaded(ooiId: String?): Boolean = downloadedRegions.containsKey(ooiId) && !isQueued(ooiId)

    fun isQueued(ooiId: String?): Boolean = queued.contains(ooiId)

    fun regionId(ooiId: String?): Long? = downloadedRegions[ooiId]

    val downloadCount: Int
        get() = downloadedRegions.size
}
