package com.zendelix.showcase.architecture.livedata

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Track
import java.util.UUID
import kotlin.math.roundToInt

/**
 * The track of a recording session. Without a track id a new track is made from the extras
 * ("title", "category_id", "category_title", "allowed_to_sync"); with one, the stored track is
 * continued. [update] changes the value, [save] stores it in the SDK's tracks repository. While
 * observed, a local broadcast matching one of the filters reloads the stored track.
 */
class TrackLiveData(
    application: Application,
    private val trackId: String?,
    private val extras: Bundle,
    private val updateFilters: Array<IntentFilter>
) : OaxLiveData<Track>(application) {

    /**
     * Set from the stored track and preferred over trackId, so a new track is read from the store
     * once it is saved.
     */
    private var savedId: String? = null

    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            load()
        }
    }

    override fun load() {
        val id = savedId ?: trackId
        if (id == null) {
            // A track with no stored copy is made fresh, with a new random id on each call.
            value = newTrack()
            return
        }
        RepositoryManager.instance(getApplication()).tracks.loadTrack(id).async { track: Track? ->
            if (track != null) {
                savedId = track.id
            }
            // A failed read sets null, which ends isActive.
            value = track
        }
    }

    private fun newTrack(): Track {
        val category = CategoryTree.builder()
            .id(extras.getString("category_id"))
            .title(extras.getString("category_title"))
            .ooiType(OoiType.TRACK)
            .build()
        val builder = Track.builder()
            .id(UUID.randomUUID().toString())
            .title(extras.getString("title"))
            .category(category)
        // Syncing is allowed unless the extras say otherwise.
        return SyncUtils.setIsAllowedToSync(builder, extras.getBoolean("allowed_to_sync", true)).build()
    }

    /** The id under which the track is stored, null before the first [save]. */
    fun getSavedId(): String? = savedId

    /** True while the session holds a track. */
    fun isActive(): Boolean = isStarted() && value != null

    fun update(track: Track) {
        value = track
    }

    /** Adds the image to the track; false without a track. */
    fun addImage(image: Image): Boolean {
        val track = value ?: return false
        // The track is rebuilt, not changed in place, so observers get a new value.
        value = track.newBuilder().images(track.images + image).build()
        return true
    }

    /**
     * Stores the track. With [updateMetrics] its metrics are first taken from the path's summary;
     * with [keepStored] the stored track becomes the value. [onSaveDone] runs once it is stored.
     */
    fun save(updateMetrics: Boolean, keepStored: Boolean, onSaveDone: (() -> Unit)?) {
        // Without a track nothing is stored and onSaveDone is not called.
        val current = value ?: return
        var track = current
        val summary = track.path?.meta?.summary
        if (updateMetrics && summary != null) {
            track = track.newBuilder()
                .metrics((track.metrics?.newBuilder() ?: Metrics.builder()).length(summary.trackDistance.roundToInt()).build())
                .build()
        }
        RepositoryManager.instance(getApplication()).tracks.saveTrack(track).async { stored: Track? ->
            if (stored != null) {
                savedId = stored.id
                // a change made while storing stays the value
                if (keepStored && value === current) {
                    value = stored
                }
            }
            // Runs also when storing failed.
            onSaveDone?.invoke()
        }
    }

    override fun onActive() {
        super.onActive()
        val broadcastManager = LocalBroadcastManager.getInstance(getApplication())
        for (filter in updateFilters) {
            // One receiver under several filters; the single unregister in onInactive removes it
            // from all of them.
            broadcastManager.registerReceiver(updateReceiver, filter)
        }
    }

    override fun onInactive() {
        super.onInactive()
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(updateReceiver)
    }
}
