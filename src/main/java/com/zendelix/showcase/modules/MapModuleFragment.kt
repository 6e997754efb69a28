package com.zendelix.showcase.modules

import android.location.Location
import android.view.View
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.R
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.map.FeatureStatusBannerView
import com.zendelix.showcase.map.FollowMode
import com.zendelix.showcase.map.MapFragment

/**
 * A module shown together with the activity's map: it listens to the map while it is resumed, and
 * its layout may hold an elevation profile (`elevation_profile_view`), a feature status banner
 * (`feature_status_banner_view`) and the container of the map's snippets (`snippet_container`),
 * which the map controls keep clear of.
 */
open class MapModuleFragment : ModuleFragment(), MapFragment.MapListener {

    private var navigationEnabled = true

    override fun onResume() {
        super.onResume()
        getMapHost()?.addMapListener(this)
    }

    override fun onPause() {
        getMapHost()?.removeMapListener(this)
        super.onPause()
    }

    open fun getElevationProfileView(): OoiElevationProfileView? {
        return view?.findViewById(R.id.elevation_profile_view)
    }

    open fun getFeatureStatusBanner(): FeatureStatusBannerView? {
        return view?.findViewById(R.id.feature_status_banner_view)
    }

    open fun getSnippetContainer(): View? {
        return view?.findViewById(R.id.snippet_container)
    }

    /** Whether the map controls move aside for the elevation profile on screen. */
    open fun shouldShiftMapControls(): Boolean {
        return getElevationProfileView()?.visibility == View.VISIBLE
    }

    /** Whether the module's navigation (its items) can be used. */
    open fun setNavigationEnabled(enabled: Boolean) {
        navigationEnabled = enabled
    }

    fun isNavigationEnabled(): Boolean {
        return navigationEnabled
    }

    override fun onMapEvent(mapFragment: MapFragment, mapEvent: MapFragment.MapEvent) {
    }

    override fun onTrackingModeChanged(mapFragment: MapFragment, followMode: FollowMode) {
    }

    override fun onMapStyleChanged(mapFragment: MapFragment, dark: Boolean) {
    }

    override fun onLocationUpdated(mapFragment: MapFragment, location: Location) {
    }

    override fun onSnippetTapped(mapFragment: MapFragment, snippet: OoiSnippet) {
    }

    override fun onMultipleSnippetsTapped(mapFragment: MapFragment, position: LatLng, snippets: List<OoiSnippet>) {
    }

    override fun onSnippetInfoClicked(mapFragment: MapFragment, snippet: OoiSnippet) {
    }

    override fun onMapClicked(mapFragment: MapFragment, position: LatLng): Boolean {
        return false
    }

    override fun onSnippetLongPressed(mapFragment: MapFragment, snippet: OoiSnippet, position: LatLng): Boolean {
        return false
    }

    override fun onSegmentLongPressed(mapFragment: MapFragment, segment: Segment, position: LatLng) {
    }

    override fun onSegmentTapped(mapFragment: MapFragment, segment: Segment, position: LatLng) {
    }

    override fun onMultipleSnippetsLongPressed(mapFragment: MapFragment, position: LatLng, list: List<OoiSnippet>) {
    }

    override fun createSnippetInfoWindow(mapFragment: MapFragment, snippet: OoiSnippet): View? {
        return null
    }

    override fun onSnippetSelected(mapFragment: MapFragment, snippet: OoiSnippet) {
    }

    override fun onSnippetDismissed(mapFragment: MapFragment, snippet: OoiSnippet) {
    }

    override fun onSnippetDragged(mapFragment: MapFragment, snippet: OoiSnippet, position: LatLng, newPosition: LatLng) {
    }

    override fun onMarkerClicked(mapFragment: MapFragment, type: String, id: Marker) {
    }

    override fun onMarkerInfoClicked(mapFragment: MapFragment, type: String, id: Marker) {
    }

    override fun onMarkerLongClicked(mapFragment: MapFragment, type: String, id: Marker) {
    }

    override fun createInfoWindow(mapFragment: MapFragment, type: String, marker: Marker): View? {
        return null
    }
}
