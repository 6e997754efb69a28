/*
 * Lets the user crop a track by picking a start and an end on a two-thumb range bar, while an
 * elevation profile and map overlays follow the chosen section. On creation it reads the track id
 * from its arguments and hands it to TrackCropViewModel. It then observes the track, the view
 * state and navigation events, which drive the loading indicator and the redraw in showTrack. Each
 * thumb move becomes a pair of fractions from 0 to 1 that go to both the profile view and the view
 * model. Dialogs are told apart by tag in onButtonClick, and back or up navigation first asks
 * about unsaved changes.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.framework.views.rangebar.OnRangeBarChangeListener
import com.zendelix.framework.views.rangebar.RangeBar
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.viewmodel.OoiEditViewModel
import com.zendelix.showcase.viewmodel.TrackCropViewModel
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.geo.ViewUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.SpeedDialConfig
import com.zendelix.showcase.map.marker.IconStyle
import com.zendelix.showcase.map.marker.OoiDetailedRenderer as MapOverlays
import com.zendelix.showcase.settings.SettingsStore
import com.zendelix.showcase.R

class TrackCropModule : AppBarNavigationModule(), Toolbar.OnMenuItemClickListener, Observer<Track?>, OnRangeBarChangeListener, AlertDialogFragment.ButtonClickListener {
    /**
     * Created in onCreate, so it must not be read before that; onCreateView already relies on it
     * for the tick count.
     */
    private lateinit var viewModel: TrackCropViewModel

    /**
     * Taken from the "ooi_id" argument; onCreate throws when it is missing, so it is always set
     * once creation succeeds.
     */
    private lateinit var trackId: String

    // formatter
    private lateinit var formatter: OoiFormatter

    /**
     * Stays null until onCreateView runs; while it is null the first-launch hint is not shown and
     * its checkbox flag is not stored.
     */
    private var settings: SettingsStore? = null

    // UI members
    private var cropToolbar: Toolbar? = null

    // Ui
    private var distanceView: TextView? = null
    private var timeStartView: TextView? = null
    private var timeEndView: TextView? = null
    private var elevationProfileView: OoiElevationProfileView? = null
    private var rangeBar: RangeBar? = null
    private var distanceLayout: LinearLayout? = null
    private var loadingStateView: LoadingStateView? = null
    private var distanceContainer: RelativeLayout? = null
    private var timeRangeContainer: RelativeLayout? = null
    private var cropButton: StandardButton? = null

    /**
     * Map config with the fourth margin raised by the height of the distance layout.
     */
    override fun getMapConfig(): SpeedDialConfig {
        // Starts from the parent's configuration so that only the values set below differ from the
        // default.
        val builder = super.getMapConfig().toBuilder()

        LayoutHelper.setSidePadding(activity, elevationProfileView)
        val styledBuilder = builder.setExpanded(false).setVisibility(View.INVISIBLE).setAnimated(false).setLabelResId(View.GONE).setClickable(false)
        // If the distance layout has not been laid out yet, or does not exist, zero is added and
        // the margin keeps the parent's value.
        styledBuilder.setFourthMargin((distanceLayout?.height ?: 0) + builder.fourthMargin)
        return builder.build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // newInstance stores the id under this same key, so a module built any other way without
        // it fails here.
        trackId = arguments?.getString("ooi_id") ?: throw IllegalArgumentException("Must not be started without OOI_ID parameter")
        formatter = OoiFormatter.create(requireContext())

        viewModel = ViewModelProvider(this).get(TrackCropViewModel::class.java)
        // The full argument bundle goes along with the id, so the view model can read other values
        // from it.
        viewModel.load(trackId, arguments)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The controls stay hidden from here until the first view state arrives.
        setLoadingState(LoadingStateView.State.BUSY)
        // Both observers are bound to the view's lifecycle, so they stop when the view is
        // destroyed and are attached again when it is recreated.
        viewModel.track().observe(viewLifecycleOwner, this)
        viewModel.viewState().observe(viewLifecycleOwner, Observer { onViewStateChanged(it) })
        viewModel.navigationEvents().observe(viewLifecycleOwner, Observer { onNavigationEvent(it) })
    }

    /**
     * A null state is treated as a failed load and shows the error view with its reload button;
     * any other state shows the controls.
     */
    private fun onViewStateChanged(state: TrackCropViewModel.TrackCropViewState?) {
        if (state == null) {
            setLoadingState(LoadingStateView.State.ERRONEOUS)
            return
        }

        setLoadingState(LoadingStateView.State.IDLE)
    }

    /**
     * Only CLOSE_SAVED leaves the screen; every other event is logged and ignored.
     */
    private fun onNavigationEvent(event: OoiEditViewModel.NavigationEvent?) {
        if (event == null) {
            return
        }

        when (event) {
            OoiEditViewModel.NavigationEvent.CLOSE_SAVED -> navigateBack()
            else -> Logger2.debug(this.javaClass.name, "Skip navigation event $event")
        }
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val vb = ViewBinder.inflate(R.layout.fragment_track_cropping_module, inflater, container)

        cropToolbar = vb.findView<View?>(R.id.app_bar_start)?.findViewById<Toolbar?>(R.id.toolbar)
        setupToolbar(cropToolbar)
        distanceView = vb.findView(R.id.crop_distance)
        distanceLayout = vb.findView(R.id.llDistance)
        timeStartView = vb.findView(R.id.crop_time_start)
        timeEndView = vb.findView(R.id.crop_time_end)
        loadingStateView = vb.findView(R.id.loading_state)

        // Simplification is switched off on the profile, and a listener ties it to the map.
        elevationProfileView = vb.findView<OoiElevationProfileView>(R.id.elevation_profile_view)?.also {
            it.setSimplificationEnabled(false)
            it.addListener(OoiElevationProfileView.createMapListener(this))
        }

        cropButton = vb.findView(R.id.crop_track_button)
        distanceContainer = vb.findView(R.id.container_distance)
        timeRangeContainer = vb.findView(R.id.container_timerange)

        rangeBar = vb.findView<RangeBar>(R.id.crop_track_range)?.apply {
            // Forced dark mode is off on Android 10 and later so the system does not recolor the
            // colors picked by hand below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isForceDarkAllowed = false
            }
            setOnRangeBarChangeListener(this@TrackCropModule)
            setConnectingLineColor(ContextCompat.getColor(context, R.color.oa_map_position_color))
            setBarColor(ContextCompat.getColor(context, R.color.oa_gray_6f))
            // The tick count comes from the view model, so thumb indices run from 0 to tickCount -
            // 1, the same range onIndexChangeListener and resetRange use.
            setTickCount(viewModel.tickCount())
            setTickHeight(0f)
            setConnectingLineWeight(DisplayUtils.dpToPx(context, 1f))
            setBarWeight(DisplayUtils.dpToPx(context, 1.5f))
            val thumbNormal: Int
            val labelTextColor: Int
            // In dark mode the thumb is light and the label dark; in light mode the two are
            // swapped, so the start label and finish icon stay readable on the thumb.
            if (LayoutHelper.isDarkMode(requireContext())) {
                thumbNormal = ContextCompat.getColor(context, R.color.oa_gray_e7)
                labelTextColor = ContextCompat.getColor(context, R.color.oa_black)
            } else {
                thumbNormal = ContextCompat.getColor(context, R.color.oa_gray_27)
                labelTextColor = ContextCompat.getColor(context, R.color.oa_gray_e7)
            }
            setThumbColorNormal(thumbNormal)
            // Pressed and normal colors are the same, so the thumb does not change color while it
            // is dragged.
            setThumbColorPressed(thumbNormal)
            setThumbRadius(DisplayUtils.dpToPx(context, 4f))
            setThumbLabel("S", labelTextColor)
            setRightThumb(ViewUtils.tintBitmap(BitmapFactory.decodeResource(resources, R.drawable.ic_sign_finish), labelTextColor))
            setActive(false)
        }

        requireActivity().applicationContext?.let { settings = SettingsStore(it) }

        loadingStateView?.setOnReloadClickListener { onReloadClicked(it) }

        // Cropping starts disabled; onIndexChangeListener turns it on once the range is narrower
        // than the whole track.
        cropButton?.isEnabled = false
        cropButton?.setOnClickListener { onCropClicked(it) }

        // Returning true consumes every touch on the distance layout, so it does not pass to the
        // views behind it.
        distanceLayout?.setOnTouchListener { _, _ -> true }

        // The hint is offered only on a fresh start, not when the fragment is rebuilt from saved
        // state.
        if (null == savedInstanceState) {
            settings?.let {
                // The hint appears only while shouldShow reports true for this key. Ticking the
                // checkbox sets the flag under the same key in onButtonClick.
                if (!it.shouldShow("crop_track_first_launch_dialog")) {
                    return@let
                }
                showDialog(
                    AlertDialogFragment.builder()
                        .setTitle(resources.getString(R.string.track_crop))
                        .setMessage(resources.getString(R.string.alert_cropping_firstlaunch_text))
                        .setPositiveButton(getString(R.string.ok))
                        .setCheckbox(true)
                        .setCheckBoxText(resources.getString(R.string.notShowAnymore))
                        .setCancelable2(true)
                        .setCancelableOnTouchOutside(true).build(),
                    "TAG_ALERT_DIALOG_CROP_TRACK"
                )
            }
        }

        onViewAttached(vb.findView<View?>(R.id.fragment_container_list))

        return vb.root
    }

    private fun onReloadClicked(view: View) {
        setLoadingState(LoadingStateView.State.BUSY)
        viewModel.reload()
    }

    private fun onCropClicked(view: View) {
        applyCrop()
    }

    /**
     * The crop button and the positive button of the exit dialog both come through here.
     */
    private fun applyCrop() {
        viewModel.crop()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // The reset item only exists once onIndexChangeListener has inflated the menu, so this
        // dialog can appear only when the range is narrower than the full track.
        if (item?.itemId == R.id.crop_track_reset) {
            showDialog(
                AlertDialogFragment.builder()
                    .setMessage(getString(R.string.undo_crop_alert))
                    .setPositiveButton(getString(R.string.yes))
                    .setNegativeButton(getString(R.string.no))
                    .build(),
                "TAG_ALERT_DIALOG_RESET"
            )
            return true
        }
        return false
    }

    private fun setLoadingState(state: LoadingStateView.State) {
        loadingStateView?.setState(state)

        // Controls are shown only in the idle states; while busy or in error they are hidden but
        // keep their space, so the layout does not jump.
        when (state) {
            LoadingStateView.State.IDLE,
            LoadingStateView.State.IDLE_MESSAGE -> setControlsVisibility(View.VISIBLE)
            LoadingStateView.State.BUSY,
            LoadingStateView.State.BUSY_MESSAGE -> setControlsVisibility(View.INVISIBLE)
            LoadingStateView.State.ERRONEOUS,
            LoadingStateView.State.ERRONEOUS_MESSAGE -> setControlsVisibility(View.INVISIBLE)
            else -> {}
        }
    }

    private fun setControlsVisibility(visibility: Int) {
        cropButton?.setVisibility(visibility)
        distanceContainer?.setVisibility(visibility)
        timeRangeContainer?.setVisibility(visibility)
        rangeBar?.setVisibility(visibility)
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // The dialog is dismissed first, then the action is chosen by the tag it was shown with.
        fragment.dismiss()
        when (fragment.tag) {
            "TAG_ALERT_DIALOG_CROP_TRACK" -> {
                if (fragment.isCheckBoxChecked) {
                    settings?.setFlag("crop_track_first_launch_dialog")
                }
            }
            "TAG_ALERT_DIALOG_RESET" -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    resetRange()
                }
            }
            "TAG_ALERT_DIALOG_EXIT" -> {
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> applyCrop()
                    // The parent's navigateBack is called directly, skipping this class's
                    // override, so the discard dialog is not shown again after the user said no.
                    // The neutral Cancel button matches no branch and leaves the user on the
                    // screen.
                    DialogInterface.BUTTON_NEGATIVE -> super@TrackCropModule.navigateBack()
                }
            }
        }
    }

    private fun resetRange() {
        // Moves the thumbs back to the first and last tick, covering the whole track, before the
        // view model clears its own range.
        rangeBar?.setThumbIndices(0, viewModel.tickCount() - 1)
        viewModel.resetRange()
    }

    override fun onBackPressed(): Boolean {
        // The parent gets the back press first; only if it does not handle it can unsaved changes
        // stop the navigation.
        var result = super.onBackPressed()
        // Ask whether to save or discard unsaved changes
        if (!result && showDiscardDialog()) {
            result = true
        }
        return result
    }

    /**
     * Returns true when the dialog was shown, meaning the caller must not navigate yet; the answer
     * then arrives in onButtonClick under "TAG_ALERT_DIALOG_EXIT".
     */
    private fun showDiscardDialog(): Boolean {
        if (viewModel.hasUnsavedChanges()) {
            showDialog(
                AlertDialogFragment.builder()
                    .setMessage(getString(R.string.alert_discard_changes))
                    .setPositiveButton(getString(R.string.yes))
                    .setNegativeButton(getString(R.string.no))
                    .setNeutralButton(getString(R.string.cancel))
                    .build(),
                "TAG_ALERT_DIALOG_EXIT"
            )
            return true
        }
        return false
    }

    override fun createSelector(): NavigationSelector {
        val items = ArrayList<NavigationItem?>()
        items.add(NavigationItem(R.string.list, R.drawable.ic_menu_list_group_b_24dp, "item_list"))
        // NAVIGATION_ITEM_MAP is also returned by getDefaultNavigationTag, so the map tab is
        // selected first.
        items.add(NavigationItem(R.string.map, R.drawable.ic_menu_map_group_b, NAVIGATION_ITEM_MAP))
        return ModuleNavigationSelector(this, items)
    }

    /**
     * Up navigation goes through the same unsaved-changes check as the back button.
     */
    override fun navigateBack() {
        if (!showDiscardDialog()) {
            super.navigateBack()
        }
    }

    override
    fun onChanged(track: Track?) {
        showTrack(track)
    }

    override
    fun getDefaultNavigationTag(): String =
        NAVIGATION_ITEM_MAP

    fun showTrack(track: Track?) {
        // A null track puts the screen in the error state, which offers a reload.
        if (null == track) {
            setLoadingState(LoadingStateView.State.ERRONEOUS)
            return
        }

        // The profile is bound to the view model's current track, while the distance label below
        // reads the summary of the observed track.
        elevationProfileView?.bind(this.oa(), OAGlide.with(this), formatter, viewModel.currentTrack())
        distanceView?.setText(formatter.distanceFormatter.format(track.path.meta.summary.trackDistance))
        timeStartView?.setText(formatter.durationFormatter.format(viewModel.startTime()))
        timeEndView?.setText(formatter.durationFormatter.format(viewModel.endTime()))

        // The track's own overlays come first, or an empty list if none are returned; the current
        // path is then added on top as a GeoJSON feature collection.
        val iconGroups = MapOverlays.trackOverlays(requireContext(), track, IconStyle.GEOJSON_TRACKING, true)?.toMutableList() ?: ArrayList()
        viewModel.currentTrack()?.path?.let {
            iconGroups.addAll(MapOverlays.featureCollectionOverlays(it.asGeoJson()))
        }
        val overlays = mapOf(track to iconGroups.toList())

        // All overlays are keyed to the observed track, and the map is framed on that track's
        // bounding box.
        mapHost.showOverlays(overlays, track.bbox)

        navigationHost?.navigationSettings
    }

    /**
     * Indices become fractions of the last index. With 11 ticks, thumbs at 2 and 8 give 2/10 = 0.2
     * and 8/10 = 0.8.
     */
    override fun onIndexChangeListener(rangeBar: RangeBar?, leftThumbIndex: Int, rightThumbIndex: Int) {
        val minRange: Double = leftThumbIndex.toDouble() / (viewModel.tickCount() - 1).toDouble()
        val maxRange: Double = rightThumbIndex.toDouble() / (viewModel.tickCount() - 1).toDouble()
        // When the thumbs sit at both ends the selection is the whole track: cropping is disabled
        // and the reset menu is removed.
        if (leftThumbIndex <= 0 && rightThumbIndex >= viewModel.tickCount() - 1) {
            cropButton?.isEnabled = false
            cropToolbar?.menu?.clear()
        } else {
            cropButton?.isEnabled = true
            // The menu is inflated only while it is empty, so repeated thumb moves do not add the
            // reset item more than once.
            if (null != cropToolbar && null != cropToolbar?.menu && cropToolbar?.menu?.size() == 0) {
                cropToolbar?.inflateMenu(R.menu.crop_track_menu)
                cropToolbar?.setOnMenuItemClickListener(this::onMenuItemClick)
            }
        }

        // The profile and the view model get the same fractions, so the chart highlight and the
        // stored range always match.
        elevationProfileView?.setRange(minRange, maxRange)
        viewModel.updateRange(minRange, maxRange)
    }

    companion object {
        /**
         * Sets the title and the id that onCreate needs.
         */
        fun newInstance(tourId: String): TrackCropModule {
            return TrackCropModule().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.track_crop)
                    putString("ooi_id", tourId)
                }
            }
        }

        private const val NAVIGATION_ITEM_MAP: String = "navigation_item_map"
    }

    /**
     * Returning true marks every map click as handled here.
     */
    override fun onMapClicked(fragment: MapFragment, point: LatLng): Boolean {
        return true // Long presses on the map are consumed here
    }

    fun isHomeEnabled(): Boolean {
        return false
    }
}
