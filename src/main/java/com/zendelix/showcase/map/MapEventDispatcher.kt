/*
 * Relays every map callback to the registered listeners and sends full-screen enter and exit to
 * topModule, which is found through the activity when it is a ModuleFragment.NavigationHost.
 * Callbacks without a result use each. onMapClicked and onSnippetLongPressed use any. The two
 * info-window factories take the first non-null view. A listener gets only the events that arrive
 * between its addListener and removeListener calls.
 */
package com.zendelix.showcase.map

import android.location.Location
import android.view.View
import androidx.fragment.app.Fragment
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.ModuleFragment

/**
 * The activity's map's listener and full-screen host (the map's target fragment, without a view):
 * it hands the map's events to every registered listener (a tap or long press counts as handled
 * when one listener handled it; the first info window made is shown) and the full-screen requests
 * to the module on top of the activity's back stack.
 */
class MapEventDispatcher : Fragment(), MapFragment.MapListener, MapFragment.MapFragmentHost {

    /**
     * Events are delivered in registration order; addListener refuses a listener that is already
     * in the list.
     */
    private val listeners = mutableListOf<MapFragment.MapListener>()

    fun addListener(listener: MapFragment.MapListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: MapFragment.MapListener) {
        listeners.remove(listener)
    }

    /**
     * Iterates a snapshot copy, so a listener that removes itself or adds another during a
     * callback does not break the loop; the change takes effect from the next event.
     */
    private fun each(call: (MapFragment.MapListener) -> Unit) {
        listeners.toList().forEach(call)
    }

    private fun any(call: (MapFragment.MapListener) -> Boolean): Boolean {
        // call(listener) stands before the ||, so every listener is asked even after one returned
        // true. If A returns true and B returns false, both run and the result is true; with no
        // listeners the result is false.
        return listeners.toList().fold(false) { handled, listener -> call(listener) || handled }
    }

    private fun topModule(): ModuleFragment? {
        // Null when the fragment has no activity or the activity is not a NavigationHost; the
        // full-screen call is then dropped.
        return (activity as? ModuleFragment.NavigationHost)?.topModule
    }

    override fun onFullscreenEntered() {
        topModule()?.onFullscreenEntered()
    }

    override fun onFullscreenExited() {
        topModule()?.onFullscreenExited()
    }

    override fun onMapEvent(mapFragment: MapFragment, mapEvent: MapFragment.MapEvent) = each { it.onMapEvent(mapFragment, mapEvent) }

    override fun onTrackingModeChanged(mapFragment: MapFragment, followMode: FollowMode) = each { it.onTrackingModeChanged(mapFragment, followMode) }

    override fun onMapStyleChanged(mapFragment: MapFragment, dark: Boolean) = each { it.onMapStyleChanged(mapFragment, dark) }

    override fun onLocationUpdated(mapFragment: MapFragment, location: Location) = each { it.onLocationUpdated(mapFragment, location) }

    override fun onSnippetTapped(mapFragment: MapFragment, snippet: OoiSnippet) = each { it.onSnippetTapped(mapFragment, snippet) }

    override fun onMultipleSnippetsTapped(mapFragment: MapFragment, position: LatLng, snippets: List<OoiSnippet>) =
        each { it.onMultipleSnippetsTapped(mapFragment, position, snippets) }

    override fun onSnippetInfoClicked(mapFragment: MapFragment, snippet: OoiSnippet) = each { it.onSnippetInfoClicked(mapFragment, snippet) }

    override fun onMapClicked(mapFragment: MapFragment, position: LatLng): Boolean = any { it.onMapClicked(mapFragment, position) }

    override fun onSnippetLongPressed(mapFragment: MapFragment, snippet: OoiSnippet, position: LatLng): Boolean =
        any { it.onSnippetLongPressed(mapFragment, snippet, position) }

    override fun onSegmentLongPressed(mapFragment: MapFragment, segment: Segment, position: LatLng) =
        each { it.onSegmentLongPressed(mapFragment, segment, position) }

    override fun onSegmentTapped(mapFragment: MapFragment, segment: Segment, position: LatLng) = each { it.onSegmentTapped(mapFragment, segment, position) }

    override fun onMultipleSnippetsLongPressed(mapFragment: MapFragment, position: LatLng, list: List<OoiSnippet>) =
        each { it.onMultipleSnippetsLongPressed(mapFragment, position, list) }

    /**
     * Stops at the first listener that returns a view, and later ones are not asked, so
     * registration order decides which window shows.
     */
    override fun createSnippetInfoWindow(mapFragment: MapFragment, snippet: OoiSnippet): View? =
        listeners.toList().firstNotNullOfOrNull { it.createSnippetInfoWindow(mapFragment, snippet) }

    override fun onSnippetSelected(mapFragment: MapFragment, snippet: OoiSnippet) = each { it.onSnippetSelected(mapFragment, snippet) }

    override fun onSnippetDismissed(mapFragment: MapFragment, snippet: OoiSnippet) = each { it.onSnippetDismissed(mapFragment, snippet) }

    override fun onSnippetDragged(mapFragment: MapFragment, snippet: OoiSnippet, position: LatLng, newPosition: LatLng) =
        each { it.onSnippetDragged(mapFragment, snippet, position, newPosition) }

    override fun onMarkerClicked(mapFragment: MapFragment, type: String, id: Marker) = each { it.onMarkerClicked(mapFragment, type, id) }

    override fun onMarkerInfoClicked(mapFragment: MapFragment, type: String, id: Marker) = each { it.onMarkerInfoClicked(mapFragment, type, id) }

    override fun onMarkerLongClicked(mapFragment: MapFragment, type: String, id: Marker) = each { it.onMarkerLongClicked(mapFragment, type, id) }

    /**
     * Works the same way for marker info windows: the first non-null view in registration order,
     * or null when no listener makes one.
     */
    override fun createInfoWindow(mapFragment: MapFragment, type: String, marker: Marker): View? =
        listeners.toList().firstNotNullOfOrNull { it.createInfoWindow(mapFragment, type, marker) }
}
