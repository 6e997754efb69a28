package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.geo.getMetrics
import kotlin.math.roundToInt

/**
 * Crops one of the user's recorded tracks: the range (fractions 0..1 of the track's points) picks
 * the part to keep; [crop] stores the track with only that part, keeping the path as it was as the
 * original, so that the crop can be undone.
 */
class TrackCropViewModel(application: Application) : AndroidViewModel(application) {

    /** The loaded track the screen crops. */
    class TrackCropViewState(val track: Track)

    private val tracks = RepositoryManager.instance(application).getTracks()

    private val trackData = MutableLiveData<Track>()
    private val viewStateData = MutableLiveData<TrackCropViewState?>()
    private val navigationEventData = MutableLiveData<OoiEditViewModel.NavigationEvent?>()

    private var trackId: String? = null
    /**
     * Both are fractions 0..1 of the track's points, with minRange <= maxRange.
     */
    private var minRange = 0.0
    private var maxRange = 1.0

    fun track(): LiveData<Track> = trackData

    /** Null once the track could not be loaded. */
    fun viewState(): LiveData<TrackCropViewState?> = viewStateData

    fun navigationEvents(): LiveData<OoiEditViewModel.NavigationEvent?> = navigationEventData

    /** Loads the track once; a screen made again keeps the range chosen so far. */
    fun load(id: String, @Suppress("UNUSED_PARAMETER") arguments: Bundle?) {
        // Later calls are ignored, so a screen made again keeps the range chosen so far.
        if (trackId != null) return
        trackId = id
        reload()
    }

    fun reload() {
        val id = trackId ?: return
        tracks.loadTrack(id).async { track ->
            trackData.value = track
            // A track that could not be loaded sets the view state to null.
            viewStateData.value = track?.let { TrackCropViewState(it) }
        }
    }

    /** The number of steps of the range bar. */
    fun tickCount(): Int = TICK_COUNT

    fun updateRange(min: Double, max: Double) {
        minRange = min.coerceIn(0.0, 1.0)
        // Max is held at or above min, so the range never inverts; e.g. (0.7, 0.3) gives 0.7..0.7.
        maxRange = max.coerceIn(minRange, 1.0)
    }

    fun resetRange() {
        updateRange(0.0, 1.0)
    }

    fun hasUnsavedChanges(): Boolean = minRange > 0.0 || maxRange < 1.0

    /** The loaded track cropped to the current range (the whole track while nothing is cut off). */
    fun currentTrack(): Track? {
        val track = trackData.value ?: return null
        return if (hasUnsavedChanges()) cropped(track) else track
    }

    /** Minutes from the track's start to the start of the range. */
    fun startTime(): Double = minRange * durationMinutes()

    /** Minutes from the track's start to the end of the range. */
    fun endTime(): Double = maxRange * durationMinutes()

    /** Stores the cropped track; the screen closes once it is stored. */
    fun crop() {
        val track = trackData.value ?: return
        // With the full range there is nothing to store.
        if (!hasUnsavedChanges()) return
        tracks.saveTrack(cropped(track)).async { saved ->
            if (saved != null) {
                trackData.value = saved
                // The stored track is now the whole track, so the range goes back to full.
                resetRange()
                navigationEventData.value = OoiEditViewModel.NavigationEvent.CLOSE_SAVED
                // Cleared at once, so an observer that attaches later does not close again.
                navigationEventData.value = null
            }
        }
    }

    /**
     * The summary duration is in seconds; e.g. 5400 gives 90 minutes; no duration gives 0.
     */
    private fun durationMinutes(): Double = (trackData.value?.path?.meta?.summary?.duration ?: 0.0) / 60.0

    private fun cropped(track: Track): Track {
        val path = track.path ?: return track
        val segments = path.segments
        val coordinates = segments.map { it.asGeoJson().joinedCoordinates() }
        // each segment starts at the point the one before ends at (a waypoint segment holds only that point)
        val total = coordinates.sumOf { maxOf(it.size - 1, 0) } + 1
        // E.g. segments of 4 and 3 points give 3 + 2 + 1 = 6 points; with fewer than 2 there is
        // nothing to cut and the track is returned as it is.
        if (total < 2) return track

        // E.g. 6 points and range 0.2..0.8 give first = round(1.0) = 1 and last = round(4.0) = 4.
        val first = (minRange * (total - 1)).roundToInt()
        val last = (maxRange * (total - 1)).roundToInt()
        val kept = ArrayList<Segment>()
        // The index over the whole track of the current segment's first point.
        var offset = 0
        segments.forEachIndexed { index, segment ->
            val points = coordinates[index]
            // Indices local to the segment; a segment wholly outside the range gets from > to and
            // is dropped.
            val from = maxOf(first - offset, 0)
            val to = minOf(last - offset, points.size - 1)
            if (from <= to) {
                // A segment kept whole is reused as it is; a cut one becomes a single LineString
                // of its points from..to.
                kept += if (from == 0 && to == points.size - 1) segment else segment.newBuilder()
                    .from(GeoJsonFeatureCollection.builder()
                        .features(listOf(LineString.builder().coordinates(points.subList(from, to + 1)).build().asFeature()))
                        .build())
                    .build()
            }
            // The shared end point is counted once, matching the total above.
            offset += maxOf(points.size - 1, 0)
        }

        // cut times count from the original's start, also when a cropped track is cropped again
        val duration = path.meta?.summary?.duration ?: 0.0
        val start = path.meta?.summary?.cutStartTime ?: 0L
        // The original stays the first uncropped path; e.g. start 0, duration 3600 and range
        // 0.25..0.75 give cut times 900..2700, truncated to whole numbers.
        val croppedPath: TourPath = path.newBuilder()
            .segments(kept)
            .crop(path.original ?: path, start + (minRange * duration).toLong(), start + (maxRange * duration).toLong())
            .build()
        // the metrics follow the kept part: length and climbs from its summary, durations in proportion
        val share = maxRange - minRange
        // E.g. a share of 0.5 halves a minimal duration of 120 to 60; a missing moving duration
        // stays null, and the metrics are null when the cropped path gives none.
        val metrics = croppedPath.getMetrics(true)?.newBuilder()?.duration(Duration.builder()
            .minimal(share * (track.metrics?.duration?.minimal ?: 0.0)).moving(track.metrics?.duration?.moving?.times(share)).build())?.build()
        return track.newBuilder().path(croppedPath).metrics(metrics).build()
    }

    companion object {
        /**
         * 101 ticks give 100 steps of 0.01 over 0..1.
         */
        private const val TICK_COUNT = 101
    }
}
