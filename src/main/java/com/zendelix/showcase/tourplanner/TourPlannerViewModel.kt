package com.zendelix.showcase.tourplanner

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.geocoder.AndroidGeocoder
import com.zendelix.geocoder.FallbackGeocoder
import com.zendelix.geocoder.GeocodedAddress
import com.zendelix.geocoder.GeocoderChain
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.sync.ToursRepository.GPXImport
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Timestamp
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.data.viewmodel.GPXViewModel
import com.zendelix.showcase.framework.geo.LocationConverter
import com.zendelix.showcase.framework.geo.getMetrics
import com.zendelix.showcase.framework.geo.withRouting

/**
 * The route planner's tour: the segments of its path are the way points that [WayPointsFragment]
 * lists, reorders and removes. A tour is loaded from the user's tours (or starts empty), each edit
 * makes a new tour with the changed path, and a GPX import replaces the path with the file's.
 */
class TourPlannerViewModel(application: Application) : AndroidViewModel(application) {

    private val tours = RepositoryManager.instance(application).getTours()
    private val oax = OAX(application)
    private val geocoder = GeocoderChain.create().add(AndroidGeocoder(application)).add(FallbackGeocoder())
    /**
     * Each edit sets a new tour here; observers get the whole tour again, not the change.
     */
    private val tour = MutableLiveData<Tour?>()
    /**
     * The first loadTour or planRoute decides the tour; a later id is ignored for the life of the
     * view model.
     */
    private var loaded = false
    /**
     * The tour as loaded or planned, kept for resetTrack; edits never change it.
     */
    private var original: Tour? = null

    /** The way points: one snippet per segment, under the segment's id and at its point. */
    val snippets: List<OoiSnippet>
        get() = segments().map { toSnippet(it) }

    /** Loads the tour [id] once (an empty tour without an id); later calls give the edited tour. */
    fun loadTour(id: String?): LiveData<Tour?> {
        if (!loaded) {
            loaded = true
            if (id == null) {
                setOriginal(Tour.builder().path(TourPath.builder().build()).build())
            } else {
                // Until the load answers the tour is null, and every edit made meanwhile is
                // dropped by updateSegments.
                tours.loadTour(id).async { setOriginal(it) }
            }
        }
        return tour
    }

    /** Plans from [start] to [end] (without an end only the start) as a new tour. */
    fun planRoute(start: ApiLocation, end: ApiLocation?) {
        // Set so that a later loadTour keeps this plan instead of loading over it.
        loaded = true
        setOriginal(Tour.builder().path(TourPath.builder().build()).build())
        addPoint(start)
        end?.let { addPoint(it) }
    }

    /**
     * Adds a way point at the end, named by its address (or its coordinates); the way to it from
     * the way point before is routed by the server.
     */
    fun addPoint(point: ApiLocation) {
        // Taken before adding, so it is the way point before the new one (null for the first).
        val last = segments().lastOrNull()
        val added = wayPoint(point, null)
        updateSegments(segments() + added)
        // The address comes later; the title is set through the id, so it lands on this way point
        // even after it was moved.
        oax.util().block<GeocodedAddress?> { geocoder.geocode(LocationConverter.toLocation(point)) }.async { address ->
            replaceSegment(added.id) { it.newBuilder().meta(it.meta.newBuilder().title(address?.displayName).build()) }
        }
        val from = last?.point ?: return
        val line = LineString.builder().coordinates(listOf(from, point)).build()
        // The routed way is stored on the way point before, as the way leaving it; the new point
        // has none until a further point is added.
        oax.navigation().loadNavigationGeoJson(line, NavigationQuery.builder().build()).async { route ->
            replaceSegment(last.id) { it.newBuilder().from(route) }
        }
    }

    /**
     * A segment no longer present (removed before an answer came) is not changed; the tour is
     * still set anew.
     */
    private fun replaceSegment(id: String, change: (Segment) -> Segment.Builder) {
        updateSegments(segments().map { if (it.id == id) change(it).build() else it })
    }

