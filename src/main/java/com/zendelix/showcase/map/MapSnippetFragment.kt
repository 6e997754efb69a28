/*
 * Hosts a child SnippetListFragment and keeps the currently shown snippet in step with the map
 * markers. The host reaches the map only through MapInteractionListener.withMapInteraction
 * callbacks. setSnippets either refreshes the child list or rebuilds it. The list's callbacks
 * (onItemVisible, onItemsLoaded, onItemClicked) update `snippet` and call showSnippet, which binds
 * the view model and observes detailed or buddy beacon live data to push content config and
 * markers. trySelectSnippet saves the camera position when a selection starts from nothing, and
 * clearSelection drops the selection and can animate back to that saved position. Selection
 * changes are reported to the injected listeners.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.data.paging.PagedResult
import com.zendelix.showcase.architecture.viewmodel.MapSnippetViewModel
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.WaypointSnippetProvider
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.geo.isOtherOfType
import com.zendelix.showcase.map.marker.BoundingBoxUtils
import com.zendelix.showcase.R

class MapSnippetFragment : BaseFragment(), SnippetListFragment.LoadListener, SnippetListFragment.ItemClickListener,
    SnippetListFragment.VisibleItemListener, TransitionNames.SharedElementProvider {

    /**
     * Callbacks the host implements; every map call in this fragment goes through the
     * withMapInteraction callback instead of a held map reference.
     */
    interface MapInteractionListener {
        fun onSnippetSelected(fragment: MapSnippetFragment, snippet: OoiSnippet)
        fun onSnippetHidden(fragment: MapSnippetFragment, snippet: OoiSnippet)
        fun onSnippetShown(fragment: MapSnippetFragment, snippet: OoiSnippet, selected: Boolean)
        fun withMapInteraction(result: ResultListener<MapBoxFragment.MapInteraction>)
    }

    /**
     * Created in onCreate; until then every use is skipped by the null-checked calls.
     */
    private var viewModel: MapSnippetViewModel? = null
    /**
     * Child list placed in R.id.fragment_container; it is null until setSnippets first receives a
     * list, and is replaced whenever the ordered ids change.
     */
    private var snippetFragment: SnippetListFragment? = null
    /**
     * Camera target and zoom captured in trySelectSnippet when a selection starts with no previous
     * snippet; clearSelection reads it once and resets it to null.
     */
    private var mapPosition: Pair<LatLng, Double>? = null

    /**
     * Filled through BaseFragment.Inject; any of the three may stay null, so each use is a
     * null-checked call.
     */
    @BaseFragment.Inject private var snippetListener: SnippetListFragment.ItemClickListener? = null
    @BaseFragment.Inject private var pagerListener: SnippetListFragment.LoadListener? = null
    @BaseFragment.Inject private var mapListener: MapInteractionListener? = null

    /**
     * Currently shown snippet, readable from outside but set only here; it is saved under
     * "visible_snippet" and compared by id in map callbacks to drop stale work.
     */
    var snippet: OoiSnippet? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restores the selection after recreation; onActivityCreated then redraws it.
        snippet = savedInstanceState?.let { BundleUtils.getOoiSnippet(it, "visible_snippet") }

        viewModel = ViewModelProvider(this).get(MapSnippetViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return ViewBinder.inflate(R.layout.fragment_map_snippet, inflater, container).root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A fragment that starts hidden drops any restored selection without moving the camera; a
        // visible one redraws the restored snippet with shouldSelect false, so the camera is not
        // animated.
        if (isHidden) {
            clearSelection(false)
        } else {
            if (snippet != null) {
                showSnippet(null, false)
            }
        }
    }

    override fun onStop() {
        super.onStop()

        // Clear when the fragment is being removed
        if (isRemoving) {
            clearSelection(false)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Only acts once the child list exists and this fragment is attached; hiding also clears
        // the selection and its marker, while showing again does not restore it.
        snippetFragment?.takeIf { FragmentUtils.isAttached(this) }?.let { fragment ->
            if (hidden) {
                childFragmentManager.beginTransaction()
                    .hide(fragment)
                    .commit()

                clearSelection(false)
            } else {
                childFragmentManager.beginTransaction()
                    .show(fragment)
                    .commit()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Datenhaltung nur bis zur Verarbeitung der nativen Android callbacks
        snippet?.let { BundleUtils.put(outState, "visible_snippet", it) }

        super.onSaveInstanceState(outState)
    }

    fun setSnippets(snippets: List<OoiSnippet>?) {
        // No context, detached, or a null list leaves list, selection and map unchanged.
        if (context == null || !FragmentUtils.isAttached(this) || snippets == null) return

        // Nicht komplett neu erzeugen, nur wenn sich der Input geändert hat
        val hasSameData = snippetFragment?.items?.map { (it as OoiSnippet).id } == snippets.map { it.id }
        if (hasSameData) {
            snippetFragment?.setItems(snippets)

            val foundSnippet = snippets.firstOrNull { it.id == snippet?.id }

            val shouldSelect = foundSnippet?.let {
                // && binds before ||, so this selects when the refreshed snippet became mappable
                // while the stored one was not, or when it is a buddy beacon; showSnippet then
                // re-binds with the fresh data.
                BoundingBoxUtils.isMappable(it) && !BoundingBoxUtils.isMappable(snippet) || it.isOtherOfType(OtherSnippetData.Type.BUDDY_BEACON)
            } ?: false

            // The fresh instance replaces the stored one; if the id is gone from the list, the old
            // selection is kept as is.
            val selectedSnippet = foundSnippet ?: snippet
            snippet = selectedSnippet

            if (shouldSelect) {
                if (selectedSnippet != null) {
                    showSnippet(null, false)
                }
            } else if (selectedSnippet != null) {
                // No re-selection needed, so only the marker of the kept snippet is redrawn.
                mapListener?.withMapInteraction { mapInteraction ->
                    mapInteraction.showSnippetMarker(selectedSnippet)
                }
            }
        } else {
            // The list mode depends on orientation, and the remaining options come from this
            // fragment's arguments set in create.
            val builder = SnippetListFragment.builderFromArguments(arguments)
                .setMode(if (LayoutHelper.isLandscape(requireContext())) 1 else 2)

            // A single OTHER snippet is enough to remove the action menus for the whole list.
            if (snippets.any { it.type === OoiType.OTHER }) {
                builder.clearActionMenus()
            }

            builder.setAudioGuideEnabled(true)
            // commitNow attaches the child synchronously, so setItems and the scroll in
            // updateSelection act on a live fragment.
            snippetFragment = builder.createFragment()?.also { fragment ->
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commitNow()
            }

            snippetFragment?.setItems(snippets)

            updateSelection(snippets)
        }
    }

    /**
     * Keeps a selection that is still in the new items (found by equals, not by id) and scrolls
     * the list to it; otherwise clears it and returns the camera.
     */
    private fun updateSelection(newItems: List<OoiSnippet>) {
        snippet?.let { previousSnippet ->
            if (newItems.contains(previousSnippet)) {
                snippetFragment?.run {
                    // Inhalte verändern erzeugt Bewegungen, diese unterdrücken
                    setItemSnappingEnabled(false)
                    scrollToItem(previousSnippet)
                    setItemSnappingEnabled(true)
                }
            } else {
                // Alter Eintrag ist nicht in neuer Liste vorhanden, also aus der Karte entfernen
                clearSelection(true)
            }
        }
    }

    /**
     * Scrolls the list to the current snippet, then draws it; snippetId is the id that showSnippet
     * writes into the content config.
     */
    private fun resetSnippetAndShow(snippetId: String?, shouldSelect: Boolean) {
        snippet?.let { snippetFragment?.run {
            // Inhalte verändern erzeugt Bewegungen, diese unterdrücken
            setItemSnappingEnabled(false)
            scrollToItem(it)
            setItemSnappingEnabled(true)
        }}

        // falls kein item gefunden wurde ist es weg, es gibt nichts anzuzeigen
        showSnippet(snippetId, shouldSelect)
    }

    /**
     * Returns without changes when there is no context or state is already saved. Otherwise it
     * drops the snippet and the view model binding and removes the marker. It then writes the old
     * id back as both snippet and selected id, and animates back only if a camera position had
     * been saved.
     */
    fun clearSelection(shouldMoveCamera: Boolean) {
        if (context == null || isStateSaved) return

        val snippetId = snippet?.id
        val previousSnippet = snippet

        // Cleared before the map callbacks run, so pending observers in showSnippet and showOnMap
        // see a different id and abort.
        snippet = null

        // special cases: unbind the previous snippet from live data view model
        viewModel?.bindSnippet(lifecycleOwner, null)

        val previousPosition = mapPosition
        mapPosition = null

        // The camera returns to the position saved at the first selection only when
        // shouldMoveCamera is true and a position was saved.
        val cameraPosition =
            if (shouldMoveCamera && previousPosition != null) CameraPosition.Builder()
                .target(previousPosition.first)
                .zoom(previousPosition.second)
                .build()
            else null

        mapListener?.withMapInteraction { mapInteraction ->
            mapInteraction.clearSnippetMarker()

            snippetId?.let { id ->
                mapInteraction.contentConfig
                    .setSnippetId(id)
                    .setSelectedSnippetId(id)
                    .let { mapInteraction.applyContentConfigFromUi(it) }
            }

            cameraPosition?.let { mapInteraction.animateCamera(it) }
        }

        // The host hears about the cleared snippet through onSnippetShown, with shouldMoveCamera
        // passed as the selected flag.
        previousSnippet?.let { mapListener?.onSnippetShown(this, it, shouldMoveCamera) }
    }

    /**
     * Returns with no current snippet. Mappable snippets wait for detailed data, buddy beacons
     * follow their latest message, and everything else is drawn directly.
     */
    private fun showSnippet(snippetId: String?, shouldSelect: Boolean) {
        val snippet = snippet ?: return

        viewModel?.bindSnippet(lifecycleOwner, snippet)

        if (BoundingBoxUtils.isMappable(snippet)) {
            viewModel?.detailedLiveData(snippet.id, snippet.type)?.observe(lifecycleOwner) { detailed ->
                if (detailed == null) {
                    // detailed data is not available, so to at least show something: show the snippet
                    showOnMap(snippet, shouldSelect)
                } else {
                    mapListener?.withMapInteraction { mapInteraction ->
                        // abort if this is no longer the right snippet
                        val latestSnippet = this.snippet ?: return@withMapInteraction
                        if (snippet.id != latestSnippet.id) return@withMapInteraction

                        val contentConfig = mapInteraction.contentConfig

                        // When an id is passed in, it becomes both the snippet and the selected id
                        // before the detailed data is attached.
                        if (snippetId != null) {
                            contentConfig.setSnippetId(snippetId).setSelectedSnippetId(snippetId)
                        }

                        mapInteraction.applyContentConfigFromUi(contentConfig.withDetailed(detailed))

                        // When selecting, the camera follows the detailed marker, and its callback
                        // then draws the snippet marker on top.
                        if (shouldSelect) {
                            mapInteraction.showDetailedMarkerWithCallback(
                                detailed,
                                autoCamera = true
                            ) { mapControls, _ -> mapControls.showSnippetMarker(latestSnippet) }
                        } else {
                            mapInteraction.showSnippetMarker(latestSnippet)
                        }
                    }
                }
            }

        } else if (snippet.isOtherOfType(OtherSnippetData.Type.BUDDY_BEACON)) {
            // show the buddy beacon on the map and track changes of its latest message
            showOnMap(snippet, shouldSelect)

            // If the beacon data, its id or the buddy id is missing, the beacon stays as drawn
            // above and no message updates are observed.
            val buddyBeaconData = (snippet as? OtherSnippet)?.data as? BuddyBeaconSnippetData
            val snippetBuddyBeaconId = buddyBeaconData?.buddyBeacon?.id
            val buddyId = buddyBeaconData?.buddyBeacon?.message?.buddy?.id
            if (buddyBeaconData == null || snippetBuddyBeaconId == null || buddyId == null) return

            // Each non-null message rebuilds the beacon snippet, and a null message redraws the
            // current snippet with the data it has.
            viewModel?.buddyBeaconLiveData(snippetBuddyBeaconId, buddyId)?.observe(lifecycleOwner) { latestMessage ->
                if (latestMessage == null) {
                    // no message is available
                    mapListener?.withMapInteraction { _ ->
                        // double check snippet and show it (again) with available data
                        this.snippet?.let { showOnMap(it, shouldSelect) }
                    }
                } else {
                    // write current message into content data of selected object
                    mapListener?.withMapInteraction { mapInteraction ->
                        val latestSnippet = this.snippet ?: return@withMapInteraction
                        if (snippet.id != latestSnippet.id) return@withMapInteraction

                        val contentConfig = mapInteraction.contentConfig

                        if (snippetId != null) {
                            contentConfig.setSnippetId(snippetId).setSelectedSnippetId(snippetId)
                        }

                        // build new snippet from beacon message
                        val newBuddyBeacon = buddyBeaconData
                            .buddyBeacon
                            .newBuilder()
                            .message(latestMessage)
                            .build()

                        // The content config gets a snippet built from a copy of the beacon
                        // carrying the latest message, while showOnMap below still draws the
                        // stored snippet.
                        val newSnippet = WaypointSnippetProvider.toSnippet(newBuddyBeacon)

                        mapInteraction.applyContentConfigFromUi(contentConfig.withSnippet(newSnippet).withMarker(newSnippet))

                        showOnMap(latestSnippet, shouldSelect)
                    }
                }
            }

        } else {
            showOnMap(snippet, shouldSelect)
        }
    }

    /**
     * Discards trySelectSnippet's result, so a snippet not in the list is silently ignored.
     */
    fun selectSnippet(snippet: OoiSnippet, scrollToMarker: Boolean) {
        trySelectSnippet(snippet, scrollToMarker)
    }

    /**
     * Sets the snippets, puts them on the map and shows the given bounds there; without bounds the
     * camera stays.
     */
    fun setSnippets(snippets: List<OoiSnippet>?, boundingBox: BoundingBox?) {
        // A null list skips both the list update and the content config update; the bounding box
        // is still applied if given.
        setSnippets(snippets)
        mapListener?.withMapInteraction { mapInteraction ->
            snippets?.let { mapInteraction.applyContentConfigFromUi(mapInteraction.contentConfig.withSnippets(it)) }
            boundingBox?.let { mapInteraction.showBoundingBox(it) }
        }
    }

    /**
     * Clearing here always requests the camera return to the position saved at first selection.
     */
    fun hideSnippet() {
        clearSelection(true)
    }

    /**
     * Without a bounding box nothing happens. Example with minZoomLevel 12 and camera at 10: a
     * target zoom of 14 (or an empty span or no target) opens the cluster dialog, while a target
     * of 11 animates the camera toward the box instead.
     */
    fun showSnippets(snippets: List<OoiSnippet>) {
        mapListener?.withMapInteraction { mapInteraction ->
            val targetBoundingBox = BoundingBoxUtils.fromSnippets(snippets) ?: return@withMapInteraction
            val targetPosition = mapInteraction.cameraPositionFor(targetBoundingBox)
            if (mapInteraction.cameraZoom >= mapInteraction.minZoomLevel ||
                targetBoundingBox.isEmptySpan ||
                targetPosition == null ||
                targetPosition.zoom >= mapInteraction.minZoomLevel) {
                showDialog(
                    ClusterSnippetFragment.newInstance(SnippetListFragment.builder().setSnippetIds(CollectionUtils.asIdList(snippets))),
                    "cluster_map_snippet_bottom_sheet"
                )
            } else {
                mapInteraction.animateCamera(targetPosition)
            }
        }
    }

    /**
     * Returns false and changes nothing when the id is not in the child list. Otherwise it stores
     * the snippet and redraws it with the previous id. A first selection saves the camera and
     * reports onSnippetSelected; a switch reports onSnippetHidden with the new snippet.
     */
    fun trySelectSnippet(snippet: OoiSnippet, scrollToMarker: Boolean): Boolean {
        // don't change the snippet before validating the snippet list
        snippetFragment?.items
            ?.firstOrNull { (it as OoiSnippet).id == snippet.id }
            ?: return false

        val previousSnippet = this.snippet
        val animateFromHidden = previousSnippet == null
        this.snippet = snippet

        resetSnippetAndShow(previousSnippet?.id, scrollToMarker)

        if (animateFromHidden) {
            mapListener?.withMapInteraction { mapInteraction ->
                mapPosition = mapInteraction.cameraTarget to mapInteraction.cameraZoom
            }

            mapListener?.onSnippetSelected(this, snippet)
        } else {
            mapListener?.onSnippetHidden(this, snippet)
        }

        return true
    }

    /**
     * Drops the call if the selection changed in the meantime. With scrollToMarker the camera
     * animates to the marker, which is redrawn in the callback.
     */
    private fun showOnMap(snippet: OoiSnippet, scrollToMarker: Boolean) {
        mapListener?.withMapInteraction { mapInteraction ->
            // abort if this is no longer the right snippet
            if (snippet.id != this.snippet?.id) return@withMapInteraction

            if (scrollToMarker) {
                mapInteraction.showSnippetMarkerWithCallback(snippet, animateCamera = true) { mapControls, _ ->
                    mapControls.showSnippetMarker(snippet)
                }
            } else {
                mapInteraction.showSnippetMarker(snippet)
            }
        }
    }

    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Das Event einfach weiterreichen, es spielt keine visuelle Rolle
        snippetListener?.onItemClicked(fragment, snippet)
    }

    override fun onItemVisible(fragment: SnippetListFragment, snippet: OoiSnippet, index: Int) {
        // True only when a snippet was already shown and differs by equals: with nothing selected
        // the first visible item is drawn without camera movement, while a swipe to another item
        // selects it with camera movement and passes the old id on.
        val hasItemChanged = this.snippet?.let { it != snippet } ?: false
        val previousSnippet = if (hasItemChanged) this.snippet else null
        this.snippet = snippet

        if (hasItemChanged) {
            mapListener?.onSnippetHidden(this, snippet)
        }

        showSnippet(previousSnippet?.id, hasItemChanged)
    }

    override fun onItemsLoaded(fragment: SnippetListFragment, pagerData: PagedResult<OoiSnippet>?) {
        // Das Event einfach weiterreichen, es spielt keine visuelle Rolle
        pagerListener?.onItemsLoaded(fragment, pagerData)

        // A null result stops after forwarding; an empty list leaves selection and map untouched.
        val snippets = pagerData?.items ?: return

        if (snippets.isNotEmpty()) {
            updateSelection(snippets)

            // The map content is rebuilt from the loaded page, with the checkmark ids cleared by
            // the empty call.
            mapListener?.withMapInteraction { mapInteraction ->
                mapInteraction.contentConfig
                    .withCheckmarkSnippetIds()
                    .withSnippets(snippets)
                    .let { mapInteraction.applyContentConfigFromUi(it) }
            }
        }
    }

    override fun getSharedElements(vararg extras: Any): List<androidx.core.util.Pair<View, String>> {
        // the extras array is passed on as a single element
        return snippetFragment?.getSharedElements(extras) ?: arrayListOf()
    }

    companion object {

        /**
         * 0 without a context; otherwise 96dp in landscape and 130dp in portrait, converted to
         * pixels.
         */
        @JvmStatic fun getPeekHeight(context: Context?): Int {
            return if (context == null)
                0
            else if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                DisplayUtils.dpToPx(context, 96f)
            else
                DisplayUtils.dpToPx(context, 130f)
        }

        /**
         * The builder's bundle becomes the arguments that setSnippets later reads through
         * builderFromArguments.
         */
        @JvmStatic fun create(builder: SnippetListFragment.Builder): MapSnippetFragment {
            return MapSnippetFragment().apply {
                arguments = builder.build()
            }
        }
    }
}
