package com.zendelix.showcase.data.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils

/**
 * The geometry being picked on the map, with its undo/redo history: the picker starts from the
 * location in its arguments; each change is a step that undo and redo move through.
 */
class GeometryPickerViewModel(application: Application) : AndroidViewModel(application) {

    /** What a tapped snippet offers in the picker. */
    enum class Action { SET_POINT }

    private val oax = OAX(application)

    /**
     * Always holds history[position].
     */
    private val geoJson = MutableLiveData<GeoJson?>()

    /**
     * history[0] is the start geometry; undo never goes before it.
     */
    private var history = mutableListOf<GeoJson?>(null)

    private var position = 0

    /** The actions that a snippet on the map offers. */
    var actions: List<Action> = emptyList()
        private set

    /** The snippets that show the picked geometry on the map: its point, if any. */
    val snippets: List<OoiSnippet>
        get() = (history[position] as? Point)?.coordinates?.let { listOf(pointSnippet(it.latitude, it.longitude)) }.orEmpty()

    /**
     * Starts the history from the arguments' location; the geometry's changes are delivered. The
     * type is the picker's `GeometryPickerFragment.PickerType` (taken by name, so that this class
     * builds before the fragment does).
     */
    fun loadPicker(type: Enum<*>, arguments: Bundle?): LiveData<GeoJson?> {
        // Only the POINT type offers SET_POINT.
        if (type.name == "POINT") {
            actions = listOf(Action.SET_POINT)
        }
        val start = arguments?.let { BundleUtils.getApiLocation(it, "location") }
        // A new picker drops the previous history.
        history = mutableListOf(start?.let { Point.builder().coordinates(it).build() })
        position = 0
        geoJson.value = history[0]
        return geoJson
    }

    /** The content object the geometry belongs to; null when it could not be loaded. */
    fun loadOoi(id: String, type: OoiType?): LiveData<OoiDetailed?> {
        val detailed = MutableLiveData<OoiDetailed?>()
        oax.contents().loadOoi(id).async { detailed.value = it }
        return detailed
    }

    /** A new step; the steps that were undone are dropped. */
    fun setGeoJson(geoJson: GeoJson?) {
        // Steps after the current one are dropped. For example, with [A, B, C] at position 1,
        // setting D gives [A, B, D] at position 2.
        history = history.subList(0, position + 1).toMutableList().apply { add(geoJson) }
        position = history.size - 1
        this.geoJson.value = geoJson
    }

    fun canUndo(): Boolean = position > 0

    fun canRedo(): Boolean = position < history.size - 1

    fun undo() {
        if (canUndo()) {
            position--
            geoJson.value = history[position]
        }
    }

    fun redo() {
        if (canRedo()) {
            position++
            geoJson.value = history[position]
        }
    }

    /** Back to the geometry the picker started with, as a new step. */
    fun reset() {
        // Added as a step, not by moving back, so undo returns to the geometry before the reset.
        setGeoJson(history[0])
    }

    /** Whether the geometry differs from the one the picker started with. */
    fun hasChanges(): Boolean = positionOf(history[position]) != positionOf(history[0])

    /**
     * Points compare by latitude and longitude only. Any other geometry compares with equals.
     */
    private fun positionOf(geoJson: GeoJson?): Any? =
        (geoJson as? Point)?.coordinates?.let { Pair(it.latitude, it.longitude) } ?: geoJson

    private fun pointSnippet(latitude: Double, longitude: Double): OoiSnippet {
        val json = ObjectMappers.getSharedMapper().createObjectNode()
        // A fixed id, so the picked point is always the same snippet.
        json.put("type", "other").put("id", "geometry_picker_point")
        json.putObject("point").put("latitude", latitude).put("longitude", longitude)
        json.putObject("data").put("type", "LOCATION")
        return ObjectMappers.getSharedMapper().convertValue(json, OoiSnippet::class.java)
    }

    override fun onCleared() {
        oax.cancel()
    }
}
