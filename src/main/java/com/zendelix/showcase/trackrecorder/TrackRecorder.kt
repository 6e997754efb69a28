/*
 * Turns data-collector callbacks from the route course manager into a growing recorded Track, held
 * by a TrackLiveData session, and merges it with an optional template route into RecordingState
 * values. startRecording must run first, because it creates the session and the mediator LiveData
 * that the template switching, template application and location handling all write into. Each
 * location update rewrites the last two path segments: a growing current segment and a one-point
 * trailing segment. It then recomputes the metrics from the path summary, while pausing and
 * stopping trim the trailing segment and save. Templates come from TemplateLoader, which loads the
 * ooi, its category tree and, in navigation mode, a routed GeoJson; its result sets the route
 * matcher and the track category. Segment addresses are geocoded asynchronously and written back
 * by segment id once the lookup finishes.
 */
package com.zendelix.showcase.trackrecorder

import android.app.Application
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.datacollector.DataCollector.CollectorListener
import com.zendelix.datacollector.DataCollector.CollectorState
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.geocoder.AndroidGeocoder
import com.zendelix.geocoder.FallbackGeocoder
import com.zendelix.geocoder.GeocodedAddress
import com.zendelix.geocoder.GeocoderChain
import com.zendelix.navigation.NavigationUtils
import com.zendelix.showcase.R
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary
import com.zendelix.sdk.objects.ooi.Distance
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.AppConfig
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.architecture.livedata.EventLiveData
import com.zendelix.showcase.architecture.livedata.MapViewModel
import com.zendelix.showcase.architecture.livedata.OaxLiveData
import com.zendelix.showcase.architecture.livedata.OaxMediatorLiveData
import com.zendelix.showcase.architecture.livedata.TrackLiveData
import com.zendelix.showcase.viewmodel.TrackRecordingData.LoadingState
import com.zendelix.showcase.framework.LogUtils
import com.zendelix.showcase.framework.geo.BuilderUtils
import com.zendelix.showcase.framework.geo.LiveDataUtils
import com.zendelix.showcase.framework.geo.LocationConverter
import com.zendelix.showcase.framework.geo.NumberFormatter
import com.zendelix.showcase.framework.geo.RoutingSourceUtils
import com.zendelix.showcase.framework.geo.indexOfSegment
import com.zendelix.showcase.map.style.MapCatalog
import com.zendelix.showcase.map.style.MapStyle
import com.zendelix.showcase.navigation.NavigationAvailability
import com.zendelix.text.TextBuilder
import com.zendelix.conversion.MapSizeUtils
import java.text.DateFormat
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Controller class that handles the translation between data collector updates and the current
 * Track object.
 */
