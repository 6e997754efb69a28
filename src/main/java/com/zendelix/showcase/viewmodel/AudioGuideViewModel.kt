/*
 * Watches the shared location feed and, each time the user has moved far enough, searches the area
 * around them and keeps only audio-guide items. The last search location throttles new searches,
 * and a failed search clears it so the next fix retries.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.zendelix.livedata.LiveDataProvider
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.content.audioguide.player.AudioGuideItems
import com.zendelix.showcase.framework.geo.LocationConverter

/**
 * The ids of the content with audio around the user's location, searched through the SDK
 * whenever the user has moved on; empty until a location is known.
 */
class AudioGuideViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    /**
     * Where the last search started; while it is null, the next location searches whatever the
     * distance.
     */
    private var searchedAt: Location? = null

    val nearbyItems: LiveData<List<String>> = MediatorLiveData<List<String>>().apply {
        value = emptyList()
        // Null locations are skipped. Each non-null one goes to search, which decides whether to
        // query.
        addSource(LiveDataProvider.get(application)) { location -> location?.let { search(this, it) } }
    }

    private fun search(target: MediatorLiveData<List<String>>, location: Location) {
        val last = searchedAt
        // A move of 80 m from the last search point returns here, while 150 m searches again.
        if (last != null && last.distanceTo(location) < SEARCH_AGAIN_METERS) {
            return
        }
        // Set before the request, so fixes that arrive while it runs are measured against this
        // point.
        searchedAt = location
        val area = BoundingBox.builder()
                .points(listOf(LocationConverter.toApiLocation(location)))
                .padding(NEARBY_METERS)
                .build()
        val query = FilterQueryX.builder().boundingBox(area).build()
        oax.util().block(Block<List<String>?> {
            val snippets = oax.contents().search(query, 0, MAX_ITEMS).sync()?.results ?: return@Block null
            // Each hit is loaded in full, one after another. Misses and items without an id drop
            // out before the audio-guide check.
            snippets.mapNotNull { snippet -> snippet.id?.let { oax.contents().loadOoi(it).sync() } }
                    .filter { AudioGuideItems.isAudioGuideSnippet(it) }
                    .map { it.id }
        }).async { ids ->
            if (ids != null) {
                target.value = ids
            } else {
                // the next location tries again
                searchedAt = null
            }
        }
    }

    override fun onCleared() {
        oax.cancel()
    }

    private companion object {
        const val NEARBY_METERS = 2000L
        const val SEARCH_AGAIN_METERS = 100f
        const val MAX_ITEMS = 50
    }
}
