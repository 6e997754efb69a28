/*
 * Lets the user pick a point geometry on a map and return it to a caller. Map clicks, marker drags
 * and the "assume" label on a snippet build a Point and pass it to GeometryPickerViewModel. The
 * view model's LiveData comes back through onChanged into updateGeoJson, which refreshes the
 * undo/redo icons, the help or button area, the save button and the map snippets. A search bar and
 * a suggestion list are added as child fragments on first creation and found again by tag after
 * recreation. Saving, or the positive button of the exit dialog, hands the current geometry to the
 * injected PickerListener and navigates back.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.data.viewmodel.GeometryPickerViewModel
import com.zendelix.showcase.viewmodel.TrackRecordingData
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.NotificationHelper
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.geo.LocationConverter
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.SpeedDialConfig
import com.zendelix.showcase.map.marker.OoiDetailedRenderer as MapOverlays
import com.zendelix.showcase.search.SearchBarFragment
import com.zendelix.showcase.search.SuggestionListFragment
import com.zendelix.showcase.settings.SettingsStore
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.R

/**
 * *Warning*: This fragment only supports selecting points atm,
 * see {@link PickerType}.
 */
class GeometryPickerFragment : AppBarNavigationModule(), Observer<GeoJson?>,
    AlertDialogFragment.ButtonClickListener, ToolsCardView.ActionListener,
    SearchBarFragment.SearchBarListener, SuggestionListFragment.SuggestionListener {

    /**
     * Only POINT exists; onMapClicked, onSnippetDragged and updateGeoJson compare against it
     * before building or drawing geometry.
     */
    enum class PickerType {
        POINT
    }

    /**
     * Created in onCreateView from the application context and null before that; it stores the
     * "private_zone_first_launch" flag that decides whether the first-launch alert is shown.
     */
    private var settings: SettingsStore? = null

    /** List fragment to display the results */
    private var suggestFragment: SuggestionListFragment? = null

    /** Search bar for the [suggestFragment] */
    private var searchFragment: SearchBarFragment? = null

    // Action layout views:

    private var actionLayout: View? = null
    /**
     * The help container and the button container are shown alternately: help while there is no
     * valid geometry, buttons once there is one. getMapConfig also reads its measured height.
     */
    private var helpContainer: View? = null
    private var buttonContainer: View? = null
    private var saveButton: View? = null

    /**
     * Holds the undo and redo icons, tagged with ToolAction names so that findActionView and
     * onAction can find them by the same strings.
     */
    private var toolsCardView: ToolsCardView? = null

    /**
     * Assigned in onCreate, so any use before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: GeometryPickerViewModel
    /**
     * The last geometry received from the view model. submit does nothing while it is null, and
     * the change from null to non-null triggers a one-time bounding-box zoom.
     */
    private var geoJson: GeoJson? = null
    /**
     * Read from the arguments in onActivityCreated and null until then, so map clicks and drags
     * before that point build no geometry.
     */
    private var pickerType: PickerType? = null

    /**
     * Filled by the BaseFragment.Inject mechanism. submit calls it only when it is non-null.
     */
    @BaseFragment.Inject
    private var listener: PickerListener? = null

    /**
     * Registered in onActivityCreated as the observer of the LiveData returned by loadPicker.
     */
    override fun onChanged(geoJson: GeoJson?) {
        updateGeoJson(geoJson)
    }

    // region MapView

    public override fun getMapConfig(): SpeedDialConfig {
        // Besides building the speed dial config, this animates the action layout and the tools
        // card into place. The padding is the action layout height dimension, or 0 without a
        // context, because hasBottomPadding always returns false.
        val builder = super.getMapConfig().toBuilder()

        val contentPadding =
            if (hasBottomPadding()) 0 else context?.resources?.getDimensionPixelSize(R.dimen.tour_planner_action_layout_height) ?: 0

        // The fourth margin grows by the action layout height only when not top-level. For
        // example, a margin of 16 px and a padding of 56 px give 72 px.
        builder
            .setFourthMargin(if (isTopLevel) builder.fourthMargin else builder.fourthMargin + contentPadding)
            .setVisibility(View.GONE)
            .setLabelResId(0)
            .setClickable(false)
            .setCloseOnClick(true)

        val isSuggestVisible = (suggestFragment?.isHidden == false)
        // Falls back to 30 dp converted to pixels only when helpContainer is null. Before the
        // first layout, measuredHeight is 0, not null.
        val toolsHeight = helpContainer?.measuredHeight ?: DisplayUtils.dpToPx(requireContext(), 30f)
        val cardHeight = toolsCardView?.measuredHeight ?: 0

        var cardViewAlpha = 0f
        var translationY = 0F
        var translationX = 0F

        // While a map sheet is shown, both the action layout and the tools card are hidden.
        val isBottomSheetActive = mapHost?.hasMapSheet() ?: false

        actionLayout?.run {
            // Cancel a running animation before starting the new one
            animate().cancel()

            // When hidden, the action layout fades to 0 and slides down by its own measured
            // height. When visible, it returns to offset 0.
            val visible = !isTopLevel && !isBottomSheetActive

            animate()
                .alpha(if (visible) 1f else 0f)
                .translationY(if (visible) 0f else measuredHeight.toFloat())
                .start()
        }

        // With a sheet active, alpha and both translations stay 0, so the card is invisible and
        // not clickable.
        if (!isBottomSheetActive) {
            if (!isTopLevel && !isSuggestVisible) {
                cardViewAlpha = 1f
            }
            // The card's half-height uses integer division. For example, toolsHeight 90 and
            // cardHeight 61 give 90 - 30 = 60, which is applied below as -60, moving the card up
            // 60 px.
            if (isBottomBarItem()) {
                translationY = (toolsHeight - cardHeight / 2).toFloat()
            } else {
                translationY = builder.fourthMargin.toFloat()
            }
            // The card shifts right by half the first margin; for example, a first margin of 24 px
            // gives 12 px.
            translationX = builder.firstMargin / 2f
        }

        // Only a fully visible card takes taps, so a faded card cannot trigger undo or redo.
        toolsCardView?.isClickable = cardViewAlpha == 1f
        toolsCardView?.run {
            animate().cancel()

            animate()
                .alpha(cardViewAlpha)
                .translationX(translationX)
                .translationY(-translationY)
                .start()
        }

        return builder.build()
    }

    fun updateGeoJson(geoJson: GeoJson?) {
        // Captured before the field is overwritten, so the bounding-box zoom below can detect the
        // first geometry.
        val hadJson = this.geoJson != null
        this.geoJson = geoJson

        // Undo and redo are dimmed to 0.5 when unavailable but stay tappable; onAction still
        // forwards the tap to the view model.
        toolsCardView?.findActionView(ToolAction.UNDO.name)?.alpha = (if (viewModel.canUndo()) 1f else 0.5f)
        toolsCardView?.findActionView(ToolAction.REDO.name)?.alpha = (if (!viewModel.canRedo()) 0.5f else 1f)

        // Each branch is guarded by the current visibility, so the menu is set, or the query
        // cleared, only on an actual change of state rather than on every update.
        if (geoJson?.isValid == true) {
            if (buttonContainer?.visibility == View.GONE) {
                // hide help
                helpContainer?.visibility = View.GONE

                buttonContainer?.visibility = View.VISIBLE
                searchFragment?.setMenuResource(R.menu.geometry_picker_menu)
            }
        } else {
            if (helpContainer?.visibility == View.GONE) {
                // show help
                helpContainer?.visibility = View.VISIBLE

                buttonContainer?.visibility = View.GONE
                searchFragment?.clearQuery()
            }
        }

        // Save requires unsaved changes in the view model and an IDLE loading state; during BUSY
        // or ERROR it stays disabled here.
        saveButton?.isEnabled = viewModel.hasChanges() && mapViewModel.loadingState.value == TrackRecordingData.LoadingState.IDLE

        // Each snippet from the view model is paired with its waypoint overlay. toMap keeps the
        // last pair when two snippets are equal keys.
        val pairs = mutableListOf<Pair<OoiSnippet, Any?>>()

        val snippets = viewModel.snippets
        snippets.forEach { snippet ->
            if (pickerType == PickerType.POINT) {
                pairs += Pair(snippet, MapOverlays.waypointOverlays(requireContext(), null, snippet))
            }
        }

        val map = pairs.toMap()

        // The camera fits the geometry's bbox only when geometry goes from none to some. Later
        // edits keep the camera still, and a reset to null followed by a new point zooms again.
        val bboxTarget = if (!hadJson && geoJson != null) geoJson.bbox else null

        mapViewModel.showSnippets(map, bboxTarget)
    }

    // endregion

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the picker state survives configuration changes as long as
        // the fragment does.
        viewModel = ViewModelProvider(this).get(GeometryPickerViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_geometry_picker_module, inflater, container)

        settings = SettingsStore(requireActivity().applicationContext)

        toolsCardView = viewBinder.findView(R.id.tools_card_view)

        // The action tags are the enum names, which onAction turns back into ToolAction values
        // with fromName.
        toolsCardView?.addIconAction(R.drawable.ic_undo_white_24dp, ToolAction.UNDO.name)
        toolsCardView?.addIconAction(R.drawable.ic_redo_white_24dp, ToolAction.REDO.name)

        toolsCardView?.actionListener = this

        toolsCardView?.isClickable = true

        // ACTIONS:

        actionLayout = viewBinder.findView(R.id.action_layout)

        helpContainer = viewBinder.findView(R.id.action_layout_help_container)
        helpContainer?.isSelected = true

        buttonContainer = viewBinder.findView(R.id.action_layout_button_container)

        saveButton = viewBinder.findView(R.id.button_save)
        // Saving goes through submit, the same path as the positive button of the exit dialog.
        saveButton?.setOnClickListener(this::onSaveClicked)

        // SEARCH FRAGMENT:

        searchFragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_SEARCH) as? SearchBarFragment

        // No search bar under its tag means this is a fresh creation, so both child fragments are
        // built. After recreation the child fragment manager restores them and they are looked up
        // by tag instead.
        if (searchFragment == null) {
            // Suggestions cover every type except TOUR and SEARCH.
            val contextSelector = Suggestion.Type.values().toMutableSet().apply {
                remove(Suggestion.Type.TOUR)
                remove(Suggestion.Type.SEARCH)
            }

            val query = SuggestQuery.builder()
                .types(contextSelector)
                .build()

            suggestFragment = SuggestionListFragment.newInstance(query, false, true, false)

            searchFragment = SearchBarFragment.newInstance(
                getString(com.zendelix.showcase.R.string.search_placeholder),
                null,
                !isBottomBarItem(), true, false
            )

            val searchBar = searchFragment
            val suggest = suggestFragment
            // The list is added hidden and is only shown on the search bar's OPEN event.
            // commitAllowingStateLoss lets the transaction go through even after state has been
            // saved.
            if (searchBar != null && suggest != null && FragmentUtils.isAttached(this)) {
                childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container_app_bar_start, searchBar, FRAGMENT_TAG_SEARCH)
                    .add(R.id.fragment_container_suggest, suggest, FRAGMENT_TAG_SUGGEST)
                    .hide(suggest)
                    .commitAllowingStateLoss()
            }
        } else {
            // If the search bar was restored but the list was not, suggestFragment stays null and
            // the search events that use it do nothing.
            suggestFragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_SUGGEST) as? SuggestionListFragment
        }

        // Listen for back stack changes of the suggest fragment
        childFragmentManager.addOnBackStackChangedListener(BackStackListener(this).forTag(FRAGMENT_TAG_SUGGEST))

        val view = viewBinder.root

        // Hands the inflated view to onViewAttached before the layout listener is registered and
        // the view is returned.
        onViewAttached(view)

        // A one-shot listener: it removes itself at the first layout pass, then tells layoutHost,
        // by which point the views have real measured heights for getMapConfig.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewBinder.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                layoutHost?.onLayoutChanged()
            }
        })

        // The alert is skipped when state is being restored, so recreation does not show it a
        // second time.
        if (savedInstanceState == null) {
            arguments?.getString(ARGUMENT_FIRST_LAUNCH_ALERT_TAG)?.run {
                showFirstLaunchAlert(this)
            }
        }

        return view
    }

    private fun onSaveClicked(view: View) {
        submit()
    }

    /**
     * Builds a horizontal row with one label per view model action and separators only between
     * labels. SET_POINT adds an "assume" label that adopts the snippet's point.
     */
    override fun createSnippetActions(fragment: MapFragment, snippet: OoiSnippet): View? {
        val actionTypes = viewModel.actions

        val layout = LayoutHelper.createHorizontalLayout(requireContext())

        actionTypes.forEach { action ->
            if (layout.childCount > 0) {
                layout.addView(LayoutHelper.createVerticalSeparator(requireContext()))
            }

            when (action) {
                GeometryPickerViewModel.Action.SET_POINT -> {
                    val label = LayoutHelper.createLabelViewFromResource(requireContext(), com.zendelix.showcase.R.string.assume)
                    label.setOnClickListener { view -> onAssumeClicked(snippet, view) }
                    layout.addView(label)
                }
            }
        }

        return layout
    }

    private fun onAssumeClicked(snippet: OoiSnippet, view: View) {
        withMapInteraction { interaction -> assumeSnippetOnMap(snippet, interaction) }
    }

    /**
     * Clears the map selection, replaces the geometry with the snippet's point, and closes the
     * snippets. The view model update then arrives through onChanged.
     */
    private fun assumeSnippetOnMap(snippet: OoiSnippet, interaction: MapBoxFragment.MapInteraction) {
        mapViewModel.clearSelection()

        val geoJson = Point.builder()
            .coordinates(snippet.point)
            .build()

        viewModel.setGeoJson(geoJson)

        dismissSnippets()
    }

    /**
     * Converts the drop position to an SDK location so that the dragged marker becomes the new
     * point geometry.
     */
    override fun onSnippetDragged(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {
        super.onSnippetDragged(fragment, snippet, from, to)
        if (pickerType == PickerType.POINT) {
            val loc = LocationConverter.convert(to)
            val geoJson = Point.builder().coordinates(loc).build()
            viewModel.setGeoJson(geoJson)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Loading state drives the search progress indicator and the save button in
        // onLoadingStateChanged.
        mapViewModel.loadingState.observe(lifecycleOwner, Observer { this.onLoadingStateChanged(it) })

        // The "picker_type" key is the same as ARGUMENT_PICKER_TYPE. A missing or non-PickerType
        // value throws here, so newInstance is the expected way to create this fragment.
        pickerType = arguments?.getSerializable("picker_type") as? PickerType
            ?: throw IllegalArgumentException("Must not be started without pickerType")
        // The whole argument bundle is passed on, including the optional "location" entry written
        // by newInstance.
        viewModel.loadPicker(pickerType!!, arguments).observe(lifecycleOwner, this)

        // When an OOI id was given, its details are loaded and shown on the map. The type is
        // optional and may be null.
        arguments?.getString(ARGUMENT_OOI_ID)?.let { ooiId ->
            val ooiType = arguments?.getSerializable(ARGUMENT_OOI_TYPE) as? OoiType

            viewModel.loadOoi(ooiId, ooiType)
                .observe(lifecycleOwner, Observer { this.onDetailedLoaded(it) })
        }

        mapViewModel.mapTarget.observe(
            lifecycleOwner,
            Observer { target -> this.onLocationRequested(target) })
    }

    /**
     * IDLE enables save only with unsaved changes. ERROR and null enable it unconditionally and
     * show a long toast.
     */
    private fun onLoadingStateChanged(state: TrackRecordingData.LoadingState?) {
        when (state) {
            TrackRecordingData.LoadingState.BUSY -> {
                searchFragment?.setProgressShown(true)
                saveButton?.setEnabled(false)
            }
            TrackRecordingData.LoadingState.IDLE -> {
                searchFragment?.setProgressShown(false)
                saveButton?.setEnabled(viewModel.hasChanges())
            }
            TrackRecordingData.LoadingState.ERROR, null -> {
                searchFragment?.setProgressShown(false)
                saveButton?.setEnabled(true)
                Toast.makeText(context, com.zendelix.showcase.R.string.no_server_connect, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun onDetailedLoaded(detailed: OoiDetailed?) {
        detailed?.let {
            mapViewModel.showOoi(listOf(it))
        }
    }

    private fun onLocationRequested(target: TrackRecordingData.MapTarget?) {
        withMapInteraction({ interaction -> moveToTarget(target, interaction) })
    }

    /**
     * Bounds take precedence over a single location. A null target, or one with neither value,
     * leaves the map unchanged.
     */
    private fun moveToTarget(target: TrackRecordingData.MapTarget?, interaction: MapBoxFragment.MapInteraction) {
        if (target?.bounds != null) {
            interaction.showBoundingBox(target.bounds)
        } else if (target?.location != null) {
            interaction.showLocation(target.location)
        }
    }

    /**
     * Matches the map item's tag in createSelector and the tag passed to selectItem when a
     * suggestion is chosen.
     */
    override fun getDefaultNavigationTag(): String {
        return "navigation_item_map"
    }

    /**
     * Offers exactly two navigation items, list and map, in that order.
     */
    override fun createSelector(): NavigationSelector {
        val list = NavigationItem(com.zendelix.showcase.R.string.list, R.drawable.ic_menu_list_group_b_24dp, "item_list")
        val map = NavigationItem(com.zendelix.showcase.R.string.map, R.drawable.ic_menu_map_group_b, "navigation_item_map")

        val items = ArrayList<NavigationItem>()
        items.add(list)
        items.add(map)

        return ModuleNavigationSelector(this, items)
    }

    override val skipsContentPadding: Boolean
        get() = true

    /**
     * Always false, so getMapConfig always adds the action layout height when a context exists.
     */
    fun hasBottomPadding(): Boolean {
        return false
    }

    /**
     * Tags that are not ToolAction names map to null and are ignored.
     */
    override fun onAction(tag: String) {
        val action = ToolAction.fromName(tag)

        when (action) {
            ToolAction.UNDO -> viewModel.undo()
            ToolAction.REDO -> viewModel.redo()
            null -> {}
        }
    }

    private enum class ToolAction {
        UNDO,
        REDO;

        companion object {
            /**
             * valueOf is case-sensitive and throws IllegalArgumentException for unknown names,
             * which is turned into null here.
             */
            fun fromName(name: String): ToolAction? {
                try {
                    return ToolAction.valueOf(name)
                } catch (e: IllegalArgumentException) {
                    // No Enum
                }

                return null
            }
        }
    }

    /**
     * Dispatches on the dialog's tag. For the exit dialog, negative leaves without saving,
     * positive saves and leaves, and neutral only dismisses. For reset, positive clears the view
     * model. The first-launch dialog is not dismissed here; a checked box turns off its flag.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        when (fragment.tag) {
            FRAGMENT_TAG_EXIT -> {
                fragment.dismiss()
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    navigateBack()
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    submit()
                }
            }
            FRAGMENT_TAG_RESET -> {
                fragment.dismiss()
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    viewModel.reset()
                }
            }
            FRAGMENT_TAG_PRIVATE_ZONE_FIRST_LAUNCH -> {
                if (fragment.isCheckBoxChecked) {
                    settings?.disable("private_zone_first_launch")
                }
            }
            else -> Unit
        }
    }

    /**
     * Clears notifications on every click and returns true even when no geometry is built, so the
     * click never passes on.
     */
    override fun onMapClicked(fragment: MapFragment, point: LatLng): Boolean {
        NotificationHelper.clearNotifications(context)

        if (pickerType == PickerType.POINT) {
            val loc = LocationConverter.convert(point)
            val geoJson = Point.builder().coordinates(loc).build()
            viewModel.setGeoJson(geoJson)
        }

        return true
    }

    /**
     * Events are ignored when the fragment is detached, because the child fragment manager cannot
     * be used safely then.
     */
    override fun onSearchBarEvent(host: SearchBarFragment?, event: SearchBarFragment.SearchBarEvent?) {
        if (!FragmentUtils.isAttached(this)) {
            return
        }

        when (event) {
            SearchBarFragment.SearchBarEvent.OPEN -> {
                // Suggestions are cleared only when the back stack is empty, that is on the first
                // open. The show is put on the back stack so that back or MENU hides the list
                // again.
                suggestFragment?.let { suggest ->
                    if (childFragmentManager.backStackEntryCount == 0) {
                        suggest.clearSuggestions()
                    }

                    childFragmentManager.beginTransaction()
                        .show(suggest)
                        .addToBackStack(FRAGMENT_TAG_SUGGEST)
                        .commit()
                }
            }

            SearchBarFragment.SearchBarEvent.MENU -> {
                // With nothing on the back stack, MENU leaves unless confirmDiscard has shown the
                // exit dialog. Otherwise it pops every entry at once to close the suggestions.
                if (childFragmentManager.backStackEntryCount == 0 && !confirmDiscard()) {
                    navigateBack()
                } else {
                    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }

            SearchBarFragment.SearchBarEvent.CLOSE -> {
                // Closing the search removes the suggestion list through removeFragment, using its
                // tag.
                removeFragment(suggestFragment, FRAGMENT_TAG_SUGGEST)
            }

            else -> {}
        }
    }

    /**
     * The parent handler runs first. Only if it declines is the discard dialog offered; showing
     * that dialog counts as handled, so the screen stays open.
     */
    override fun onBackPressed(): Boolean {
        var handled = super.onBackPressed()

        if (!handled && confirmDiscard()) {
            handled = true
        }

        return handled
    }

    /**
     * Does nothing without geometry. Otherwise it notifies the listener before navigating back.
     */
    private fun submit() {
        geoJson?.run {
            listener?.onGeoJsonPicked(this@GeometryPickerFragment, this)
            navigateBack()
        }
    }

    /**
     * Returns true only when it has shown the exit dialog. The caller must then not navigate,
     * because the choice is handled in onButtonClick under FRAGMENT_TAG_EXIT.
     */
    private fun confirmDiscard(): Boolean {
        if (viewModel.hasChanges()) {

            val dialog = AlertDialogFragment.builder()
                .setMessage(
                    resources.getString(com.zendelix.showcase.R.string.alert_discard_changes))
                .setPositiveButton(
                    getString(com.zendelix.showcase.R.string.yes))
                .setNegativeButton(
                    getString(com.zendelix.showcase.R.string.no))
                .setNeutralButton(getString(com.zendelix.showcase.R.string.cancel))
                .build()

            showDialog(dialog, FRAGMENT_TAG_EXIT)

            return true
        }

        return false
    }

    /**
     * Only the private-zone tag has an alert; any other tag does nothing.
     */
    private fun showFirstLaunchAlert(fragmentTag: String) {
        when (fragmentTag) {
            FRAGMENT_TAG_PRIVATE_ZONE_FIRST_LAUNCH -> {
                val message =
                    TextBuilder.from(requireContext(), com.zendelix.showcase.R.string.alert_privacyZones_firstlaunch_text)
                val formatter = OoiFormatter.create(requireContext())

                // The message is followed by the private zone radius from an integer resource,
                // formatted by the distance formatter.
                val text = message.append(
                    formatter.distanceFormatter.format(
                        resources.getInteger(R.integer.private_zone_radius))).build()

                // Shown only while the setting is still enabled; checking the box in the dialog
                // disables it for later launches.
                if (settings?.isEnabled("private_zone_first_launch") == true) {

                    val dialog = AlertDialogFragment.builder()
                        .setMessage(text)
                        .setTitle(
                            getString(com.zendelix.showcase.R.string.alert_privacyZones_firstlaunch_title))
                        .setCancelableOnTouchOutside(true)
                        .setPositiveButton(getString(com.zendelix.showcase.R.string.ok))
                        .setCheckbox(true)
                        .setCheckBoxText(getString(com.zendelix.showcase.R.string.notShowAnymore))
                        .setCancelable2(false)
                        .build()
                    showDialog(dialog, FRAGMENT_TAG_PRIVATE_ZONE_FIRST_LAUNCH)
                }
            }

            else -> {
                // noop
            }
        }
    }

    /**
     * The reset item comes from the menu resource set once a valid geometry exists; confirmation
     * is handled in onButtonClick under FRAGMENT_TAG_RESET.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.geometry_picker_reset) {
            val dialog = AlertDialogFragment.builder()
                .setMessage(getString(com.zendelix.showcase.R.string.alert_reset_generic))
                .setPositiveButton(getString(com.zendelix.showcase.R.string.yes))
                .setNegativeButton(getString(com.zendelix.showcase.R.string.no))
                .build()
            showDialog(dialog, FRAGMENT_TAG_RESET)
            return true
        }

        return false
    }

    // endregion

    // region Search

    fun forwardSearchText(searchBar: SearchBarFragment?, text: String?) {
        // Runs the same path as text typed into the search bar.
        onSearchTextSubmitted(searchBar, text)
    }

    override fun onSearchTextSubmitted(searchBar: SearchBarFragment?, text: String?) {
        // The query goes straight to the suggestion list. Null text is passed through unchanged.
        suggestFragment?.onQueryChanged(text)
    }

    /**
     * Coordinate, location and OOI suggestions share one pattern: collapse the search, switch to
     * the map item, then let the map view model show the suggestion.
     */
    override fun onCoordinateSuggestionSelected(fragment: SuggestionListFragment?, suggestion: CoordinateSuggestion) {
        searchFragment?.collapseSearch()
        navigationHost.selectItem("navigation_item_map", true)
        mapViewModel.showSuggestion(suggestion)
    }

    override fun onLocationSuggestionSelected(fragment: SuggestionListFragment?, suggestion: LocationSuggestion) {
        searchFragment?.collapseSearch()
        navigationHost.selectItem("navigation_item_map", true)

        mapViewModel.showSuggestion(suggestion)
    }

    /**
     * A search suggestion does not move the map; its title is run again as a new query.
     */
    override fun onSearchSuggestionSelected(fragment: SuggestionListFragment?, suggestion: SearchSuggestion) {
        forwardSearchText(searchFragment, suggestion.title)
    }

    override fun onOoiSuggestionSelected(fragment: SuggestionListFragment?, suggestion: OoiSuggestion) {
        searchFragment?.collapseSearch()
        navigationHost.selectItem("navigation_item_map", true)
        mapViewModel.showSuggestion(suggestion)
    }

    override fun onEnterCoordinatesSelected(fragment: SuggestionListFragment?, suggestion: EnterCoordinatesSuggestion?) {
    }

    override fun onLoadingChanged(fragment: SuggestionListFragment, loading: Boolean) {
        // Progress is shown only while the list is loading and visible, so a hidden list never
        // spins the search bar.
        searchFragment?.setProgressShown(loading && !fragment.isHidden)
    }

    // endregion

    companion object {

        /**
         * Tags used to find the child fragments again after recreation.
         */
        private const val FRAGMENT_TAG_SEARCH = "search_fragment"
        private const val FRAGMENT_TAG_SUGGEST = "suggest_fragment"

        private const val FRAGMENT_TAG_EXIT = "exit_dialog"
        private const val FRAGMENT_TAG_RESET = "reset_dialog"

        /**
         * The same string is read as a literal in onActivityCreated.
         */
        private const val ARGUMENT_PICKER_TYPE = "picker_type"

        private const val ARGUMENT_FIRST_LAUNCH_ALERT_TAG = "introduction_alert_tag"

        private const val FRAGMENT_TAG_PRIVATE_ZONE_FIRST_LAUNCH = "private_zone_first_launch"

        private const val ARGUMENT_OOI_ID = "ooi_id"

        private const val ARGUMENT_OOI_TYPE = "ooi_type"

        /**
         * The location is stored under "location" only for POINT; the other arguments are written
         * only when non-null.
         */
        @JvmOverloads
        fun newInstance(type: PickerType = PickerType.POINT,
                        location: ApiLocation? = null,
                        ooiId: String? = null,
                        ooiType: OoiType? = null,
                        introductionAlertTag: String? = null): GeometryPickerFragment {
            val args = Bundle()
            args.putSerializable(ARGUMENT_PICKER_TYPE, type)
            if (type == PickerType.POINT) {
                location?.also { BundleUtils.put(args, "location", it) }
            }
            ooiId?.also { args.putString(ARGUMENT_OOI_ID, it) }
            ooiType?.also { args.putSerializable(ARGUMENT_OOI_TYPE, it) }
            introductionAlertTag?.also { args.putString(ARGUMENT_FIRST_LAUNCH_ALERT_TAG, it) }

            val f = GeometryPickerFragment()
            f.arguments = args
            return f
        }

    }

    /**
     * Receives the picked geometry from submit, just before the fragment navigates back.
     */
    interface PickerListener {
        fun onGeoJsonPicked(fragment: GeometryPickerFragment, geoJson: GeoJson)
    }

}