class TrackRecorder(
    val application: Application,
    private val routeCourseManager: RouteCourseManager
) : CollectorListener, RouteCourseManager.Listener {

    /** Events sent by TrackRecorder. */
    class EditTrackEvent(val type: EditAction, val id: String?) {
        /**
         * The only action is EDIT_TRACK, which is emitted once the save triggered by a STOPPED
         * state has finished, carrying the saved or current track id.
         */
        enum class EditAction {
            EDIT_TRACK
        }
    }

    /** Handling event to use tracking as navigation or template. */
    enum class TemplateMode {
        /**
         * NONE means no template. TEMPLATE uses the ooi geometry as it is, only normalized.
         * NAVIGATION sends the geometry or id to the navigation service and uses the routed
         * result.
         */
        NONE, TEMPLATE, NAVIGATION
    }

    /** Loads the template ooi and prepares its geometry (and category) as [TemplateData]. */
    private class TemplateLoader(
        application: Application,
        val templateMode: TemplateMode,
        val templateId: String,
        private val deleteAfterLoad: Boolean
    ) : OaxLiveData<TemplateData>(application) {

        /**
         * Runs the whole request chain again on every call, including the calls from
         * reloadTemplate. Every failing step short-circuits to an empty result, so the final step
         * publishes null, and the link in switchTemplate turns that into the ERROR loading state.
         */
        override fun load() {
            // Only filled when debug information should be attached to the loaded template
            var debugInput: GeoJson? = null
            // Nothing is requested until a non-null map style with a catalog is delivered, because
            // the routing sources are needed for the navigation query.
            loadMapSources { mapSources: Set<RoutingModule.RoutingSource> ->
                getOax().contents().loadOoi(templateId)
                    .chain { templateOoi: OoiDetailed? ->
                        if (templateOoi == null) {
                            // A missing ooi gives an empty result request instead of a tree
                            // request, so no tree is loaded for it.
                            ResultRequest<Pair<OoiDetailed, CategoryTree>>(null)
                        } else {
                            // Loads the category tree for the ooi's own type. A null tree maps to
                            // a null pair, which ends the chain with no data.
                            getOax().routing().loadTree(templateOoi.getType())
                                .transform { tree: CategoryTree? -> tree?.let { Pair(templateOoi, it) } }
                        }
                    }
                    .chain { templateOoiAndTree: Pair<OoiDetailed, CategoryTree> ->
                        val geoJson: GeoJson = when (templateOoiAndTree.first.getType()) {
                            // Only tours and tracks provide geometry here. Any other ooi type ends
                            // the chain with an empty result.
                            OoiType.TOUR -> (templateOoiAndTree.first as Tour).getGeoJson()
                            OoiType.TRACK -> (templateOoiAndTree.first as Track).getGeoJson()
                            else -> return@chain ResultRequest<Pair<GeoJsonFeatureCollection, CategoryTree>>(null)
                        }
                        // The ooi and its tree are unpacked only after the geometry was found, so
                        // the category lookup below works on a known tour or track.
                        val templateOoi: OoiDetailed = templateOoiAndTree.first
                        val tree: CategoryTree = templateOoiAndTree.second
                        // The template's category id must exist in the loaded tree; otherwise the
                        // template is treated as failed.
                        val category: CategoryTree = tree.findCategory(templateOoi.getCategory().getId())
                            ?: return@chain ResultRequest<Pair<GeoJsonFeatureCollection, CategoryTree>>(null)

                        // The raw input geometry is kept for debugging only when navigation is
                        // available and the session manager reports debug mode.
                        if (NavigationAvailability.isAvailable(getApplication())) {
                            if (OAApplication.getSessionManager(getApplication())?.isDebugEnabled() == true) {
                                debugInput = geoJson
                            }
                        }

                        // Navigation mode builds its query from the map's routing sources and the
                        // category's routing profile and default speed. The speed and profile may
                        // be null when the category has no routing block.
                        if (templateMode == TemplateMode.NAVIGATION) {
                            // Falls back to false when no session manager is available.
                            val skipSnapToNetwork: Boolean =
                                OAApplication.getSessionManager(getApplication().applicationContext)?.isSkipSnapToNetworkEnabled() ?: false
                            val queryBuilder: NavigationQuery.Builder = NavigationQuery.builder()
                                .sources(mapSources)
                                .profile(category.getRouting()?.getRoutingProfile())
                                .speed(category.getRouting()?.getSpeed()?.getDefault())
                                .skipSnapToNetwork(skipSnapToNetwork)
                                .fallbackLanguageCode(NavigationUtils.fallbackLanguage(getApplication()))
                            // The quantity format is set only when one is configured; otherwise
                            // the builder keeps its default.
                            val quantityFormat: FilterQuery.QuantityFormat? =
                                NavigationUtils.navigationQuantityFormat(getApplication().applicationContext)
                            if (quantityFormat != null) {
                                queryBuilder.quantityFormat(quantityFormat)
                            }
                            // This query is the base for all three request variants below.
                            val query: NavigationQuery = queryBuilder.build()

                            // Owned content that is not yet synced cannot be resolved by id on the
                            // server, so its geometry is sent instead. Synced owned content and
                            // foreign content are both requested by id.
                            if (RepositoryManager.instance(getApplication()).utils().isOwnedContent(templateOoi)) {
                                if (RepositoryManager.instance(getApplication()).utils().isUnsyncedContent(templateOoi)) {
                                    // Unsynced content can't be loaded by id, so the geometry itself is sent
                                    val unsyncedQuery: NavigationQuery = if (NavigationUtils.containsCrossingFeatures(geoJson))
                                        query.newBuilder().skipSnapToNetwork(true).build()
                                    else
                                        query.newBuilder().skipSnapToNetwork(false).build()
                                    getOax().navigation().loadNavigationGeoJson(geoJson, unsyncedQuery)
                                        .transform { result: GeoJsonFeatureCollection? -> result?.let { Pair(it, category) } }
                                } else {
                                    getOax().navigation().loadNavigationGeoJson(templateOoi.getId(), query)
                                        .transform { result: GeoJsonFeatureCollection? -> result?.let { Pair(it, category) } }
                                }
                            } else {
                                getOax().navigation().loadNavigationGeoJson(templateOoi.getId(), query)
                                    .transform { result: GeoJsonFeatureCollection? -> result?.let { Pair(it, category) } }
                            }
                        } else {
                            // TEMPLATE mode needs no network request; the ooi geometry is
                            // normalized and paired with the category directly.
                            ResultRequest(Pair(GeoJsonUtils.normalize(geoJson), category))
                        }
                    }
                    .async { result: Pair<GeoJsonFeatureCollection, CategoryTree>? ->
                        if (result?.first == null) {
                            setValue(null)
                            return@async
                        }
                        var geoJson: GeoJsonFeatureCollection = result.first
                        val tree: CategoryTree = result.second
                        // In debug mode the result collection carries the input route, routing
                        // profile, default speed and comma-joined source names as extra
                        // properties, for comparing input with output. Here tree is the found
                        // category, not the whole tree.
                        if (debugInput != null) {
                            geoJson = geoJson.newBuilder()
                                .set("inputRoute", debugInput)
                                .set("inputProfile", tree.getRouting()?.getRoutingProfile())
                                .set("inputSpeed", tree.getRouting()?.getSpeed()?.getDefault())
                                .set("inputSources", mapSources.joinToString(",") { it.name })
                                .build()
                        }
                        // The value is published before any deletion, so the template is applied
                        // even when the source ooi is removed right afterwards.
                        setValue(TemplateData(geoJson, tree))

                        // The id is deleted from both the track and the tour repository. The ?.
                        // skips the async call when deleteByIds returns null, and no callback is
                        // passed.
                        if (deleteAfterLoad) {
                            RepositoryManager.instance(getApplication()).getTracks()
                                .deleteByIds(CollectionUtils.wrap(templateId))?.async(null)
                            RepositoryManager.instance(getApplication()).getTours()
                                .deleteByIds(CollectionUtils.wrap(templateId))?.async(null)
                        }
                    }
            }
        }

        /** Resolves the routing sources of the current map style and passes them to [onLoaded]. */
        private fun loadMapSources(onLoaded: (Set<RoutingModule.RoutingSource>) -> Unit) {
            // Observes the map view model's current style, so the sources follow whatever map
            // style is active.
            LiveDataUtils.observe(MapViewModel.get(getApplication()), object : Observer<MapStyle?> {
                override fun onChanged(mapStyle: MapStyle?) {
                    // A null style or a style without a catalog is ignored; onLoaded is not called
                    // until a later emission provides both.
                    if (mapStyle == null) {
                        return
                    }
                    val catalog: MapCatalog = mapStyle.getCatalog(getApplication()) ?: return
                    // The routing sources derived from the catalog decide which networks the
                    // navigation query routes on.
                    onLoaded(RoutingSourceUtils.getRoutingSources(catalog))
                }
            })
        }
    }

    /** Output data object. */
    class RecordingState(
        val track: Track?,
        val template: GeoJsonFeatureCollection?
    )

    /** Data object internally used while loading & preparing the input data. */
    class TemplateData(
        val featureCollection: GeoJsonFeatureCollection,
        val category: CategoryTree
    )

    /**
     * Null before startRecording and after release. Its value is the live Track that every edit
     * method reads, rebuilds through a builder and writes back with update.
     */
    private var trackSession: TrackLiveData? = null
    /**
     * Merges the track session and the current template loader into RecordingState. Being non-null
     * is the precondition for switchTemplate and applyTemplateResult.
     */
    private var recordingLiveData: OaxMediatorLiveData<RecordingState>? = null
    /**
     * Carries the edit request emitted after a recording stops.
     */
    private val editTrackEvents: EventLiveData<EditTrackEvent> = EventLiveData<EditTrackEvent>()
    /**
     * Makes sure a matching two-minute mark triggers at most one save, even if several data
     * updates fall into the same second. It is reset by the first update outside the mark.
     */
    private var saveScheduled = false
    /**
     * Null when no template is active. It is swapped only inside switchTemplate, and its mode and
     * id decide whether a new request is a no-op.
     */
    private var templateLoader: TemplateLoader? = null
    /**
     * Starts IDLE. It is BUSY while a loader runs, and ERROR or IDLE once the link callback
     * receives the result.
     */
    private val templateState: MutableLiveData<LoadingState> = MutableLiveData<LoadingState>().apply { value = (LoadingState.IDLE) }
    /**
     * Used for the category tree load and for geocoding. release cancels its pending requests.
     */
    private val oax: OAX = OAX(application)

    /**
     * Collector totals at the last appendCurrentSegment. onLocationsUpdated subtracts them to get
     * the values of the current segment alone.
     */
    private var lastBundle: DataCollectorBundle? = null
    /**
     * Location list at the last segment append. Its size tells onLocationsUpdated how many
     * incoming locations are already part of the track.
     */
    private var lastLocations: List<Location>? = null

    /**
     * Tries the Android geocoder first and then the fallback geocoder.
     */
    private val locationProcessor: GeocoderChain = GeocoderChain.create()
        .add(AndroidGeocoder(application))
        .add(FallbackGeocoder())
    /**
     * Placeholder track category with an empty title and the default routing. onDefaultTreeLoaded
     * replaces it only while currentCategory still equals this instance.
     */
    private val defaultCategory: CategoryTree = CategoryTree.builder()
        .id("5643")
        .title("")
        .ooiType(OoiType.TRACK)
        .routing(RoutingModule.DEFAULT_ROUTING)
        .build()
    /**
     * Written into the session extras at start, into the track on every trim, and replaced by
     * template categories and by the default tree's first leaf.
     */
    private var currentCategory: CategoryTree = defaultCategory

    /**
     * Read once at construction; buildStatsText uses it to decide whether debug statistics are
     * produced.
     */
    private var appSettings: AppConfig? = OAApplication.getSessionManager(application)

    /**
     * Starts the track category tree load, whose result may replace the default category, and
     * subscribes to collector and route callbacks. release undoes both subscriptions.
     */
    init {
        oax.routing().loadTree(OoiType.TRACK).async { tree: CategoryTree? ->
            onDefaultTreeLoaded(tree)
        }
        // The same object is registered once per listener interface, so it receives both collector
        // events and route events.
        routeCourseManager.registerListener(this as CollectorListener)
        routeCourseManager.registerListener(this as RouteCourseManager.Listener)
    }

    /**
     * Exposes the mutable event stream as read-only LiveData.
     */
    fun getEditTrackEvents(): LiveData<EditTrackEvent>
    {
        return editTrackEvents
    }

    /**
     * Callers observe this to show BUSY, IDLE or ERROR for the template load.
     */
    fun getTemplateState(): LiveData<LoadingState> {
        return templateState;
    }

    /**
     * Goes through switchTemplate with a null id: the loader is stopped, the state becomes IDLE
     * and the template and route matcher are cleared. Like every template call, it needs
     * startRecording first.
     */
    fun clearTemplate() {
        switchTemplate(TemplateMode.NONE, null)
    }

    /** Shortcut to set up & immediately enable the template loader. */
    fun startTemplate(mode: TemplateMode, id: String, deleteAfterLoad: Boolean) {
        // Passes everything to switchTemplate; the loader starts immediately when the id differs
        // from the active one.
        switchTemplate(mode, id, deleteAfterLoad)
    }

    /**
     * Call-through-method that decides if templateLoader should be replaced or not and then either
     * starts loading or just resets templateLoader and state LiveData.
     *
     * This helper must only be called from the public API methods!
     */
    private fun switchTemplate(
        mode: TemplateMode,
        id: String?,
        // whether the template ooi should be deleted after it was loaded
        deleteAfterLoad: Boolean = false
    ) {
        // Throws IllegalStateException when startRecording has not created the mediator yet.
        checkNotNull(recordingLiveData) { "Method must only be called after track() was called" }

        // stop if nothing to do
        if (templateLoader != null && templateLoader!!.templateMode === mode && templateLoader!!.templateId == id) {
            return
        }

        // modeController is built by its property initializer during construction, so it is ready
        // when this is reached after startRecording.
        modeController.setMode(mode)
        if (templateLoader != null) {
            // The field is cleared first, then the old loader is stopped and unlinked, so a late
            // result from it can no longer reach applyTemplateResult.
            val tl: TemplateLoader = templateLoader!!
            templateLoader = null

            tl.stop()

            recordingLiveData!!.unlink(tl)
        }
        if (id != null) {
            // BUSY is set before the loader starts so observers never see IDLE while a request is
            // running.
            templateState.value = LoadingState.BUSY
            templateLoader = TemplateLoader(application, mode, id, deleteAfterLoad)
            templateLoader!!.start()
        } else {
            // If we don't start the loader its state must be set "by force"
            templateState.value = LoadingState.IDLE
            templateLoader = null
        }

        // Do it even if we don't have a new loader to update our LiveData
        if (templateLoader != null) {
            // Each loader result sets the state (null data becomes ERROR, anything else IDLE) and
            // is then applied to the recording value, route matcher and category.
            recordingLiveData!!.link(templateLoader!!) { data: TemplateData? ->
                templateState.value = (if (data == null) LoadingState.ERROR else LoadingState.IDLE)
                applyTemplateResult(data)
            }
        } else {
            // Simulate IDLE as per above (note that data == null is the same as IDLE)
            applyTemplateResult(null)
        }
    }

    /**
     * Reruns load on the existing loader with the same mode and id. The result arrives through the
     * existing link; without a loader nothing happens.
     */
    fun reloadTemplate() {
        if (templateLoader != null) {
            templateState.value = (LoadingState.BUSY)
            templateLoader!!.load()
        }
    }

    /**
     * Starts the track session & returns the LiveData that emits information about the
     * current track.
     */
    fun startRecording(bearingValue: String?, technicalRouting: Boolean): LiveData<RecordingState> {
        // Calling it again returns the same LiveData and ignores the new bearing and routing
        // arguments.
        if (recordingLiveData != null) {
            return recordingLiveData!!
        }
        // Extras for the new track: a title made from a string resource plus the current date and
        // time, the category known at this moment, and the sync flag set to false.
        val adIntentExtras: Bundle = Bundle()
        adIntentExtras.putString("title", TextBuilder.from(application, R.string.default_title_tracking)
            .append(DateFormat.getDateTimeInstance().format(Date()))
            .build())
        adIntentExtras.putString("category_title", currentCategory.getTitle())
        adIntentExtras.putString("category_id", currentCategory.getId())
        adIntentExtras.putBoolean("allowed_to_sync", false)
        // No intent filters are passed to the session.
        trackSession = TrackLiveData(
            application,
            bearingValue,
            adIntentExtras,
            arrayOf<IntentFilter>()
        )
        // The session starts before it is linked, and every Track value it emits is handed to
        // RecordingResultHandler, which writes it into the mediator.
        trackSession!!.start()
        recordingLiveData = OaxMediatorLiveData<RecordingState>(application)
        recordingLiveData!!.link(trackSession!!, RecordingResultHandler(recordingLiveData!!, this, bearingValue, technicalRouting));
        recordingLiveData!!.start();

        return recordingLiveData!!;
    }

    /** Forwards every track update of the track session to the recording LiveData. */
    private class RecordingResultHandler(
        private val liveData: OaxMediatorLiveData<RecordingState>,
        private val trackRecorder: TrackRecorder,
        private val bearingValue: String?,
        private val technicalRouting: Boolean
    ) : (Track?) -> Unit {

        override fun invoke(track: Track?) {
            // Stores the current track id on every update; a null track stores null.
            TrackingSettings(trackRecorder.application).saveCurrentTrackId(track?.id)
            // Copies the template from the current value so that track updates never drop a loaded
            // template.
            liveData.setValue(RecordingState(track, liveData.getValue()?.template))
        }
    }

    /**
     * Ignored before startRecording, because there is no RecordingState to write into.
     */
    private fun applyTemplateResult(data: TemplateData?) {
        if (recordingLiveData == null) {
            return
        }

        // Template might be null at this point when it was just "cleared" or it failed to load
        routeCourseManager.setRouteMatcher(if (NavigationAvailability.isAvailable(application) && data != null) RouteMatcher(data.featureCollection) else null)
        // Holds the current RecordingState, not the loading-state field of the same name, so its
        // track can be kept.
        val templateState = recordingLiveData!!.getValue()
        val templateLiveDataValue: RecordingState = RecordingState(templateState?.track, data?.featureCollection)
        recordingLiveData!!.setValue(templateLiveDataValue)
        // Update the category only if a template is set
        if (data != null) {
            // The template's category is copied with its ooi type forced to TRACK, since it now
            // classifies the recorded track.
            currentCategory = data.category.newBuilder().ooiType(OoiType.TRACK).build()
            // Only an existing track value is updated. Before the first value, the category waits
            // for the next trim or save.
            if (trackSession?.getValue() != null) {
                updateTrack(trackSession!!.getValue()!!.newBuilder().category(currentCategory).build())
            }
        }
    }

    /**
     * Unregisters both listeners, clears the append bookkeeping, stops the mediator, the session
     * and the loader, and cancels pending requests. Afterwards startRecording builds a fresh
     * session.
     */
    fun release() {
        routeCourseManager.unregisterListener(this as CollectorListener)
        routeCourseManager.unregisterListener(this as RouteCourseManager.Listener)
        lastBundle = null
        lastLocations = null
        if (recordingLiveData != null) {
            recordingLiveData!!.stop()
        }
        recordingLiveData = null
        if (trackSession != null) {
            trackSession!!.stop()
        }
        trackSession = null
        if (templateLoader != null) {
            templateLoader!!.stop()
        }
        templateLoader = null
        oax.cancel()
    }

    fun addImage(image: Image): Boolean {
        // Returns false without a session; otherwise the session decides.
        return trackSession != null && trackSession!!.addImage(image)
    }

    /** Updates the [Track] value of the current [TrackLiveData]. */
    fun updateTrack(data: Track) {
        // Without a session the update is dropped.
        if (trackSession != null) {
            trackSession!!.update(data)
        }
    }

    /**
     * True only while a session exists and reports itself active.
     */
    fun isRecording(): Boolean {
        return (trackSession != null
                && trackSession!!.isActive())
    }

    /**
     * Drops a duplicate trailing point, marks the path as recorded, writes the current category
     * and a bbox into the track and saves it. For example, with segments A, B, C, D where C and D
     * each hold one coordinate 0.05 apart, D is removed; with three or fewer segments nothing is
     * removed.
     */
    private fun trimTrailingSegment(updateMetrics: Boolean = false, onSaveDone: (() -> Unit)? = null) {
        val track: Track? = if (trackSession == null) null else trackSession!!.getValue()
        if (track == null || track.getPath() == null) {
            return;
        }

        val trackBuilder: Track.Builder = track.newBuilder()
        val pathBuilder: TourPath.Builder? = track.getPath()!!.newBuilder()
        // A path without a segment list counts as zero segments, so both lookups below return
        // null.
        val pathListSize: Int = (if (track.getPath()!!.getSegments()
            == null
        ) 0 else track.getPath()!!.getSegments()!!.size)
        // getOrNull makes short lists safe: with one segment the second-to-last index is -1 and
        // yields null.
        val lastPathSegmentPreparedCoordinates: List<ApiLocation>? = track.getPath()!!.getSegments()
            ?.getOrNull(pathListSize - 1)?.asGeoJson()?.joinedCoordinates()
        val secondToLastPathSegmentPreparedCoordinates: List<ApiLocation>? = track.getPath()!!.getSegments()
            ?.getOrNull(pathListSize - 2)?.asGeoJson()?.joinedCoordinates()

        // if the last segment has just one coordinate and the distance to the second to the last segment is less than 0.1 meters then the last segment will be removed before saving
        if (pathListSize > 2
            && lastPathSegmentPreparedCoordinates != null
            && lastPathSegmentPreparedCoordinates.size == 1
            && secondToLastPathSegmentPreparedCoordinates != null
            && secondToLastPathSegmentPreparedCoordinates.size == 1
            && lastPathSegmentPreparedCoordinates.first().distanceTo(secondToLastPathSegmentPreparedCoordinates.first()) <= 0.1f) {
            pathBuilder!!.remove(pathListSize - 1)
        }
        // The path meta is rebuilt with the RECORDED input type before saving.
        pathBuilder!!.meta(BuilderUtils.newBuilder(track.getPath()!!.getMeta()).inputType(InputType.RECORDED).build())

        // Persist the track
        updateTrack(
            trackBuilder
                .category(currentCategory)
                .bbox(track.getPath()!!.getBbox() ?: track.getBbox())
                .path(pathBuilder.build())
                .build()
        )
        // The save runs after update, so it persists the trimmed path. onSaveDone runs after the
        // save.
        if (trackSession != null) {
            trackSession!!.save(updateMetrics, true, onSaveDone)
        }
    }

    /**
     * Reacts to recording state changes:
     *
     * - Started after a pause: a pause segment and a new segment are appended.
     * - Paused: the track is saved.
     * - Stopped: the track is saved and an edit event is sent afterwards.
     *
     * @param previousState
     * @param currentState
     */
    override fun onStateChanged(previousState: CollectorState, currentState: CollectorState) {
        // Only STARTED after PAUSED, PAUSED and STOPPED cause work; other transitions are ignored.
        when (currentState) {
            // On resume from a pause, the trailing segment is replaced by a pause-flagged segment
            // at the latest location and a fresh trailing segment is added. The next location
            // batch then fills the pause segment, which draws the line across the gap.
            CollectorState.STARTED -> if (previousState === CollectorState.PAUSED) {
                appendCurrentSegment(true)
            }
            // A pause saves the trimmed track without recomputing metrics and without a callback.
            CollectorState.PAUSED -> trimTrailingSegment()
            CollectorState.STOPPED -> {
                // A stop saves first. The edit event is sent only in the save callback, so the id
                // it carries refers to the persisted track.
                trimTrailingSegment(false) {
                    // Prefers the id the session saved under and falls back to the track's own id,
                    // which may still be null.
                    val id: String? = if (trackSession?.getSavedId() == null) {
                        trackSession?.getValue()?.getId()
                    } else {
                        trackSession?.getSavedId()
                    }

                    editTrackEvents.setValue(EditTrackEvent(EditTrackEvent.EditAction.EDIT_TRACK, id))
                }
            }
            else -> {}
        }
    }

    /**
     * Handles only the STARTED state and needs a track plus at least two locations. Each batch
     * rewrites the current segment (second to last) and the one-point trailing segment, then
     * rebuilds metrics and texts from the resulting path.
     */
    override fun onLocationsUpdated(newLocations: List<Location>) {
        if (routeCourseManager.getState() !== CollectorState.STARTED) {
            return
        }
        val track: Track? = if (trackSession == null) null else trackSession!!.getValue()
        if (track == null || newLocations.size < 2) {
            return
        }

        var containsMockLocation: Boolean = false
        // pathStartIndex points at the current segment, and the trailing segment sits right after
        // it. With fewer than two segments the index is negative, so the lookups return null and
        // both segments are appended.
        val pathListSize: Int = (if (track.getPath()?.getSegments() == null) 0 else track.getPath()?.getSegments()?.size) ?: 0
        val pathStartIndex = pathListSize - 2

        // compute the number of the same locations from the last update and the number of locations to take over
        // if the last location is the same, it should be added, because of value change
        val sameLocationsCount: Int = (lastLocations?.size ?: 0).coerceAtMost(newLocations.size)
        val newLocationIndex: Int = newLocations.size - sameLocationsCount + 1
        val newLocations2updatedTrack: List<Location> = newLocations.takeLast(newLocationIndex)

        var minimumAltitude: Double? = null
        var maximumAltitude: Double? = null
        var maximumSpeed: Float? = null
        val trackCoordinates: ArrayList<ApiLocation> = ArrayList<ApiLocation>()
        val trackTimestamps: ArrayList<Long?> = ArrayList<Long?>()
        for (updatedLocation: Location in newLocations2updatedTrack) {
            // Set once any location in the batch comes from a mock provider.
            containsMockLocation = containsMockLocation || updatedLocation.isFromMockProvider
            trackCoordinates.add(LocationConverter.toApiLocation(updatedLocation))
            val timeStamp: Long = updatedLocation.time
            // A non-positive fix time is stored as null instead of being dropped.
            trackTimestamps.add(if (timeStamp > 0) timeStamp else null)

            // alt: set them or increase them
            if (updatedLocation.hasAltitude()) {
                // Altitude extremes cover only this batch and stay null if no location has an
                // altitude.
                minimumAltitude = if (minimumAltitude == null) updatedLocation.altitude else min(minimumAltitude.toDouble(), updatedLocation.altitude)
                maximumAltitude = if (maximumAltitude == null) updatedLocation.altitude else max(maximumAltitude.toDouble(), updatedLocation.altitude)
            }

            // speed: increase the maximum
            if (updatedLocation.hasSpeed()) {
                // Maximum speed of this batch in the collector's unit; it is converted to km/h
                // below.
                maximumSpeed = if ((maximumSpeed == null)) updatedLocation.speed else max(maximumSpeed.toFloat(), updatedLocation.speed)
            }
        }

        // should we add the last location of the previous segment manually, wrap up to coordinate lists
        val segmentFromOriginalRoute: Segment? = track.getPath()?.getSegments()?.getOrNull(pathStartIndex - 1)
        val templateLastCoordinate: GeoJsonFeatureCollection? = segmentFromOriginalRoute?.asGeoJson()
        val templateLastLocationCoordinates: List<ApiLocation>? = templateLastCoordinate?.joinedCoordinates()
        val templateLastLocation: ApiLocation? = templateLastLocationCoordinates?.lastOrNull()
        val firstCoordinate: ApiLocation? = trackCoordinates.firstOrNull()

        // we need distance between last known point of the previous segment and first update location
        // if they are close enough nothing to add
        // if straight distance is larger than the threshold add it
        if (templateLastLocation != null && firstCoordinate != null && templateLastLocation.distanceTo(firstCoordinate) > 0.1f) {
            trackCoordinates.add(0, templateLastLocation)
        }

        // Locally maintained totals from the last tracking update
        val localPreviousAscent: Int = if (lastBundle == null) 0 else lastBundle!!.getTotalAscent().roundToInt()
        val localPreviousDescent: Int = if (lastBundle == null) 0 else lastBundle!!.getTotalDescent().roundToInt()
        val localPreviousDistance: Int = if (lastBundle == null) 0 else lastBundle!!.getTotalDistance().roundToInt()
        val localPreviousDuration: Double =
            if (lastBundle == null) 0.0 else MapSizeUtils.time().toSeconds(lastBundle!!.getTrackedMilliseconds())
        val localPreviousMovingTime: Long = (if ((lastBundle == null)) 0L else lastBundle!!.getMovedMilliseconds())
        val localPreviousMovingDistance: Double = (if ((lastBundle == null)) 0.0 else lastBundle!!.getMovedDistance())
        val currentBundle: DataCollectorBundle = routeCourseManager.getLatestData()
        // Moving time and distance accumulated since the last append; the distance is clamped so
        // it never goes negative.
        val currentMovingTime: Long = currentBundle.getMovedMilliseconds() - localPreviousMovingTime
        val currentMovingDistance: Double = (currentBundle.getMovedDistance() - localPreviousMovingDistance).coerceAtLeast(0.0)
        // Average speed of the segment: moving distance divided by moving seconds, or 0.0 without
        // moving time. For example, 120 over 60000 ms gives 120 / 60 = 2.0 before the km/h
        // conversion.
        val currentAverageSpeed: Double = run {
            val currentAverageSpeedMeters =
                if (currentMovingTime > 0)
                    (currentMovingDistance / (MapSizeUtils.time().toSeconds(currentMovingTime)))
                else
                    0.0
            currentAverageSpeedMeters
        }

        // distance computed from meters to Integer in Meters
        val currentAscent = currentBundle.getTotalAscent().roundToInt()
        val currentDescent = currentBundle.getTotalDescent().roundToInt()
        val currentDistance = currentBundle.getTotalDistance().roundToInt()

        // Total duration values in seconds as double
        val currentDuration = MapSizeUtils.time().toSeconds(currentBundle.getTrackedMilliseconds())

        // max speed in km/h as Double
        val currentMaximumSpeed: Double? = if ((maximumSpeed == null)) null else MapSizeUtils.speed().toKmh(maximumSpeed.toDouble());
        // Per-segment values stored as the segment's meta. All differences are clamped at zero,
        // and the altitude extremes come from this batch only.
        val detailsMap: Map<String?, Any?> = mapOf<String?, Any?>(
            Pair<String?, Any?>("ascent", (currentAscent - localPreviousAscent).coerceAtLeast(0)),
            Pair<String?, Any?>("descent", (currentDescent - localPreviousDescent).coerceAtLeast(0)),
            Pair<String?, Any?>("length", (currentDistance - localPreviousDistance).coerceAtLeast(0)),
            Pair<String?, Any?>("duration", (currentDuration - localPreviousDuration).coerceAtLeast(0.0)),
            Pair<String?, Any?>("movingTime", MapSizeUtils.time().toSeconds(currentMovingTime).coerceAtLeast(0.0)),
            Pair<String?, Any?>("averageSpeed", MapSizeUtils.speed().toKmh(currentAverageSpeed)),
            Pair<String?, Any?>("minAltitude", minimumAltitude),
            Pair<String?, Any?>("maxAltitude", maximumAltitude),
            Pair<String?, Any?>("maxSpeed", currentMaximumSpeed)
        )

        // updating Segment by adding new coordinates
        val lineString1: LineString = LineString.builder()
            .coordinates(trackCoordinates)
            .build()
        // Each batch feature carries the times of its locations as properties.
        val newFeature1: GeoJsonFeature = lineString1.asFeature(createTimesNode(trackTimestamps))
        val newCoordinate: GeoJsonFeatureCollection = GeoJsonFeatureCollection.builder()
            .features(listOf(newFeature1))
            .set("meta", detailsMap)
            .build()
        // A missing segment at pathStartIndex means recording just began, so a new segment with a
        // RECORDED meta and a start point is built instead.
        val currentSegment: Segment? = track.getPath()?.getSegments()?.getOrNull(pathStartIndex)
        val isNewCurrentSegment: Boolean = currentSegment == null
        val trackSegment1: Segment =
            if (currentSegment != null) {
                // The existing segment keeps its builder state, including its meta and pause flag,
                // and is built from the new collection.
                currentSegment.newBuilder().from(newCoordinate).build()
            } else {
                val firstLocation: Location? = newLocations2updatedTrack.firstOrNull()
                val newSegment: Segment = Segment.builder()
                    .from(newCoordinate)
                    .meta(
                        Segment.Meta.builder()
                            .point(if (firstLocation == null) null else LocationConverter.toApiLocation(firstLocation))
                            .inputType(InputType.RECORDED)
                            .build()
                    )
                    .build()
                // A new segment gets its address looked up asynchronously from its first location.
                if (firstLocation != null) {
                    resolveSegmentAddress(newSegment, firstLocation)
                }
                newSegment
            }

        // a new segment holding only the latest coordinate follows the current segment
        val newFeature: GeoJsonFeature = LineString.builder()
            .coordinates(listOfNotNull(trackCoordinates.lastOrNull()))
            .build()
            .asFeature(createTimesNode(listOfNotNull(trackTimestamps.lastOrNull())))
        val newPLFeatureCollection: GeoJsonFeatureCollection = GeoJsonFeatureCollection.builder().features(listOf(newFeature)).build()
        val newSegment1: Segment = Segment.builder()
            .from(newPLFeatureCollection)
            .meta(
                Segment.Meta.builder()
                    .point(trackCoordinates.lastOrNull())
                    .inputType(InputType.RECORDED)
                    .build()
            )
            .build()

        // Adding or replacing the segments, adding is done in case of a new track record
        val finalPath: TourPath = if ((isNewCurrentSegment)) {
            BuilderUtils.newBuilder(track.getPath())
                .add(trackSegment1)
                .add(newSegment1)
                .build()
        } else {
            BuilderUtils.newBuilder(track.getPath())
                .replace(pathStartIndex, trackSegment1)
                .replace(pathStartIndex + 1, newSegment1)
                .build()
        }

        // the summary is the only true information
        val updatedSummary: TourPathSummary = finalPath.getMeta().getSummary()
        // Rounded distances, moving and minimal durations divided by 60, and altitudes that
        // default to 0 when the summary has none.
        val metrics: Metrics = BuilderUtils.newBuilder(track.getMetrics())
            .length(updatedSummary.getTrackDistance().roundToInt())
            .distance(
                Distance.builder()
                    .track(updatedSummary.getTrackDistance().roundToInt())
                    .total(updatedSummary.getLength().roundToInt())
                    .build()
            )
            .duration(
                Duration.builder()
                    .moving(updatedSummary.getMovingTime() / 60)
                    .minimal(updatedSummary.getDuration() / 60)
                    .build()
            )
            .elevation(
                Elevation.builder()
                    .ascent(updatedSummary.getAscent().roundToInt())
                    .descent(updatedSummary.getDescent().roundToInt())
                    .maxAltitude((updatedSummary.getMaxAltitude() ?: 0.0).roundToInt())
                    .minAltitude((updatedSummary.getMinAltitude() ?: 0.0).roundToInt())
                    .build()
            )
            .build()

        // creating or setting metrics texts; updating the whole track
        if (trackSession != null) {
            // Writes the path, metrics, debug stats text (null unless debug is enabled), mock flag
            // and raw geometry of all original locations. The track point is taken from the new
            // segment only when the track has none.
            trackSession!!.update(
                track.newBuilder()
                    .path(finalPath)
                    .metrics(metrics)
                    .texts(
                        BuilderUtils.newBuilder(track.getTexts())
                            .shortText(buildStatsText(routeCourseManager.getLatestData()))
                            .build()
                    )  // debug only: short text
                    .set("containsMockLocation", containsMockLocation)
                    .rawGeoJson(
                        LineString.builder()
                            .coordinates(routeCourseManager.getOriginalLocations().map { LocationConverter.toApiLocation(it) })
                            .build()
                    )
                    .point((if (track.getPoint() == null && isNewCurrentSegment) trackSegment1.getMeta().getPoint() else track.getPoint()))
                    .build()
            )
        }

        // Create a new segment if the last segment is a pause line and new coordinates should be added
        if ((lineString1.getCoordinates()?.size ?: 0) >= 2) {
            val isPauseLineAtTheEnd = trackSegment1.getMeta()?.isPauseSegment() == true
            if (isPauseLineAtTheEnd) {
                appendCurrentSegment();
            }
        }
    }

    /**
     * Only STARTED updates count. A save happens when the tracked time in whole seconds is a
     * multiple of 120: 240500 ms gives 240 seconds and saves, while 239999 ms gives 239 seconds
     * and clears saveScheduled.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        if (routeCourseManager.getState() !== CollectorState.STARTED) {
            return
        }
        val isInitialSave = !isRecording() && isRecording()
        val every2minute = data.getTrackedMilliseconds() / 1000 % 120 == 0L // 2 minutes
        if (!isInitialSave && !every2minute) {
            saveScheduled = false
            return
        }

        if (isInitialSave) {
            LogUtils.debug("javaClass", "Initial save of the track object")
        }
        // Only the first update inside a matching second trims and saves; saveScheduled blocks the
        // others until it is reset.
        if (!saveScheduled) {
            trimTrailingSegment()
            saveScheduled = true
        }
        return
    }

    /**
     * A route set to null clears the template through switchTemplate, which requires an active
     * recording.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (newRoute == null) {
            // Clean up loaded template data
            clearTemplate()
        }
    }

    /**
     * Closes the current segment at the latest location: with segments S0, S1 and trailing T, T is
     * replaced by a one-point segment L (pause-flagged if requested) and a new one-point segment N
     * is added, giving S0, S1, L, N. L then becomes the current segment for the next batches.
     */
    fun appendCurrentSegment(isPauseLine: Boolean = false): Segment? {
        var track: Track? = if (trackSession == null) null else trackSession!!.getValue()
        if (track == null) {
            return null
        }
        val pathSegmentList: List<Segment?>? =
            if (track.getPath() == null || track.getPath()!!.getSegments() == null)
                null
            else
                track.getPath()!!.getSegments()
        val pathSegmentListSize: Int = (if (pathSegmentList == null) 0 else pathSegmentList.size)
        // At least a current and a trailing segment must exist; otherwise nothing is appended and
        // null is returned.
        if (pathSegmentListSize < 2) {
            return null
        }
        val newBundle: DataCollectorBundle = routeCourseManager.getLatestData()
        val newLocations: List<Location> = routeCourseManager.getLatestLocations()
        // Without any latest location there is no point to start from, so nothing changes.
        val latestLocation: Location = newLocations.lastOrNull() ?: return null
        val latestAPILocation: ApiLocation = LocationConverter.toApiLocation(latestLocation)
        val previousCoordinate: List<ApiLocation> = listOf(
            latestAPILocation
        )

        // The fix time is a non-null Long, so this list always holds exactly one element.
        val previousTimestamp: List<Long> = listOfNotNull(latestLocation.time)

        val lineString: LineString =
            LineString.builder()
                .coordinates(previousCoordinate)
                .build()

        val newFeature: GeoJsonFeature = lineString
            .asFeature(createTimesNode(previousTimestamp))
        val newPLFeatureCollection: GeoJsonFeatureCollection =
            GeoJsonFeatureCollection.builder()
                .features(listOf(newFeature))
                .build()
        // replaces the last segment of the path
        val lastSegment: Segment = Segment.builder().from(newPLFeatureCollection)
            .meta(
                Segment.Meta.builder()
                    .point(latestAPILocation)
                    .inputType(InputType.RECORDED)
                    .isPauseSegment(isPauseLine)
                    .build()
            )
            .build()

        // appended after the replaced segment and updated by the following location updates
        val newSegment: Segment = Segment.builder().from(newPLFeatureCollection).meta(
            Segment.Meta.builder()
                .point(latestAPILocation)
                .inputType(InputType.RECORDED)
                .build()
        )
            .build()

        if (trackSession != null) {
            val path: TourPath? = track.getPath()
            val builder: TourPath.Builder? =
                BuilderUtils.newBuilder(path).replace(pathSegmentListSize - 1, lastSegment)
                    .add(newSegment)
            track =
                track.newBuilder()
                    .path(builder!!.build())
                    .build()
            trackSession!!.update(track)
        }
        // The totals and locations are recorded after the path change, so the next location batch
        // computes its deltas and its shared count from this point.
        lastBundle = newBundle
        lastLocations = newLocations
        // L's address is resolved asynchronously and L is returned to the caller.
        resolveSegmentAddress(lastSegment, latestLocation)
        return lastSegment
    }

    /**
     * Creates the times node.
     *
     * @param timestamps the timestamps
     * @return the times node
     */
    private fun createTimesNode(timestamps: List<Long?>): ObjectNode {
        // Builds a JSON object with one "times" array, used as the properties of a segment
        // feature.
        return ObjectMappers.getSharedMapper()
            .createObjectNode().putPOJO("times", timestamps)
    }

    /**
     * adding a waypoint: title, icon, description
     *
     * @param id the id
     * @param title the title
     * @param icon the icon
     * @param description the description
     */
    fun addWaypoint(id: String, title: String, icon: WaypointIcon, description: String?) {
        // Turns the segment with this id into a waypoint; a null title is filled in automatically.
        updateWaypoint(id, title, icon, description)
    }

    /**
     * Remove waypoint.
     *
     * @param id the id
     */
    fun removeWaypoint(id: String) {
        // Passing all nulls clears the segment's title, icon and description and removes the
        // matching track waypoint.
        updateWaypoint(id, null, null, null)
    }

    /**
     * Update waypoint on @id parameter,
     * if icon is empty, removing waypoint from list.
     *
     * @param id the id
     * @param title the title
     * @param icon the icon
     * @param description the description
     */
    private fun updateWaypoint(id: String, title: String?, icon: WaypointIcon?, description: String?) {
        // Looks up the segment by id, rewrites its meta, then rebuilds the track's waypoint list
        // to match. An unknown id or a missing track, path or segment leaves everything unchanged.
        var newTitle: String? = title
        val track: Track =
            if (trackSession == null) return else trackSession!!.getValue() ?: return
        val path: TourPath = track.getPath() ?: return
        val segmentIndex: Int = path.indexOfSegment(id)

        if (segmentIndex < 0 || segmentIndex >= path.getSegments()!!.size) {
            return
        }
        val segmentToUpdate: Segment = path.getSegments()!![segmentIndex] ?: return

        // auto-generating title for waypoint
        if (icon != null && newTitle == null) {
            val location: ApiLocation? = segmentToUpdate.getPoint()
            newTitle = if (location == null) null else LocationConverter.formatLocation(location, application)
            newTitle = newTitle ?: application.getString(R.string.manually_waypoint)
        }
        val updatedSegment = segmentToUpdate.newBuilder()
            .meta(
                BuilderUtils
                    .newBuilder(segmentToUpdate.getMeta())
                    .title(newTitle)
                    .waypointIcon(if (icon == null) null else icon.getName())
                    .waypointDescription(description)
                    .build()
            )
            .build()
        val updatedList: MutableList<Waypoint>? = track.getWaypoints()?.toMutableList()
        val waypoints: MutableList<Waypoint> = (updatedList ?: ArrayList<Waypoint>())

        // The waypoint list changes only for segments with a point. Editing an icon segment
        // removes the waypoint nearest to that point and adds a new one, while removing removes it
        // without adding.
        if (updatedSegment.getPoint() != null) {
            // remove the nearest waypoint if the oldSegment had an icon
            val segmentMeta: Segment.Meta? = segmentToUpdate.getMeta()
            if (segmentMeta?.getWaypointIcon() != null) {
                // The waypoint is matched by smallest distance to the segment point rather than by
                // id.
                val waypointToRemove: Waypoint? = waypoints.minByOrNull { it -> it.getPoint().distanceTo(updatedSegment.getPoint()) }
                if (waypointToRemove != null) {
                    waypoints.remove(waypointToRemove)
                }
            }

            // adding the waypoint to the Track if it has an icon
            if (icon != null) {
                val waypoint: Waypoint = Waypoint.builder()
                    .title(newTitle)
                    .icon(icon)
                    .description(description)
                    .point(updatedSegment.getPoint())
                    .build()
                waypoints.add(waypoint)
            }
        }

        // Path and waypoints are written in one update so the segment meta and the waypoint list
        // stay in sync.
        if (trackSession != null) {
            trackSession!!.update(
                track.newBuilder()
                    .path(path.newBuilder().replace(segmentIndex, updatedSegment).build())
                    .waypoints(waypoints)
                    .build()
            )
        }
    }

    /**
     * The geocoding runs as a blocking call wrapped by oax.util and is delivered asynchronously. A
     * failed lookup falls back to an address built from the location itself.
     */
    private fun resolveSegmentAddress(segment: Segment, location: Location) {
        oax.util().block<GeocodedAddress?> {
            locationProcessor.geocode(location)
        }.async { geocodedAddress: GeocodedAddress? ->
            var address = geocodedAddress
            if (address == null) {
                address = GeocodedAddress(location)
            }
            // The track is read again after geocoding because location updates may have rebuilt
            // the path in the meantime. The segment is found by id and skipped if it no longer
            // exists.
            val track = trackSession?.getValue() ?: return@async
            val path = track.getPath() ?: return@async
            val segmentIndex: Int = path.indexOfSegment(segment.getId())
            if (segmentIndex == -1) return@async
            val segmentToUpdate: Segment = path.getSegments()!![segmentIndex] ?: return@async
            // An existing title is kept; only an untitled segment takes the address display name.
            // The point and address are always set.
            val updatedSegment: Segment = segmentToUpdate
                .newBuilder().meta(BuilderUtils.newBuilder(segmentToUpdate.getMeta())
                    .title(segmentToUpdate.getMeta()?.getTitle() ?: address.getDisplayName())
                    .point(LocationConverter.toApiLocation(location))
                    .address(LocationConverter.toAddress(address))
                    .build()
                ).build()

            if (trackSession != null) {
                trackSession?.update(
                    track.newBuilder()
                        .path(path.newBuilder().replace(segmentIndex, updatedSegment).build())
                        .point(if (track.getPoint() == null && segmentIndex == 0) updatedSegment.getMeta().getPoint() else track.getPoint())
                        .build()
                )
            }
        }
    }

    /**
     * Restores the data collector state from a saved track.
     *
     * @param track             the [Track] object to use for recovery
     * @param recoveredState    the previous [CollectorState]
     */
    private fun recoverFromTrack(track: Track, recoveredState: CollectorState) {
        // Rebuilds a collector bundle from a saved track so recording can continue with its
        // totals. Values that the summary cannot provide are set to zero, and the path coordinates
        // become the location history.
        val lastLocations: List<Location> = track.getPath()
            ?.asGeoJson()
            ?.joinedCoordinates()
            ?.map { LocationConverter.toLocation(it) } ?: ArrayList()
        val collectorBundle: DataCollectorBundle = DataCollectorBundle()
        collectorBundle.setTotalAscent(track.getPath().getMeta().getSummary().getAscent())
        collectorBundle.setTotalDescent(track.getPath().getMeta().getSummary().getDescent())
        collectorBundle.setTotalDistance(track.getPath().getMeta().getSummary().getLength())
        collectorBundle.setMinAltitude(track.getPath().getMeta().getSummary().getMinAltitude() ?: 0.0)
        collectorBundle.setMaxAltitude(track.getPath().getMeta().getSummary().getMaxAltitude() ?: 0.0)
        // Current altitude and bearing come from the last location that has them, or 0 when none
        // has.
        collectorBundle.setCurrentAltitude(lastLocations.findLast { locationPoint: Location? -> locationPoint!!.hasAltitude() }?.altitude ?: 0.0)
        collectorBundle.setCurrentSpeed(0.0)
        collectorBundle.setMaxSpeed(track.getPath().getMeta().getSummary().getMaxSpeed() ?: 0.0)
        collectorBundle.setAverageSpeed(0.0)
        collectorBundle.setTotalAverageSpeed(0.0)
        collectorBundle.setAcceleration(0.0)
        collectorBundle.setMinutesPerMeter(0.0)
        collectorBundle.setAverageMinutesPerMeter(0.0)
        collectorBundle.setMetersPerMinute(0.0)
        collectorBundle.setAverageMetersPerMinute(0.0)
        collectorBundle.setClimbRate(0.0)
        collectorBundle.setBearing(lastLocations.findLast { locationPoint: Location? -> locationPoint!!.hasBearing() }?.bearing ?: 0.0f)
        // Summary durations are converted back to milliseconds for the tracked and moved times.
        collectorBundle.setTrackedMilliseconds(MapSizeUtils.time().toMillis(track.getPath().getMeta().getSummary().getDuration()))
        collectorBundle.setMovedMilliseconds(MapSizeUtils.time().toMillis(track.getPath().getMeta().getSummary().getMovingTime()))
        collectorBundle.setPausedMilliseconds(0L)
        collectorBundle.setGpsAccuracy(0.0f)
        collectorBundle.setGpsSignalStrength(0)
        collectorBundle.setLatitude(lastLocations.lastOrNull()?.latitude ?: 0.0)
        collectorBundle.setLongitude(lastLocations.lastOrNull()?.longitude ?: 0.0)
        // Hands the bundle, the locations and the previous state to the route course manager.
        routeCourseManager.recoverState(collectorBundle, lastLocations, recoveredState)
    }

    /**
     * Callback for the loaded default category tree: picks its first category or, if available,
     * the first sub category of it.
     */
    private fun onDefaultTreeLoaded(tree: CategoryTree?) {
        // Only load it if the user didn't choose the category meanwhile
        if (currentCategory != defaultCategory) {
            return
        }
        var leaf: CategoryTree? = tree?.getCategories()?.firstOrNull()
        if (leaf != null) {
            leaf = leaf.getCategories()?.firstOrNull() ?: leaf
        }
        if (leaf != null) {
            currentCategory = leaf
            // Without a track yet, the new category reaches the session through the next trim;
            // otherwise the track is updated now.
            if (trackSession?.getValue() == null) return
            trackSession?.update(trackSession!!.getValue()!!.newBuilder().category(currentCategory).build())
        }
    }

    /**
     * Creates plain text track statistics values.
     *
     * @return the [String] object to be used as short text of the track or NULL if disabled
     *         in the app settings
     */
    private fun buildStatsText(bundle: DataCollectorBundle): String? {
        // Statistics are produced only when the settings exist and debug mode is enabled.
        if (appSettings == null || !appSettings!!.isDebugEnabled()) {
            return null
        }
        // Ascent per distance as a fraction: an ascent of 150 over a distance of 3000 gives 0.05,
        // shown below as 5.00 %.
        val elevationPerDistance: Double = bundle.getTotalAscent() / bundle.getTotalDistance()
        val stats: StringBuilder = StringBuilder().apply {
            append("TotalDistance: ").append(NumberFormatter.format(bundle.getTotalDistance().toDouble())).appendLine(" m")
            append("TotalAscent: ").append(NumberFormatter.format(bundle.getTotalAscent().toDouble())).appendLine(" m")
            append("TotalDescent: ").append(NumberFormatter.format(bundle.getTotalDescent().toDouble())).appendLine(" m")
            append("MinAltitude: ").append(NumberFormatter.format(bundle.getMinAltitude())).appendLine(" m")
            append("MaxAltitude: ").append(NumberFormatter.format(bundle.getMaxAltitude())).appendLine(" m")
            append("AverageSpeed: ").append(NumberFormatter.format(MapSizeUtils.speed().toKmh(bundle.getAverageSpeed()), 2)).appendLine(" km/h")
            // The maximum speed is appended as converted, without the number formatter.
            append("MaxSpeed: ").append(MapSizeUtils.speed().toKmh(bundle.getMaxSpeed())).appendLine(" km/h")
            append("AscentPerDistance: ").append(NumberFormatter.format(elevationPerDistance * 100.0, 2)).append(" %")
        }
        return stats.toString()
    }

    /**
     * These listener callbacks are required by the interfaces but need no handling here.
     */
    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {}

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}

    /**
     * Receives every template mode change in switchTemplate before the loader is swapped.
     */
    private val modeController: TemplateModeController = TemplateModeController(application)

    companion object
}
