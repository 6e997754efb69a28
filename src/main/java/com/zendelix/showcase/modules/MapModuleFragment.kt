package com.zendelix.showcase.modules

import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.R
import com.zendelix.showcase.architecture.viewmodel.MapViewModel
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.map.FeatureStatusBannerView
import com.zendelix.showcase.map.FollowMode
import com.zendelix.showcase.map.MapContainerFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment
import com.zendelix.showcase.map.marker.IconGroup

/**
 * A module shown together with the activity's map: it listens to the map while it is resumed, and
 * its layout may hold an elevation profile (`elevation_profile_view`), a feature status banner
 * (`feature_status_banner_view`) and the container of the map's snippets (`snippet_container`),
 * which the map controls keep clear of.
 */
open class MapModuleFragment : ModuleFragment(), MapFragment.MapListener, MapSnippetFragment.MapInteractionListener,
    SnippetListFragment.ItemClickListener {

    private var navigationEnabled = true

    /** The snippet the map's snippet sheet shows, null while none is shown. */
    private var shownSnippet: OoiSnippet? = null

    override fun onResume() {
        super.onResume()
        // Added on resume and removed on pause, so map events reach only a resumed module.
        getMapHost()?.addMapListener(this)
    }

    override fun onPause() {
        // Removed before super.onPause, so no event arrives while the module is pausing.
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
        // A missing view or profile counts as not visible, so the controls stay in place.
        return getElevationProfileView()?.visibility == View.VISIBLE
    }

    /** Whether the module's navigation (its items) can be used. */
    open fun setNavigationEnabled(enabled: Boolean) {
        navigationEnabled = enabled
    }

    fun isNavigationEnabled(): Boolean {
        return navigationEnabled
    }

    /** Whether lists and map show side by side (two panes on a large screen). */
    open fun hasMultipleModules(): Boolean {
        // Without an activity the module reports a single pane.
        val activity = activity ?: return false
        return LayoutHelper.needsSidePadding(activity)
    }

    /** Whether the app's bottom bar lies under this module. */
    open fun hasBottomBar(): Boolean {
        return isBottomBarItem()
    }

    /** The app bar of the module this one is nested in, if any. */
    fun parentAppBarLayout(): AppBarLayout? {
        return parentFragment?.view?.findViewById(R.id.app_bar_start)
    }

    /** The app bar of the module on top of the activity. */
    fun activityAppBarLayout(): AppBarLayout? {
        return activity?.findViewById(R.id.app_bar_start)
    }

    /** Takes the activity's map in or out of what accessibility services see. */
    fun setMapAccessible(accessible: Boolean) {
        // NO_HIDE_DESCENDANTS hides the map and every view inside it from accessibility services.
        activity?.findViewById<View>(R.id.main_map_container)?.importantForAccessibility =
            if (accessible) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    fun isSnippetShown(): Boolean {
        return shownSnippet != null
    }

    fun isMapSnippetShown(): Boolean {
        return isSnippetShown()
    }

    /** The snippet the map's snippet sheet shows, if any. */
    fun getCurrentSnippet(): OoiSnippet? {
        return shownSnippet
    }

    /** Drops the snippet selected on the map. */
    fun resetSelection() {
        hideSnippet()
    }

    /**
     * The map's snippet sheet of this module, added hidden (to the snippet container, if any) when
     * first asked for; it shows while a snippet is selected.
     */
    fun mapDisplay(): MapSnippetFragment {
        // Looked up by tag first, so a sheet restored with the module is reused and not added a
        // second time.
        val present = childFragmentManager.findFragmentByTag("map_snippet_fragment") as? MapSnippetFragment
        if (present != null) {
            return present
        }
        val fragment = MapSnippetFragment.create(SnippetListFragment.builder())
        val transaction = childFragmentManager.beginTransaction()
        // Without a snippet container the sheet is added with no container, and its view is placed
        // nowhere.
        if (getSnippetContainer() is ViewGroup) {
            transaction.add(R.id.snippet_container, fragment, "map_snippet_fragment")
        } else {
            transaction.add(fragment, "map_snippet_fragment")
        }
        // commitNow puts the sheet in the manager before returning, so the next call finds it by
        // tag; it throws once the state is saved.
        transaction.hide(fragment).commitNow()
        return fragment
    }

    fun showSnippet(snippet: OoiSnippet, scrollToMarker: Boolean) {
        val display = mapDisplay()
        // A sheet that is already visible is not shown again; only the selection changes.
        if (display.isHidden) {
            childFragmentManager.beginTransaction().show(display).commitNow()
        }
        display.selectSnippet(snippet, scrollToMarker)
    }

    /** A snippet sent to be shown (IntentFactory.createSnippetIntent) is marked on the map, and the map moves to it. */
    override fun handleIntentData(intentData: Bundle): Boolean {
        val snippet = BundleUtils.getOoiSnippet(intentData, "ooi_snippet")
        // Any other action, or a missing snippet, goes to the base handler.
        if (intentData.getString("intent_action") != "com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION" || snippet == null) {
            return super.handleIntentData(intentData)
        }
        withMapInteraction { mapInteraction ->
            mapInteraction.showSnippetMarker(snippet)
            mapInteraction.showSnippet(snippet, true, null)
        }
        return true
    }

    fun hideSnippet() {
        (childFragmentManager.findFragmentByTag("map_snippet_fragment") as? MapSnippetFragment)?.let { display ->
            display.hideSnippet()
            // A hide after the state is saved would throw; the sheet then stays visible, but the
            // selection is cleared anyway.
            if (!display.isHidden && !display.isStateSaved) {
                childFragmentManager.beginTransaction().hide(display).commit()
            }
        }
        // Cleared even when no sheet was ever added.
        shownSnippet = null
    }

    override fun onSnippetSelected(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        shownSnippet = snippet
    }

    override fun onSnippetHidden(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        shownSnippet = null
    }

    override fun onSnippetShown(fragment: MapSnippetFragment, snippet: OoiSnippet, selected: Boolean) {
        shownSnippet = snippet
    }

    /**
     * Whether the map shows full screen over this module (the map's fullscreen mode): the user
     * works on the map, and the module's own controls give way.
     */
    val isInteractive: Boolean
        get() = isAdded && childFragmentManager.fragments.any { it is MapContainerFragment }

    /** Whether the map, not the module's own content, is on top (see [isInteractive]). */
    val isTopLevel: Boolean
        get() = isInteractive

    /** Told when the module's layout changed, so that the map's controls are placed anew. */
    val layoutHost: LayoutHost?
        get() = getNavigationHost()?.let { host -> LayoutHost { host.invalidateMapConfig() } }

    /** The content this module puts on the activity's map. */
    val mapData: MapData by lazy { MapData() }

    /** Whether the elevation profile of the module is off screen. */
    fun isProfileHidden(): Boolean {
        return getElevationProfileView()?.visibility != View.VISIBLE
    }

    /** Takes the snippet selected on the map off the module's snippet sheet. */
    open fun dismissSnippets() {
        hideSnippet()
    }

    /** Lowers the map's bottom sheet to its collapsed height. */
    fun collapseBottomSheet() {
        hideMapSheet()
    }

    /** A snippet on the map was tapped: by default the module's snippet sheet shows it. */
    open fun onSnippetClicked(mapFragment: MapFragment, snippet: OoiSnippet) {
        showSnippet(snippet, false)
    }

    /** The view with the actions for a snippet selected on the map; none by default. */
    open fun createSnippetActionView(mapFragment: MapFragment, snippet: OoiSnippet): View? {
        return null
    }

    /** The actions for a snippet selected on the map (see [createSnippetActionView]). */
    open fun createSnippetActions(fragment: MapFragment, snippet: OoiSnippet): View? {
        return createSnippetActionView(fragment, snippet)
    }

    /**
     * The map's background changed; [isLight] is true for a light background, which takes dark
     * buttons.
     */
    open fun onMapBackgroundChanged(isLight: Boolean) {
        getNavigationHost()?.invalidateMapConfig()
    }

    /** Whether the app bar shows the search field over this module. */
    open fun showsAppBarSearch(): Boolean {
        return false
    }

    /** Whether the module brings its own toolbar in its layout. */
    open fun hasOwnToolbar(): Boolean {
        return false
    }

    /** Told when a module's layout changed. */
    fun interface LayoutHost {
        fun onLayoutChanged()
    }

    /**
     * The snippets and overlays this module shows on the activity's map: the snippets go to the
     * map's marker content, the overlays to the map host.
     */
    inner class MapData {

        private var snippets: Map<OoiSnippet, List<IconGroup>?> = emptyMap()

        /** Shows the given snippets (with their overlays) in place of the ones set before. */
        fun setSnippets(snippets: Map<OoiSnippet, List<IconGroup>?>) {
            // Without an activity or a marker manager nothing changes, and the previous snippets
            // stay recorded.
            val activity = activity ?: return
            val viewModel = ViewModelProvider(activity).get(MapViewModel::class.java)
            val markerManager = viewModel.getMarkerManager().value ?: return
            val transaction = markerManager.beginTransaction()
            // Removals come before additions, so a snippet in both the old and the new set ends up
            // on the map.
            this.snippets.keys.forEach { transaction.remove(it.id) }
            snippets.keys.forEach { transaction.add(it) }
            transaction.commit(activity, "map_module")
            // Recorded only after the commit, so the next call removes exactly these.
            this.snippets = snippets
            viewModel.notifyMarkersChanged()
        }

        /** Shows the given overlays, by the object they belong to, in place of the ones set before. */
        fun setGeoJsonOverlays(overlays: Map<OoiDetailed, List<IconGroup>>) {
            getMapHost()?.showOverlays(overlays, null)
        }

        /** Takes the snippets and overlays of this module off the map. */
        fun clear() {
            // Empty maps take off every snippet and overlay this module set.
            setSnippets(emptyMap())
            setGeoJsonOverlays(emptyMap())
        }

        /** Drops the selection of a snippet on the map. */
        fun clearSelection() {
            (childFragmentManager.findFragmentByTag("map_snippet_fragment") as? MapSnippetFragment)?.clearSelection(false)
        }
    }

    /** A click on a listed snippet opens it. */
    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationActions.showSnippetFromFragment(fragment, snippet)
    }

    /** The map's 3D flight opens as the detail page's does: for a member, else its help page. */
    override fun onMapEvent(mapFragment: MapFragment, mapEvent: MapFragment.MapEvent) {
        if (mapEvent != MapFragment.MapEvent.FLIGHT_3D_BUTTON_CLICKED) return
        // The 3D flight opens for members; everyone else gets the flight's help page.
        FragmentLauncher.requireMembership(this) { member ->
            if (member) navigationDelegate?.navigateTo(Flight3dFragment.newInstance(null, getString(R.string.map_3d_flight)), null)
            else NavigationActions.showKnowledgePageDefault(this, KnowledgePageFragment.Config(NavigationActions.HelpPage.FLIGHT_3D))
        }
    }

    override fun onTrackingModeChanged(mapFragment: MapFragment, followMode: FollowMode) {
    }

    override fun onMapStyleChanged(mapFragment: MapFragment, dark: Boolean) {
        // A dark style has a dark background, so light is its negation.
        onMapBackgroundChanged(!dark)
    }

    override fun onLocationUpdated(mapFragment: MapFragment, location: Location) {
    }

    override fun onSnippetTapped(mapFragment: MapFragment, snippet: OoiSnippet) {
        onSnippetClicked(mapFragment, snippet)
    }

    /** Snippets tapped at one spot are listed (or the map zooms in on them). */
    override fun onMultipleSnippetsTapped(mapFragment: MapFragment, position: LatLng, snippets: List<OoiSnippet>) {
        // Creates the sheet first if the module has none yet.
        mapDisplay().showSnippets(snippets)
    }

    override fun onSnippetInfoClicked(mapFragment: MapFragment, snippet: OoiSnippet) {
    }

    /**
     * False leaves the click unconsumed.
     */
    override fun onMapClicked(mapFragment: MapFragment, position: LatLng): Boolean {
        return false
    }

    /**
     * False leaves the long press unconsumed.
     */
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
        // By default no actions view is made, so no info window is shown.
        return createSnippetActions(mapFragment, snippet)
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
