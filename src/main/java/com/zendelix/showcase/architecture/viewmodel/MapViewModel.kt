package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.framework.sensor.CompassSensor
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.ISuggestionAction
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.showcase.architecture.model.ContentItem
import com.zendelix.showcase.architecture.model.layer.ContentLayer
import com.zendelix.showcase.data.repository.MapStyleStore
import com.zendelix.showcase.framework.geo.LocationConverter
import com.zendelix.showcase.map.content.MarkerManager
import com.zendelix.showcase.map.style.MapCatalog
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.DownloadStateReceiver
import com.zendelix.showcase.offline.OfflineUtils
import com.zendelix.showcase.viewmodel.TrackRecordingData

/**
 * The main map's state, shared by the activity's screens: the map catalog, the content on the
 * map (its marker manager), the device heading while someone watches it, the last camera, and
 * the map areas saved on the device; the content that the screens put on it and where they send it.
 */
class MapViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One manager for the model's life. It is set again (see notifyMarkersChanged) to tell
     * observers it changed.
     */
    private val markerManager = MutableLiveData(MarkerManager())

    /**
     * No value until the first setCamera.
     */
    private val camera = MutableLiveData<Pair<Double, LatLngBounds>>()

    /**
     * Empty until the first listing answers; replaced whole by each listing.
     */
    private var contentLayers: List<ContentLayer> = emptyList()

    private val suggestion = MutableLiveData<Suggestion?>()

    /** The heading from the compass sensor, read only while observed. */
    private val selectedContent = object : LiveData<ContentItem>(), CompassSensor.CompassListener {
        // Registered only while the LiveData has active observers, so the sensor is off while
        // nobody watches.
        private val compass = CompassSensor.create(application)

        override fun onActive() = compass.register(this)

        override fun onInactive() = compass.unregister(this)

        override fun onHeadingChanged(heading: Int, pitch: Float, roll: Float, accuracy: Int) {
            // The integer heading is stored as a float together with its accuracy.
            value = ContentItem(heading.toFloat(), accuracy)
        }
    }

    private val oax = OAX(application)

    /**
     * Starts idle; only load changes it.
     */
    private val loadingStateData = MutableLiveData(TrackRecordingData.LoadingState.IDLE)

    private val mapTargetData = MutableLiveData<TrackRecordingData.MapTarget>()

    /** The ids of the snippets that the screens put on the map through this model. */
    private var shownIds: List<String> = emptyList()

    /** Whether content that a screen asked for is loading, loaded, or failed to load. */
    val loadingState: LiveData<TrackRecordingData.LoadingState>
        get() = loadingStateData

    /** Where the map is to move next. */
    val mapTarget: LiveData<TrackRecordingData.MapTarget>
        get() = mapTargetData

    /** A finished download saved another area: the map learns it. */
    private val downloadReceiver = object : DownloadStateReceiver() {
        // Only a finished download changes the saved areas, so only success lists them again.
        override fun onProgress(downloadState: DownloadState) {}
        override fun onSuccess(downloadState: DownloadState) = reloadContentLayers()
        override fun onCancelled(downloadState: DownloadState) {}
        override fun onFailure(downloadState: DownloadState) {}
    }

    /**
     * Lists the saved areas once at start. The receiver then lists them again after each finished
     * download until onCleared.
     */
    init {
        reloadContentLayers()
        LocalBroadcastManager.getInstance(application).registerReceiver(downloadReceiver, DownloadStateReceiver.intentFilter())
    }

    fun getMapCatalog(): LiveData<MapCatalog> = MapStyleStore.getCatalog(getApplication())

    fun getMarkerManager(): LiveData<MarkerManager> = markerManager

    fun getSelectedContent(): LiveData<ContentItem> = selectedContent

    /** The zoom and visible bounds of the main map, last seen. */
    fun getCamera(): LiveData<Pair<Double, LatLngBounds>> = camera

    fun setCamera(zoom: Double, bounds: LatLngBounds) {
        camera.value = zoom to bounds
    }

    /** The maps hear that the marker manager's content changed and bring themselves up to date. */
    fun notifyMarkersChanged() {
        // LiveData sends a set value to its observers even when it is the same object; setValue
        // must run on the main thread.
        markerManager.value = markerManager.value
    }

    /** The search suggestion (place, coordinate, region ...) that the map is to show. */
    fun getSuggestion(): LiveData<Suggestion?> = suggestion

    /** Whether map areas are saved on the device, so the map can be used offline. */
    fun isOfflineAvailable(): Boolean = contentLayers.isNotEmpty()

    /** The map areas saved on the device, as last listed. */
    fun getContentLayers(): List<ContentLayer> = contentLayers

    fun reloadContentLayers() {
        // The listing answers later; until then isOfflineAvailable and getContentLayers give the
        // previous list.
        OfflineManager.getInstance(getApplication()).listOfflineRegions(object : OfflineUtils.ListRegionsCallback() {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                // Regions that cannot be read as a map area are dropped rather than failing the
                // listing.
                contentLayers = offlineRegions.orEmpty().mapNotNull { toContentLayer(it) }
            }
        })
    }

    private fun toContentLayer(region: OfflineRegion): ContentLayer? {
        // A region without an "offline_map" entry in its metadata is not one of these areas.
        val metadata = OfflineUtils.readRegionMetadata(region)?.get("offline_map") ?: return null
        // Metadata that does not map to OfflineMap gives null instead of throwing, and the region
        // is skipped.
        val offlineMap = runCatching { ObjectMappers.getSharedMapper().treeToValue(metadata, OfflineMap::class.java) }.getOrNull()
        val config = offlineMap?.mapConfig ?: return null
        // Without bounds the area cannot be placed, so it is skipped.
        val bounds = region.definition?.bounds ?: return null
        return ContentLayer(config.name, config.style, LocationConverter.toBoundingBox(bounds))
    }

    /**
     * Puts the snippets on the map in place of the ones shown before (the values are what is drawn
     * for each), and moves the map to the box when one is given.
     */
    fun showSnippets(overlays: Map<out OoiSnippet, Any?>, bbox: BoundingBox?) {
        show(overlays.keys.toList())
        // Without a box the map stays where it is.
        if (bbox != null) {
            mapTargetData.value = TrackRecordingData.MapTarget(bbox, null)
        }
    }

    /** Puts the objects on the map in place of the ones shown before. */
    fun showOoi(oois: List<OoiSnippet>) {
        show(oois)
    }

    /** Takes what the screens put on the map off it. */
    fun clearSelection() {
        show(emptyList())
    }

    /**
     * Moves the map to the suggested place; a suggested object is loaded and shown on the map.
     */
    fun setSuggestion(suggestion: Suggestion?) {
        // Stored before the action runs. Null clears the suggestion and moves nothing.
        this.suggestion.value = suggestion
        suggestion?.apply(object : ISuggestionAction {
            // Search and enter-coordinates suggestions leave the map where it is.
            override fun handle(suggestion: SearchSuggestion) {}

            override fun handle(suggestion: CoordinateSuggestion) = moveTo(null, suggestion.point)

            override fun handle(suggestion: LocationSuggestion) = moveTo(null, suggestion.point)

            override fun handle(suggestion: OoiSuggestion) {
                moveTo(suggestion.bbox, suggestion.point)
                // An object suggestion without an id only moves the map.
                suggestion.id?.let { load(it) }
            }

            override fun handle(suggestion: EnterCoordinatesSuggestion) {}
        })
    }

    fun showSuggestion(suggestion: Suggestion) = setSuggestion(suggestion)

    private fun moveTo(bounds: BoundingBox?, location: ApiLocation?) {
        // With neither bounds nor a place, the last target stays.
        if (bounds != null || location != null) {
            mapTargetData.value = TrackRecordingData.MapTarget(bounds, location)
        }
    }

    private fun load(id: String) {
        // Busy until the load answers. Success returns to idle; a failed load shows error and
        // leaves the map's content as it was.
        loadingStateData.value = TrackRecordingData.LoadingState.BUSY
        oax.contents().loadOoi(id).async { detailed ->
            if (detailed != null) {
                show(listOf(detailed))
                loadingStateData.value = TrackRecordingData.LoadingState.IDLE
            } else {
                loadingStateData.value = TrackRecordingData.LoadingState.ERROR
            }
        }
    }

    private fun show(snippets: List<OoiSnippet>) {
        // Without a manager nothing changes, and the earlier ids stay recorded.
        val manager = markerManager.value ?: return
        val transaction = manager.beginTransaction()
        // The earlier ones are removed in the same transaction, so the new list replaces them
        // instead of adding to them.
        shownIds.forEach { transaction.remove(it) }
        snippets.forEach { transaction.add(it) }
        transaction.commit(getApplication(), "MapViewModel#show()")
        // Snippets without an id are not recorded, so a later show cannot take them off.
        shownIds = snippets.mapNotNull { it.id }
        notifyMarkersChanged()
    }

    override fun onCleared() {
        // Unregisters the receiver registered in init.
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(downloadReceiver)
        oax.cancel()
    }
}