    /** Stores the planned tour as a plan of the user's; the stored tour is handed to [onSaved]. */
    fun save(onSaved: (Tour) -> Unit) {
        val current = tour.value ?: return
        // The first and last titles found, untitled way points skipped: "Hut", none, "Lake" give
        // "Hut – Lake".
        val title = segments().mapNotNull { it.meta?.title }.let { "${it.firstOrNull().orEmpty()} – ${it.lastOrNull().orEmpty()}" }
        // Each save gets a new creation time.
        val meta = Meta.builder().timestamp(Timestamp.builder().createdAt(TimestampUtils.iso8601Timestamp()).build()).build()
        // timed at the default routing's speed until a category is picked in the editor
        val path = current.path.withRouting(CategoryTree.builder().routing(RoutingModule.DEFAULT_ROUTING).build())
        // Saved labelled PLAN and placed at the first way point; onSaved is not called when the
        // store answers null.
        tours.saveItem(current.newBuilder().title(title).meta(meta).path(path).metrics(path.getMetrics()).point(segments().firstOrNull()?.point).labels(listOf(Label.PLAN)).build()).async { saved ->
            saved?.let(onSaved)
        }
    }

    private fun wayPoint(point: ApiLocation, way: GeoJsonFeatureCollection?): Segment =
        Segment.builder().from(way).meta(Segment.Meta.builder().point(point).build()).build()

    private fun setOriginal(loadedTour: Tour?) {
        original = loadedTour
        // A null tour (nothing loaded) leaves nothing to edit: updateSegments ignores every
        // change.
        tour.value = loadedTour
    }

    /** The way points in the opposite order. */
    fun reverseTrack() {
        updateSegments(segments().reversed())
    }

    /** Back to the way points the tour had when loaded. */
    fun resetTrack() {
        // Goes back to the first loaded or planned tour, even after a GPX import; without a path
        // this gives no way points.
        updateSegments(original?.path?.segments.orEmpty())
    }

    /** Returns over the same way points to the start: A, B, C gives A, B, C, B, A. */
    fun sameWayBack() {
        val segments = segments()
        // Fewer than two way points have no way back.
        if (segments.size < 2) return
        // The last is not repeated: A, B, C adds B, A. Copies get new ids, so removing one leaves
        // the others.
        updateSegments(segments + segments.dropLast(1).reversed().map { copy(it) })
    }

    /** Ends the tour at its start point. */
    fun closeLoop() {
        val segments = segments()
        if (segments.size < 2) return
        // A copy with a new id, so removing the end point keeps the start.
        updateSegments(segments + copy(segments.first()))
    }

    /**
     * Out-of-range indices do nothing. Removing first shifts the later ones, so to is the final
     * position: 0 to 2 in A, B, C gives B, C, A.
     */
    fun moveSegment(from: Int, to: Int) {
        val segments = segments().toMutableList()
        if (from !in segments.indices || to !in segments.indices) return
        segments.add(to, segments.removeAt(from))
        updateSegments(segments)
    }

    /**
     * Removes every segment with the id; an unknown id changes nothing.
     */
    fun removeSegment(id: String) {
        updateSegments(segments().filter { it.id != id })
    }

    /** Reads the GPX file as a new tour of the user's and plans on with its path. */
    fun importGpx(uri: Uri) {
        val result = GPXViewModel(getApplication()).importGpx(uri)
        // Not bound to a lifecycle, so it removes itself on the first answer, null included.
        result.observeForever(object : Observer<GPXImport?> {
            override fun onChanged(value: GPXImport?) {
                result.removeObserver(this)
                value?.data?.let { imported ->
                    val current = tour.value
                    // With no tour yet the imported tour becomes it; otherwise only its path is
                    // taken. original stays as it was.
                    tour.value = current?.newBuilder()?.path(imported.path)?.build() ?: imported
                }
            }
        })
    }

    /**
     * No tour or no path reads as no way points.
     */
    private fun segments(): List<Segment> = tour.value?.path?.segments.orEmpty()

    private fun updateSegments(segments: List<Segment>) {
        val current = tour.value ?: return
        // Only the segments are replaced; the path's other values are kept.
        val path = (current.path?.newBuilder() ?: TourPath.builder()).segments(segments).build()
        tour.value = current.newBuilder().path(path).build()
    }

    /** The same way point as a segment of its own (a new id). */
    private fun copy(segment: Segment): Segment =
        Segment.builder().from(segment.main).meta(segment.meta).build()

    private fun toSnippet(segment: Segment): OoiSnippet {
        val mapper = ObjectMappers.getSharedMapper()
        // Written as JSON and read as a snippet, so the snippet carries the segment's id and title
        // and, when it has one, its point.
        val json = mapper.createObjectNode().put("id", segment.id).put("title", segment.meta?.title ?: "").put("type", "other")
        segment.point?.let { json.set<JsonNode>("point", mapper.valueToTree(it)) }
        json.set<JsonNode>("data", mapper.createObjectNode().put("type", "SEGMENT_POINT"))
        return mapper.treeToValue(json, OoiSnippet::class.java)
    }
}
