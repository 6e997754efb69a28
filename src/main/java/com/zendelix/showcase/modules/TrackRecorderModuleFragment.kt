/*
 * Shows and drives a track recording held by a TrackRecorderService that the fragment starts and
 * binds on each start and unbinds on each stop. Once the service connects, launch arguments are
 * read a single time, the fragment registers as its state and route listener, and it subscribes to
 * the service's LiveData for track data, statistics events, loading state and follow mode. Track
 * updates pass through onTrackDataChanged into the toolbar menu, elevation profile, camera button
 * and map overlays, while route course and collector bundles go straight to the card views. The
 * tools card offers start, pause and finish actions that match the collector state. Images and
 * waypoints the user adds are handed to the service, and images are queued while it is unbound.
 */
package com.zendelix.showcase.modules

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer

import com.google.android.material.snackbar.Snackbar
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.LocationUtils
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.map.marker.BoundingBoxUtils
import com.zendelix.showcase.content.gallery.ImagePickerBottomSheetFragment as ImagePickerFragment
import com.zendelix.showcase.content.edit.WaypointEditFragment
import com.zendelix.showcase.content.gallery.ImageFullscreenFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment as HelpPageFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.HuaweiUtils
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.framework.NotificationHelper
import com.zendelix.showcase.framework.WaypointSnippetProvider
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.geo.LiveDataUtils
import com.zendelix.showcase.framework.geo.LocationConverter
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.FollowMode
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.SpeedDialConfig
import com.zendelix.showcase.map.marker.IconStyle
import com.zendelix.showcase.map.marker.OoiDetailedRenderer as MapOverlays
import com.zendelix.showcase.navigation.NavigationAvailability
import com.zendelix.showcase.navigation.crossing.OoiViewTarget
import com.zendelix.showcase.search.SearchBarFragment
import com.zendelix.showcase.search.SuggestionListFragment
import com.zendelix.showcase.settings.SettingsStore
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.viewmodel.TrackRecordingData
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.showcase.trackrecorder.TrackRecorder.EditTrackEvent
import com.zendelix.showcase.trackrecorder.TrackRecorder.TemplateMode
import com.zendelix.showcase.trackrecorder.TrackRecorder.RecordingState as TrackRecordingDataState
import com.zendelix.showcase.trackrecorder.dashboard.DataCollectorBindable
import com.zendelix.showcase.trackrecorder.dashboard.RouteCourseView

import com.zendelix.showcase.R
import com.zendelix.showcase.R as NavigationR

/**
 * Module fragment that shows the track recorder.
 */
class TrackRecorderModuleFragment :
    AppBarNavigationModule(), Observer<TrackRecordingDataState>, DataCollector.CollectorListener,
    RouteCourseManager.Listener, WaypointEditFragment.WaypointEditListener, ImagePickerFragment.ImagePickerListener,
    AlertDialogFragment.ButtonClickListener, ToolsCardView.ActionListener, EndTrackOverviewDialog.EndTrackListener,
    SearchBarFragment.SearchBarListener, SuggestionListFragment.SuggestionListener {

    /**
     * Set in onCreate and shared by every card and profile binding; reading it before onCreate
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var formatter: OoiFormatter
    /**
     * Restored from and written back to the saved state bundle; the shown code only moves it
     * between bundles.
     */
    private var imageUri: Uri? = null

    /**
     * Id of the track being recorded: set by onTrackDataChanged while recording, cleared
     * otherwise, and saved across recreation. onImageUriPicked drops the picked image when it is
     * null.
     */
    private var ooiId: String? = null
    /**
     * Non-null only from onServiceConnected until unbind or disconnect; every use is a safe call,
     * so actions taken while unbound do nothing.
     */
    private var trackRecorderService: TrackRecorderService? = null

    /**
     * Read by the search and suggestion callbacks below; while these are null those callbacks have
     * no effect.
     */
    private var searchFragment: SearchBarFragment? = null
    private var suggestFragment: SuggestionListFragment? = null

    // All the views and stuff
    private var toolbar: Toolbar? = null
    /**
     * Built lazily by showStatusSnackbar, updated in place later and nulled by dismissSnackbar;
     * getMapConfig reads its visibility and height to lift the map controls.
     */
    private var snackbar: Snackbar? = null
    /**
     * Also a card view, so it receives route course updates, and it hosts the info views as pages.
     */
    private var elevationProfileView: OoiElevationProfileView? = null
    private var toolsCardView: ToolsCardView? = null
    /**
     * Starts hidden and is shown by onTrackDataChanged only once the recorded track has a length
     * and the device has a camera.
     */
    private var cameraButton: View? = null
    /**
     * Created in code rather than inflated; it becomes a profile page only in navigation mode,
     * through updateElevationProfile.
     */
    private var topInfoView: RouteCourseView? = null
    private var bottomInfoView: RouteCourseView? = null
    /**
     * Everything that gets route course updates. It is cleared in both onCreateView and
     * onDestroyView, so it only ever holds views of the current view hierarchy.
     */
    private val cardViews = mutableListOf<OoiViewTarget>()
    /**
     * Subset that also gets data collector bundles: both info views, but not the elevation
     * profile.
     */
    private val dataCardViews = mutableListOf<DataCollectorBindable>()

    /**
     * Last track state that passed the throttle; the end-track dialog, image clicks, waypoint
     * editing and the image location all read it.
     */
    private var currentTrackData: TrackRecordingDataState? = null
    /**
     * Last course from the service. onRouteChanged clears it, and while it is null the debug
     * report item does nothing and no off-route line is drawn.
     */
    private var routeCourse: RouteCourse? = null
    /**
     * Refreshed from the settings on every track update; onRouteChanged only acts when it is
     * NAVIGATION.
     */
    private var recordingMode: TemplateMode? = null
    /**
     * Epoch millis of the last accepted track update; onTrackDataChanged compares against it to
     * drop updates that arrive too fast.
     */
    private var lastUpdateTime: Long = 0
    /**
     * Profile page restored from saved state and consumed once by updateProfilePage; -1 means the
     * drawer was closed.
     */
    private var pendingPageIndex: Int? = null
    private lateinit var trackingSettings: TrackingSettings
    /**
     * Images the service could not take, either because it was unbound or because addImageToTrack
     * did not return true. They are drained in insertion order on the next connect.
     */
    private var pendingImages = mutableListOf<Image>()
    /**
     * The service whose LiveData is observed for the current view. setUpFromArguments compares by
     * identity, and onDestroyView resets it so a new view registers again.
     */
    private var observedService: TrackRecorderService? = null

    /**
     * The order on connect matters: the field is set first because updateControls and
     * setUpFromArguments both read it, then the listeners are registered, then the queued images
     * are flushed.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast works only for an in-process binding that returns the service's
            // LocalBinder.
            val recorderService = (service as TrackRecorderService.LocalBinder).getService()
            trackRecorderService = recorderService
            // Passing true also clears the profile's highlighted point. updateControls returns
            // early if the fragment is not resumed.
            trackRecorderService?.routeState?.let { state ->
                updateControls(state, true)
            }
            // Binding is asynchronous, so the setUpFromArguments call in onResume usually finds no
            // service yet; this call then applies the arguments.
            setUpFromArguments()
            trackRecorderService?.addStateListener(this@TrackRecorderModuleFragment)
            trackRecorderService?.addRouteListener(this@TrackRecorderModuleFragment)
            // removeAt(0) hands the images over in the order they were picked.
            while (pendingImages.isNotEmpty()) {
                val connectedService = trackRecorderService ?: continue
                connectedService.addImageToTrack(pendingImages.removeAt(0))
            }
        }

        // Android calls this only when the service connection is lost, not after unbindService, so
        // unbindRecorderService removes the listeners itself.
        override fun onServiceDisconnected(className: ComponentName) {
            trackRecorderService?.removeStateListener(this@TrackRecorderModuleFragment)
            trackRecorderService?.removeRouteListener(this@TrackRecorderModuleFragment)
            trackRecorderService = null
        }
    }

    /**
     * Keeps the TTS menu item in sync with the stored setting.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "navigation_tts_enabled") {
                // Reacts only to the TTS key, and updates both the checked state and the speaker
                // or mute icon. The listener is registered in onStart and unregistered in onStop.
                toolbar?.menu?.findItem(R.id.item_enable_navigation_tts)?.let { item ->
                    item.isChecked = trackingSettings.isTtsEnabled()
                    val res = if (item.isChecked) R.drawable.ic_speaker_24dp else R.drawable.ic_speaker_mute_24dp
                    item.icon = ContextCompat.getDrawable(requireContext(), res)
                }
            }
        }

    /**
     * Builds the map control configuration and, as a side effect, animates the tools card and the
     * camera button to the same alpha and offset. It runs again whenever invalidateMapConfig is
     * called, for example when the snackbar or the profile changes.
     */
    override fun getMapConfig(): SpeedDialConfig {
            val context = context
            val builder = super.getMapConfig().toBuilder()

            // The snackbar is visible only while a loading status is shown; see
            // onLoadStateChanged.
            val statusSnackbarAttached = snackbar?.view?.visibility == View.VISIBLE
            if (statusSnackbarAttached) {
                val bottomMargin = builder.getFourthMargin()
                val snackbarHeight = snackbar?.view?.measuredHeight ?: 0
                // The bottom margin grows by at least 55dp even if the snackbar has not been
                // measured yet. For example, a margin of 16px and a measured height of 120px at
                // density 3 (55dp = 165px) gives 16 + 165 = 181px.
                builder.setFourthMargin(bottomMargin + Math.max(snackbarHeight, DisplayUtils.dpToPx(requireContext(), 55f)))
            }

            // The returned config is always hidden and not clickable; only its margins change from
            // call to call.
            builder.setVisibility(View.GONE).setClickable(false)

            // The second margin drops to 0 only while no child fragment, such as the suggestion
            // list, is on the back stack.
            if (context != null && childFragmentManager.backStackEntryCount == 0) {
                builder.setSecondMargin(0)
            }

            val mapHost = getMapHost()
            val mapSheetShown = mapHost != null && mapHost.hasMapSheet()
            // The controls fade out while a map sheet is open or the fragment reports interactive
            // mode, and are fully shown otherwise.
            val alpha = when {
                mapSheetShown -> 0.0f
                isInteractive -> 0.0f
                else -> 1.0f
            }
            // Sets how far the controls move up. For example, with the profile as a bottom bar
            // item, a 48px navigation bar and a 181px fourth margin, translationY becomes -229px.
            // An open map sheet gives 0.
            val bottomOffset = when {
                mapSheetShown -> 0f
                isBottomBarItem() && context != null -> DisplayUtils.getNavigationBarHeight(context).toFloat() + builder.getFourthMargin()
                else -> builder.getFourthMargin().toFloat()
            }
            val xSpacing = when {
                mapSheetShown -> 0f
                else -> builder.getFirstMargin() / 2f
            }

            // Clickability follows alpha, so faded-out controls do not take touches.
            toolsCardView?.isClickable = alpha == 1.0f
            // Each call cancels the running animation before starting a new one, so repeated
            // invalidations start from the current values instead of queuing up.
            toolsCardView?.animate()?.cancel()
            toolsCardView?.animate()?.alpha(alpha)?.translationX(xSpacing)?.translationY(-bottomOffset)?.start()

            cameraButton?.isClickable = alpha == 1.0f
            cameraButton?.animate()?.cancel()
            cameraButton?.animate()?.alpha(alpha)?.translationX(xSpacing)?.translationY(-bottomOffset)?.start()

            return builder.build()
        }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////// LIFECYCLE //////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both formatter and trackingSettings must exist before onCreateView, which reads the TTS
        // setting to build the menu.
        formatter = OoiFormatter.create(requireContext())
        imageUri = savedInstanceState?.getString(KEY_IMAGE_URI)?.let { Uri.parse(it) }
        ooiId = savedInstanceState?.getString(KEY_OOI_ID)
        // Stays null only when there is no saved state; updateProfilePage treats null as "no page
        // to restore".
        pendingPageIndex = savedInstanceState?.getInt(KEY_PROFILE_VISIBILITY)
        trackingSettings = TrackingSettings(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The lists are cleared before the new views are added, so views from an earlier inflation
        // are never bound.
        val viewBinder = ViewBinder.inflate(R.layout.fragment_track_recorder_module, inflater, container)

        cardViews.clear()
        dataCardViews.clear()

        // Toolbar
        toolbar = (viewBinder.findView<View>(R.id.app_bar_start))?.findViewById(R.id.toolbar)
        setupToolbar(toolbar)
        // The menu is inflated after setupToolbar; updateToolbarMenu later shows or hides its
        // items by template mode.
        toolbar?.inflateMenu(R.menu.track_recorder_menu)

        val sessionManager = OAApplication.getSessionManager(context)
        // The debug group is shown only when a session manager exists and has debug enabled.
        toolbar?.menu?.findItem(R.id.item_group_debug_menu)?.isVisible = sessionManager != null && sessionManager.isDebugEnabled()
        // The initial TTS checked state and icon come from the stored setting, the same way the
        // preference listener sets them.
        toolbar?.menu?.findItem(R.id.item_enable_navigation_tts)?.apply {
            isChecked = trackingSettings.isTtsEnabled()
            val res = if (isChecked) R.drawable.ic_speaker_24dp else R.drawable.ic_speaker_mute_24dp
            icon = ContextCompat.getDrawable(requireContext(), res)
        }


        toolbar?.menu?.findItem(R.id.item_group_debug_menu)?.isVisible = sessionManager != null && sessionManager.isDebugEnabled()
        // Every known item returns true to consume the click; unknown items return false so other
        // handlers can take them.
        toolbar?.setOnMenuItemClickListener {
            when (it.itemId) {
                // A new waypoint opens with null ids and the flag icon; onWaypointSaved then
                // attaches it to the current segment.
                R.id.item_create_waypoint -> {
                    showDialog(
                        WaypointEditFragment.newInstance(WaypointEditFragment.Origin.TRACKRECORDER, null, null, null, WaypointIcon.Name.FLAG, false),
                        "waypoint_bottom_sheet_dialog"
                    )
                    return@setOnMenuItemClickListener true
                }
                R.id.item_debug_view -> {
                    navigationDelegate.navigateTo(DataCollectorFragment(), null)
                    return@setOnMenuItemClickListener true
                }
                R.id.item_delete_template -> {
                    deleteTemplate()
                    return@setOnMenuItemClickListener true
                }
                // Flips the item, stores the new value and, when it is now on, checks voice data.
                // If both intents exist the check activity starts and its result arrives in
                // onActivityResult. If only the install intent exists the install dialog is shown.
                // Otherwise a not-supported toast appears.
                R.id.item_enable_navigation_tts -> {
                    it.isChecked = !it.isChecked
                    val res = if (it.isChecked) R.drawable.ic_speaker_24dp else R.drawable.ic_speaker_mute_24dp
                    it.icon = ContextCompat.getDrawable(requireContext(), res)
                    trackingSettings.setTtsEnabled(it.isChecked)
                    if (it.isChecked) {
                        val intent = IntentFactory.createTtsCheckIntent(requireContext())
                        val intent1 = IntentFactory.createTtsInstallIntent(requireContext())
                        if (intent != null && intent1 != null) {
                            startActivityForResult(intent, RC_TTS_NAVIGATION)
                        } else if (intent1 != null) {
                            showTtsInstallDialog()
                        } else {
                            Toast.makeText(requireContext(), NavigationR.string.voice_output_not_supported, Toast.LENGTH_LONG).show()
                        }
                    }
                    return@setOnMenuItemClickListener true
                }
                R.id.item_send_report -> {
                    // Does nothing until a route course has been received, because the report
                    // bundles the course with a map snapshot.
                    routeCourse?.let { course -> withMapInteraction { e -> sendDebugReport(course, e) } }
                    return@setOnMenuItemClickListener true
                }
                else -> {
                    return@setOnMenuItemClickListener false
                }
            }

        }

        // The profile keeps every point (no simplification), shows times with seconds, and fades
        // the tools back in when it collapses.
        elevationProfileView = (viewBinder.findView(R.id.elevation_profile_view)) as OoiElevationProfileView?
        elevationProfileView?.setSimplificationEnabled(false)
        elevationProfileView?.setTimeFormatWithSecondsEnabled(true)
        elevationProfileView?.addVisibilityListener(ProfileVisibilityListener(this))
        elevationProfileView?.let { cardViews.add(it) }

        toolsCardView = (viewBinder.findView(R.id.tools_card_view)) as ToolsCardView?
        toolsCardView?.actionListener = this
        toolsCardView?.isClickable = true

        cameraButton = viewBinder.findView(R.id.fab_camera)
        cameraButton?.visibility = View.GONE
        cameraButton?.setOnClickListener { view -> onCameraClicked(view) }

        // Four cells, the second left empty. The view is not placed in the layout here; it becomes
        // a profile page only in navigation mode.
        topInfoView = RouteCourseView(
            requireContext(), listOf(
                RouteCourseView.CellType.CROSSING_VIEW,
                null,
                RouteCourseView.CellType.REMAINING_DISTANCE_VIEW,
                RouteCourseView.CellType.REMAINING_TIME_VIEW
            )
        ).also {
            cardViews.add(it)
            dataCardViews.add(it)
        }

        // Unlike the top view, this one is always page 0 of the elevation profile.
        bottomInfoView = RouteCourseView(
            requireContext(), listOf(
                RouteCourseView.CellType.CURRENT_ALTITUDE_VIEW,
                RouteCourseView.CellType.RECORDING_TIME_VIEW,
                RouteCourseView.CellType.CURRENT_SPEED_VIEW,
                RouteCourseView.CellType.AVERAGE_SPEED_VIEW
            )
        ).also {
            cardViews.add(it)
            dataCardViews.add(it)
            elevationProfileView?.addPage(0, it)
        }

        // Listens for back stack changes of the suggestion fragment's entry.
        childFragmentManager.addOnBackStackChangedListener(BackStackListener(this).forTag(FRAGMENT_TAG_SUGGEST))

        onViewAttached(viewBinder.findView(R.id.fragment_container_list))
        return viewBinder.root
    }

    /**
     * Asynchronous chain: take a map snapshot, build the report files from the course and the
     * snapshot, then share them. Nothing starts if no share intent can be built.
     */
    private fun sendDebugReport(routeCourse: RouteCourse, mapInteraction: MapBoxFragment.MapInteraction) {
        mapInteraction.takeSnapshot { mapSnapshot ->
            NavigationUtils.sendDebugReport(requireContext(), routeCourse, mapSnapshot) { debugFiles ->
                IntentFactory.createShareFilesIntent(requireContext(), debugFiles, "Navigation log")?.let {
                    startActivity(it)
                }
            }
        }
    }

    /**
     * Picking a photo requires a logged-in user. Otherwise an alert is shown whose positive button
     * opens the community screen, through onButtonClick.
     */
    private fun onCameraClicked(view: View) {
        FragmentLauncher.requireLogin(this) { isLoggedIn: Boolean ->
            if (isLoggedIn) {
                showDialog(
                    ImagePickerFragment.newInstance(),
                    ImagePickerFragment::class.java.name
                )
            } else {
                showDialog(
                    AlertDialogFragment.builder().setTitle(getString(NavigationR.string.alert_tracking_login_before_photo_head))
                        .setMessage(getString(NavigationR.string.alert_tracking_login_before_photo_text))
                        .setPositiveButton(getString(NavigationR.string.ok))
                        .setNegativeButton(getString(NavigationR.string.cancel)).build(), DIALOG_CAMERA_NOT_LOGGED_IN
                )
            }
        }
    }

    /**
     * observedService is reset so the next view, with its own lifecycle owner, registers the
     * LiveData observers again. The snackbar is dismissed because it hangs on a container added
     * next to this view.
     */
    override fun onDestroyView() {
        cardViews.clear()
        dataCardViews.clear()
        observedService = null

        dismissSnackbar()
        super.onDestroyView()
    }

    /**
     * Returns true right away. The image itself is built later, in the loadUser callback, and is
     * attached to the current track id.
     */
    override fun onImageUriPicked(
        imagePickerFragment: ImagePickerFragment,
        uri: Uri,
        lastLocation: Location?
    ): Boolean {
        FragmentLauncher.loadUser(this) { user: User? ->
            val ooiId = ooiId ?: return@loadUser
            val apiLocation: ApiLocation?
            if (trackRecorderService?.routeState == DataCollector.CollectorState.STARTED) {
                // While recording is running the image is placed at the last recorded coordinate.
                // Otherwise the location from the picker is used, then the device's last known
                // location, and null if neither exists.
                apiLocation = currentTrackData?.track?.path?.asGeoJson()?.joinedCoordinates()?.last()
            } else {
                apiLocation = lastLocation?.let { LocationConverter.toApiLocation(it) }
                    ?: LocationUtils.getLastKnownLocation(context)?.let { LocationConverter.toApiLocation(it) }
            }
            val image = RepositoryManager.instance(context).images.newItem(Bundle().apply {
                putString("image_uri", uri.toString())
                putString("parent_id", ooiId)
            }).newBuilder()
                .point(apiLocation)
                .addRelation(ImageSnippet.Relation.IS_GALLERY)
                .meta(Meta.builder().author(user?.meta?.author).source(user?.meta?.source).build())
                .build()
            // A null service makes the comparison false, so the image is queued and flushed on the
            // next connect. The success toast appears either way.
            if (trackRecorderService?.addImageToTrack(image) != true) {
                pendingImages.add(image)
            }
            Toast.makeText(requireContext(), NavigationR.string.alert_image_success_text, Toast.LENGTH_SHORT).show()
        }
        return true
    }

    /**
     * An empty selection returns at once without a toast. Otherwise each image is handed over or
     * queued, exactly as in onImageUriPicked.
     */
    override fun onImagesPicked(imagePickerFragment: ImagePickerFragment, images: List<Image>) {
        if (images.isEmpty()) {
            return
        }
        for (image in images) {
            if (trackRecorderService?.addImageToTrack(image) != true) {
                pendingImages.add(image)
            }
        }
        Toast.makeText(requireContext(), NavigationR.string.alert_image_success_text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Only the TTS voice check result is handled. Any result other than CHECK_VOICE_DATA_PASS,
     * including a cancelled check, offers the install dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_TTS_NAVIGATION) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                Logger2.debug(TAG, "TTS: check voice data pass")
            } else {
                Logger2.debug(TAG, "TTS: check voice data fail, resultCode = $resultCode")
                showTtsInstallDialog()
            }
        }
    }

    /**
     * Shown through the child fragment manager under its own tag, so its button clicks come back
     * through onButtonClick.
     */
    private fun showTtsInstallDialog() {
        AlertDialogFragment.builder()
            .setMessage(getString(NavigationR.string.voice_output_missing_package))
            .setPositiveButton(getString(NavigationR.string.yes))
            .setNegativeButton(getString(NavigationR.string.no)).build()
            .show(childFragmentManager, "install_tts_data_dialog")
    }

    /**
     * Stores the current profile page when the drawer is open, and -1 otherwise; updateProfilePage
     * restores it.
     */
    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)

        imageUri?.let { state.putString(KEY_IMAGE_URI, it.toString()) }
        elevationProfileView?.let { state.putInt(KEY_PROFILE_VISIBILITY, if (it.isDrawerOpen) it.currentPageIndex else -1) }
        state.putString(KEY_OOI_ID, ooiId)
    }

    /**
     * The service is bound on every start and unbound on every stop. The preference listener uses
     * the application context for both registering and unregistering.
     */
    override fun onStart() {
        super.onStart()
        bindRecorderService()
        context?.also { TrackingSettings.registerListener(it.applicationContext, preferenceListener) }
    }

    override fun onResume() {
        super.onResume()
        // Does nothing while the service is not yet connected; in that case onServiceConnected
        // runs the same setup.
        setUpFromArguments()

    }

    /**
     * After unbinding, map following is turned off, but only when the fragment is being removed
     * for good and not because of a configuration change or a finishing activity.
     */
    override fun onStop() {
        super.onStop()
        unbindRecorderService()
        context?.also { TrackingSettings.unregisterListener(it.applicationContext, preferenceListener) }

        if (isRemoving) {
            val activity = activity
            if (activity != null && !activity.isChangingConfigurations && !activity.isFinishing) {
                withMapInteraction { e -> e.setTrackingMode(FollowMode.NONE) }
            }
        }
    }

    /**
     * Passes map follow changes to the service's follow mode LiveData. NONE is ignored.
     * FOLLOW_WITH_BEARING becomes FOLLOW_WITH_HEADING while recording is STARTED. The observer
     * then calls applyTrackingMode, which changes the map only if the mode differs, so the round
     * trip settles after one step.
     */
    override fun onTrackingModeChanged(fragment: MapFragment, trackingMode: FollowMode) {
        if (trackingMode == FollowMode.NONE) {
            return
        }
        var recorderMode = if (trackingMode == FollowMode.FOLLOW_WITH_BEARING &&
            trackRecorderService?.routeState == DataCollector.CollectorState.STARTED) FollowMode.FOLLOW_WITH_HEADING else trackingMode
        trackRecorderService?.followMode?.value = recorderMode
    }

    /**
     * Recording is retried only when LocationUtils reports that it handled the result as a grant.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (LocationUtils.handlePermissionResult(requireContext(), requestCode, permissions, grantResults)) {
            startRecording()
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // RouteCourseManager.Listener
    // ////////////////////////////////////////////////////////////////////////////////////////

    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        // Acts only when navigation is available, a route is active and the mode is NAVIGATION,
        // and it always clears the stale route course. Cases: no route to a route with active
        // navigation records a start. A route to no route shows a toast on arrival, or otherwise
        // the proceed dialog and an abort. A route to another route records a reroute if
        // navigation is active, and an abort if not.
        val context = context ?: return
        if (NavigationAvailability.isAvailable(context) && trackRecorderService?.isRouteActive == true && recordingMode == TemplateMode.NAVIGATION) {
            routeCourse = null
            if (oldRoute == null && newRoute != null && trackingSettings.hasActiveNavigation()) {
                AnalyticsTracker.trackNavigationStart()
                return
            }
            if (oldRoute != null && newRoute == null) {
                if (destinationReached) {
                    showNavigationEndedToast()
                } else {
                    showEndNavigationDialog()
                }

                if (!destinationReached) {
                    AnalyticsTracker.trackNavigationAbort()
                }
            } else {
                if (oldRoute != null && newRoute != null && trackingSettings.hasActiveNavigation()) {
                    AnalyticsTracker.trackRerouting()
                    return
                }
                if (oldRoute != null && newRoute != null) {
                    AnalyticsTracker.trackNavigationAbort()
                }
            }
        }
    }

    /**
     * The course is stored for debug reports and off-route drawing, then bound to the profile and
     * both info views.
     */
    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        this.routeCourse = routeCourse
        val glide = OAGlide.with(this)
        cardViews.forEach {
            it.bindRouteCourse(oa(), glide, formatter, routeCourse)
        }
    }

    /**
     * The tag check keeps the dialog from being shown twice. The dialog cannot be cancelled, so
     * the user must choose. Stop (negative) ends the track through onButtonClick, and proceed just
     * closes it. updateControls also dismisses it on any state change.
     */
    private fun showEndNavigationDialog() {
        if (childFragmentManager.findFragmentByTag(DIALOG_PROCEED_WITH_TRACKING) == null) {
            showDialog(
                AlertDialogFragment.builder().setTitle(getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID))
                    .setMessage(getString(NavigationUtils.ENDED_NAVIGATION_TEXT_RES_ID)).setCancelable2(false)
                    .setPositiveButton(getString(NavigationUtils.PROCEED_TEXT_RES_ID))
                    .setNegativeButton(getString(NavigationUtils.STOP_TEXT_RES_ID)).build(), DIALOG_PROCEED_WITH_TRACKING
            )
        }
    }

    /**
     * Shown when the destination is reached, in place of the proceed dialog.
     */
    private fun showNavigationEndedToast() {
        Toast.makeText(
            requireContext(),
            getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID),
            Toast.LENGTH_LONG
        ).show()
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////// Inner //////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////////

    private fun setUpFromArguments() {
        // Runs only with a connected service. A nested "intent_data" bundle is first merged into
        // the arguments. The one-shot keys are read and then removed, so later calls from onResume
        // or a reconnect do not restart the template or the recording. EXTRA_OOI_ID stays.
        trackRecorderService?.also { service ->
            arguments?.getBundle("intent_data")?.also {
                // Keys from the nested bundle overwrite arguments with the same name.
                arguments?.putAll(it)
                arguments?.remove("intent_data")
            }
            val ooiId = arguments?.getString(EXTRA_OOI_ID)
            val templateMode =
                (arguments?.getSerializable(EXTRA_TEMPLATE_MODE) as? TemplateMode) ?: TemplateMode.NONE
            val templateId = arguments?.getString(EXTRA_TEMPLATE_ID)
            val deleteTemplate = arguments?.getBoolean(EXTRA_DELETE_TEMPLATE) ?: false
            val startDirectly = arguments?.getBoolean(EXTRA_START_DIRECTLY) ?: false

            arguments?.remove(EXTRA_START_DIRECTLY)
            arguments?.remove(EXTRA_TEMPLATE_MODE)
            arguments?.remove(EXTRA_TEMPLATE_ID)
            arguments?.remove(EXTRA_DELETE_TEMPLATE)

            // Only chooses the loading message in onLoadStateChanged: navigation wording when
            // navigation is started directly.
            val autoMoveToActivePosition = startDirectly && templateMode == TemplateMode.NAVIGATION
            // Observers are registered once per service and view.
            val addObservers = observedService !== service
            observedService = service
            // The tracking location and the throttled track session are observed only the first
            // time per service and view. The template start and the direct start below still run
            // on every call that finds them in the arguments.
            if (addObservers) {
                withMapInteraction { e -> e.observeTrackingLocation(lifecycleOwner, TrackRecorderServiceCallback(this, service)) }
                // Track updates are delivered at most once per second
                LiveDataUtils.observeThrottled(service.getTrackSession(ooiId), lifecycleOwner, 1000L, this)
            }
            // deleteTemplate is true only if createInstance stored it together with a template id.
            if (templateId != null) {
                service.startWithTemplate(templateMode, templateId, deleteTemplate)
            }
            // Goes through all the checks in startRecording, such as login, location and power
            // saving, instead of starting the service directly.
            if (startDirectly) {
                startRecording()
            }
            // Stops here when observers already exist, so the three LiveData observers below are
            // registered only once per service and view.
            if (!addObservers) {
                return@also
            }
            // Statistics events are routed to onRecorderAction.
            service.trackStatistics.observe(lifecycleOwner, Observer<EditTrackEvent> { event ->
                onRecorderAction(event)
            })

            // Captures autoMoveToActivePosition from this call, so later loading states keep the
            // message chosen when the observers were registered.
            service.trackStatus.observe(lifecycleOwner, Observer<TrackRecordingData.LoadingState> { newState ->
                onLoadStateChanged(autoMoveToActivePosition, service, newState)
            })

            // The service's follow mode is mirrored onto the map.
            service.followMode.observe(lifecycleOwner, Observer { trackingMode ->
               onTrackingModeRequested(trackingMode)
            })
        }
    }

    /**
     * Only EDIT_TRACK events that carry an id open the track editor; all other actions are
     * ignored.
     */
    private fun onRecorderAction(event: EditTrackEvent) {
        val action = event.type
        when (action) {
            EditTrackEvent.EditAction.EDIT_TRACK -> {
                event.id?.run {
                    navigationDelegate.navigateTo(
                        TrackEditFragment.newInstance(this, TrackEditFragment.Origin.TRACK_RECORDER, true),
                        null
                    )
                }
            }
            else -> {
            }
        }
    }

    /**
     * IDLE removes the status snackbar, BUSY shows a plain loading message, and ERROR or a null
     * state shows an error message with a retry action. Each branch invalidates the map config
     * after changing the snackbar, so getMapConfig reads the new snackbar state.
     */
    private fun onLoadStateChanged(
        autoMoveToActivePosition: Boolean,
        service: TrackRecorderService,
        loadingState: TrackRecordingData.LoadingState?
    ) {
        when (loadingState) {
            TrackRecordingData.LoadingState.IDLE -> {
                dismissSnackbar()
                navigationHost?.invalidateMapConfig()
                return
            }
            TrackRecordingData.LoadingState.BUSY -> {
                val messageRes = if (autoMoveToActivePosition) NavigationR.string.nav_loading_navigation_template
                else NavigationR.string.nav_loading_template
                showStatusSnackbar(getString(messageRes), true)

                val navigationHost = navigationHost ?: return
                navigationHost.invalidateMapConfig()
                return
            }
            TrackRecordingData.LoadingState.ERROR, null -> {
                val messageRes = NavigationR.string.nav_loading_error
                showStatusSnackbar(getString(messageRes), false)
                navigationHost?.invalidateMapConfig()
                // The retry action is attached only if the snackbar exists, since
                // showStatusSnackbar returns null when there is no view.
                snackbar?.setAction(NavigationR.string.action_try_reload) { view -> retryLoad(service, view) }
            }
            else -> {
            }
        }
    }

    /**
     * Removes the error snackbar and calls finishRecording on the service that reported the error.
     */
    private fun retryLoad(service: TrackRecorderService, view: View) {
        dismissSnackbar()
        service.finishRecording()
    }

    private fun onTrackingModeRequested(trackingMode: FollowMode?) {
        withMapInteraction { e -> applyTrackingMode(trackingMode, e) }
    }

    /**
     * A null mode leaves the map as it is, and an equal mode is not set again, which ends the loop
     * with onTrackingModeChanged.
     */
    private fun applyTrackingMode(trackingMode: FollowMode?, e: MapBoxFragment.MapInteraction) {
        if (trackingMode != e.trackingMode) {
            trackingMode?.let { e.setTrackingMode(it) }
        }
    }


    /**
     * The service is started before binding, so it stays alive after unbinding until stopService
     * is called. BIND_AUTO_CREATE creates it if needed.
     */
    private fun bindRecorderService() {
        activity?.also {
            Intent(it, TrackRecorderService::class.java).apply {
                it.startService(this)
            }.also { intent ->
                it.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            }
        }
    }

    /**
     * Listeners are removed here because explicit unbinding does not trigger
     * onServiceDisconnected. The service is stopped only when no route is active, so a running
     * recording outlives the fragment.
     */
    private fun unbindRecorderService() {
        activity?.unbindService(serviceConnection)
        trackRecorderService?.also {
            it.removeStateListener(this)
            it.removeRouteListener(this)
            if (!it.isRouteActive) {
                activity?.stopService(Intent(activity, TrackRecorderService::class.java))
            }
        }
        trackRecorderService = null
    }

    /**
     * The mode comes from the stored settings rather than the arguments, so it reflects whatever
     * template the service has applied.
     */
    private fun updateTemplateUi() {
        val templateMode = trackingSettings.getTemplateMode() ?: TemplateMode.NONE
        updateStartLabel(templateMode)
        updateToolbarMenu(templateMode)
        updateElevationProfile(templateMode, currentTrackData)
    }

    /**
     * Navigation mode gets the navigation title; every other mode gets the tracking title.
     */
    private fun updateStartLabel(templateMode: TemplateMode) {
        val title = getString(if (templateMode == TemplateMode.NAVIGATION) NavigationR.string.nav_start_short else NavigationR.string.notification_channel_tracking)
        setTitle(title)
    }

    /**
     * NAVIGATION shows end-navigation, report and sound items; TEMPLATE shows only
     * remove-template; NONE hides all three. In every mode the waypoint item is visible only while
     * recording is STARTED.
     */
    private fun updateToolbarMenu(templateMode: TemplateMode) {
        val endNavigationItem = toolbar?.menu?.findItem(R.id.item_delete_template)
        val sendReportItem = toolbar?.menu?.findItem(R.id.item_send_report)
        val toggleSoundItem = toolbar?.menu?.findItem(R.id.item_enable_navigation_tts)
        val waypointItem = toolbar?.menu?.findItem(R.id.item_create_waypoint)
        when (templateMode) {
            TemplateMode.NAVIGATION -> {
                endNavigationItem?.title = getString(NavigationR.string.nav_end)
                endNavigationItem?.isVisible = true
                sendReportItem?.isVisible = true
                toggleSoundItem?.isVisible = true
                waypointItem?.isVisible = trackRecorderService?.routeState == DataCollector.CollectorState.STARTED
            }
            TemplateMode.TEMPLATE -> {
                endNavigationItem?.title = getString(NavigationR.string.remove_template)
                endNavigationItem?.isVisible = true
                sendReportItem?.isVisible = false
                toggleSoundItem?.isVisible = false
                waypointItem?.isVisible = trackRecorderService?.routeState == DataCollector.CollectorState.STARTED
            }
            TemplateMode.NONE -> {
                endNavigationItem?.isVisible = false
                sendReportItem?.isVisible = false
                toggleSoundItem?.isVisible = false
                waypointItem?.isVisible = trackRecorderService?.routeState == DataCollector.CollectorState.STARTED
            }
        }
    }

    /**
     * In navigation mode the top info view is offered to the profile as page 0. When that reports
     * true, the template is set and the saved page is restored; otherwise the template is set only
     * if it changed. In other modes the top view is removed, and when removal reports true the
     * template is cleared.
     */
    private fun updateElevationProfile(
        templateMode: TemplateMode,
        currentTrackData: TrackRecordingDataState?
    ) {
        if (templateMode == TemplateMode.NAVIGATION) {
            if (isProfileShowingView(topInfoView)) {
                elevationProfileView?.setTemplate(currentTrackData?.template)
                updateProfilePage()
            } else if (elevationProfileView?.getTemplate() != currentTrackData?.template) {
                elevationProfileView?.setTemplate(currentTrackData?.template)
            }
        } else if (isProfileAttachedTo(topInfoView)) {
            elevationProfileView?.setTemplate(null)
        }
    }

    //region navigation / offtrack

    private fun deleteTemplate() {
        // Removing the arguments keeps setUpFromArguments from starting the template again; the
        // service resets its coordinator.
        arguments?.remove(EXTRA_TEMPLATE_ID)
        arguments?.remove(EXTRA_DELETE_TEMPLATE)
        trackRecorderService?.resetCoordinator()
    }

    /**
     * Each step can stop the start: no login opens the community screen. On Huawei devices a help
     * page is shown once instead. Without location permission or enabled location nothing happens
     * here. A missing GPS only shows a toast and still starts. A last known location outside the
     * project region stops with a toast. Power saving shows a dialog instead of starting.
     */
    private fun startRecording() {
        FragmentLauncher.requireLogin(this) { isLoggedIn: Boolean ->
            if (!isLoggedIn) {
                NavigationActions.showCommunity(this, tag = "login_dialog")
                return@requireLogin
            }
            // The help page is shown once per install through SettingsStore, and that attempt does
            // not start recording; the next tap goes on.
            if (HuaweiUtils.isHuaweiDevice(requireContext())) {
                val settingsStore = SettingsStore(requireContext().applicationContext)
                if (settingsStore.shouldShow("help_page_huawei_tracking")) {
                    NavigationActions.showKnowledgePage(
                        this,
                        HelpPageFragment.Config(NavigationActions.HelpPage.HUAWEI_SETTINGS, HelpPageFragment.PageAction.OPEN_HUAWEI_SETTINGS)
                    )
                    settingsStore.markShown("help_page_huawei_tracking")
                    return@requireLogin
                }
            }
            if (LocationUtils.hasLocationPermission(this) && LocationUtils.isLocationEnabled(context)) {
                if (!LocationUtils.hasGps(context)) {
                    Toast.makeText(context, NavigationR.string.no_build_in_GPS, Toast.LENGTH_LONG).show()
                    startRecordingService()
                } else {
                    // A missing last known location does not block the start; only a known
                    // position outside the region does.
                    val location = LocationUtils.getLastKnownLocation(context)
                    if (location != null && BoundingBoxUtils.isOutsideProjectRegion(context, LocationConverter.toApiLocation(location))) {
                        Toast.makeText(context, NavigationR.string.alert_trackrecorder_not_in_project_bounds, Toast.LENGTH_LONG)
                            .show()
                    } else {
                        // In power saving mode the positive button opens the battery saver
                        // settings (see onButtonClick), and recording is not started by either
                        // button.
                        val powerManager = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
                        if (powerManager.isPowerSaveMode) {
                            showDialog(
                                AlertDialogFragment.builder().setTitle(getString(NavigationR.string.alert_power_saving_head))
                                    .setMessage(getString(NavigationR.string.alert_power_saving_text))
                                    .setPositiveButton(getString(NavigationR.string.settings))
                                    .setNeutralButton(getString(NavigationR.string.cancel)).build(),
                                DIALOG_POWER_SAVING
                            )
                        } else {
                            startRecordingService()
                        }
                    }
                }
            }
        }
    }

    private fun startRecordingService() {
        trackRecorderService?.startRecording()
    }

    private fun pauseRecording() {
        trackRecorderService?.pauseRecording()
    }

    /**
     * Called by the service as a state listener; isServiceJustCreated is false here.
     */
    override fun onStateChanged(
        previousState: DataCollector.CollectorState,
        newState: DataCollector.CollectorState
    ) {
        updateControls(newState, false)
    }

    /**
     * Returns early unless the fragment is resumed, not being removed and has no saved state; a
     * state skipped here is shown again on the next change or reconnect.
     */
    private fun updateControls(state: DataCollector.CollectorState, isServiceJustCreated: Boolean = false) {
        if (!isResumed || isRemoving || isStateSaved) {
            return
        }

        val toolsCard = toolsCardView ?: return
        val context = toolsCard.context ?: return

        // The card is rebuilt from scratch. Each action carries a NotificationAction name that
        // onAction parses back: STARTED gives pause and finish, PAUSED gives continue and finish,
        // STOPPED gives start.
        toolsCard.clear()
        dismissDialog(DIALOG_PROCEED_WITH_TRACKING)
        when (state) {
            DataCollector.CollectorState.STARTED -> {
                // start -> pause, stop
                val text = context.getString(NavigationR.string.tourplanner_pause)
                toolsCard.addTextAction(text, TrackRecorderService.NotificationAction.PAUSE.name)
                val text1 = context.getString(NavigationR.string.finish)
                toolsCard.addTextAction(text1, TrackRecorderService.NotificationAction.STOP.name)
            }
            DataCollector.CollectorState.PAUSED -> {
                // continue, stop
                val text = context.getString(NavigationR.string.appbuilder_modified_continue)
                toolsCard.addTextAction(text, TrackRecorderService.NotificationAction.START.name)
                val text1 = context.getString(NavigationR.string.finish)
                toolsCard.addTextAction(text1, TrackRecorderService.NotificationAction.STOP.name)
            }
            DataCollector.CollectorState.STOPPED -> {
                // start
                val text = context.getString(R.string.start)
                toolsCard.addTextAction(text, TrackRecorderService.NotificationAction.START.name)
            }
            else -> {
            }
        }

        // The profile's visibility is recomputed on every state change; on the first update after
        // a connect, its highlighted point is also cleared.
        updateCardVisibility()
        if (isServiceJustCreated) {
            elevationProfileView?.setHighlightedPoint(null, true)
        }
    }

    /**
     * Shows the profile while a route is active and hides it otherwise. The map config is
     * invalidated only when visibility actually changes, which avoids needless control animations.
     */
    private fun updateCardVisibility() {
        val isRecording = trackRecorderService?.isRouteActive ?: false
        if (isRecording) {
            if (elevationProfileView?.visibility != View.VISIBLE) {
                elevationProfileView?.visibility = View.VISIBLE
                navigationHost?.invalidateMapConfig()
            }
        } else if (elevationProfileView?.visibility != View.GONE) {
            elevationProfileView?.visibility = View.GONE
            navigationHost?.invalidateMapConfig()
        }
    }

    //endregion

    //region DataCollector.CollectorListener implementation

    override fun onDataUpdated(data: DataCollectorBundle) {
        // Only the two info views receive collector bundles.
        val glide = OAGlide.with(this)
        dataCardViews.forEach { it.bindDataCollector(oa(), glide, formatter, data) }
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
    }

    override fun onLocationsUpdated(locations: List<Location>) {
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
    }

    //endregion

    fun onTrackDataChanged(trackState: TrackRecordingDataState?) {
        // Update view based on data from service

        val isRecording = trackRecorderService?.isRouteActive ?: false

        // Handle navigation init
        recordingMode = trackingSettings.getTemplateMode()
        // Checkpoint markers are drawn only in navigation mode with navigation available.
        val showCheckpoints = NavigationAvailability.isAvailable(requireContext()) && recordingMode == TemplateMode.NAVIGATION

        // Limit update frequency while recording
        val elapsed = System.currentTimeMillis() - lastUpdateTime
        // While recording, an update arriving within 1000ms of the last accepted one (5000ms in
        // interactive mode) is dropped, not deferred. For example, last accepted at 10000, next at
        // 10700, not interactive: elapsed 700 < 1000, so it is skipped. When not recording,
        // updates are never skipped.
        val threshold = if (isInteractive) 5000 else 1000
        if (isRecording && elapsed < threshold) {
            Logger2.debug(
                TrackRecorderModuleFragment::class.java.name,
                "Skipping track update, last update was $elapsed ago"
            )
            return
        }
        // The time is taken after the throttle check, so only accepted updates move the window.
        lastUpdateTime = System.currentTimeMillis()


        currentTrackData = trackState
        // The menu, title and profile template follow every accepted update, whether recording or
        // not.
        updateTemplateUi()
        val template = trackState?.template
        val track = trackState?.track

        // Map overlays and the camera button are driven only by an active recording that has a
        // track; otherwise the id is cleared and the camera is hidden.
        if (track != null && isRecording) {
            ooiId = track.id
            // Show the camera button once the track has a length
            if ((track.metrics?.length ?: 0) > 0) {
                // An already visible button is not checked again. It is shown only if the device
                // reports a camera and the profile is not hidden.
                if (cameraButton?.visibility != View.VISIBLE) {
                    val context = context
                    val packageManager = context?.packageManager
                    val hasCamera = packageManager != null && packageManager
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA)
                    if (hasCamera) {
                        cameraButton?.visibility = if (!isProfileHidden()) View.VISIBLE
                            else View.GONE
                    }
                }
            } else {
                cameraButton?.visibility = View.GONE
            }

            // Each accepted update binds the whole recorded track to the profile.
            elevationProfileView?.bind(oa(), OAGlide.with(this), formatter, track)

            // Add images to map
            val imageOverlays = track.images.map { image ->
                val snippet = image as OoiSnippet
                // Keyed by snippet: track images get tracking image icons, waypoints get waypoint
                // overlays, and checkpoints get null overlays. putAll replaces earlier entries
                // with equal keys.
                snippet to MapOverlays.imageOverlays(requireContext(), snippet, IconStyle.GEOJSON_TRACKING_IMAGE_ICONS)
            }.toMap().toMutableMap()
            imageOverlays.putAll(WaypointSnippetProvider.fromWaypoints(requireContext(), track.waypoints).associateWith { MapOverlays.waypointOverlays(requireContext(), null, it) })

            // Geometry list: the track line, then the template's features, then, when off route, a
            // straight line from the raw position to the matched position on the route.
            val geoOverlays = MapOverlays.trackOverlays(requireContext(), track, IconStyle.GEOJSON_TRACKING)?.toMutableList() ?: mutableListOf()
            template?.let {
                geoOverlays.addAll(MapOverlays.featureCollectionOverlays(it))

                if (showCheckpoints) {
                    val checkpointMap = it.features.filter { feature ->
                        NavigationUtils.isCrossingFeature(
                            feature,
                            null
                        )
                    }
                    // Crossing features of the template become checkpoint snippets with no extra
                    // overlay.
                    imageOverlays.putAll(WaypointSnippetProvider.fromFeatures(requireContext(), checkpointMap).associateWith { null })
                }

                // The line is drawn only when the last known route course reports that the
                // position is off the route.
                routeCourse?.let { s ->
                    if (!s.onRoute) {
                        geoOverlays.addAll(
                            MapOverlays.straightLineOverlays(
                                LocationConverter.toApiLocation(s.locationMatch.location),
                                LocationConverter.toApiLocation(s.locationMatch.matchedLocation)
                            )
                        )
                    }
                }
            }
            // The map receives a single geometry entry, keyed by the track.
            val trackOverlays = mapOf((track as OoiDetailed) to geoOverlays.toList())
            mapData.setSnippets(imageOverlays)
            mapData.setGeoJsonOverlays(trackOverlays)
        } else {
            ooiId = null
            cameraButton?.visibility = View.GONE
        }

        updateCardVisibility()

        // The recorded overlays are removed from the map when no recording is active.
        if (!isRecording) {
            mapData.clear()
        }
    }

    /**
     * Calls addPage on every call, at index 0 by default, and returns what it reports; a null view
     * or a null profile gives false.
     */
    private fun isProfileShowingView(view: View?, pageIndex: Int? = null): Boolean {
        return if (view == null) false else elevationProfileView?.addPage(pageIndex ?: 0, view) ?: false
    }

    /**
     * Calls removePage and returns what it reports; a null view or a null profile gives false.
     */
    private fun isProfileAttachedTo(view: View?): Boolean {
        return view?.let { elevationProfileView?.removePage(it) } ?: false
    }

    private fun updateProfilePage() {
        // The saved index is used once and cleared before anything else. Null only makes sure a
        // closed drawer is set to not expanded. An index of 0 or more does the same and then
        // selects that page. -1 leaves the profile alone.
        val pageIndex = pendingPageIndex
        pendingPageIndex = null
        if (pageIndex == null) {
            if (elevationProfileView != null && !elevationProfileView!!.isDrawerOpen) {
                elevationProfileView!!.setDrawerExpanded(false)
            }
            return
        }

        if (pageIndex >= 0) {
            if (elevationProfileView != null && !elevationProfileView!!.isDrawerOpen) {
                elevationProfileView?.setDrawerExpanded(false)
            }
            elevationProfileView?.setPageIndex(pageIndex)
        }
    }

    override fun onMapBackgroundChanged(isBoundingBoxAvailable: Boolean) {
        super.onMapBackgroundChanged(isBoundingBoxAvailable)

        // The camera button is tinted only when tinted buttons are enabled: gray on maps with a
        // bounding box, white otherwise.
        if (!LayoutHelper.useTintedButtons(requireContext())) {
            return
        }

        cameraButton?.backgroundTintList = ContextCompat.getColorStateList(
            requireContext(),
            if (isBoundingBoxAvailable) R.color.oa_gray_3f else NavigationR.color.oa_white
        )
    }

    //region Helpers

    private fun showStatusSnackbar(backgroundMessage: String, isError: Boolean): Snackbar? {
        // With a map sheet open, no navigation bar inset is kept below the snackbar.
        val mapHost = getMapHost()
        val mapSheetShown = mapHost != null && mapHost.hasMapSheet()
        val insetHeight = if (mapSheetShown) 0 else DisplayUtils.getNavigationBarHeight(requireContext())
        val currentSnackbar = snackbar
        // The first call builds the anchor; later calls only change the text, error style and
        // inset of the existing snackbar.
        if (currentSnackbar == null) {
            val view = view ?: return null
            // The container is added to the fragment view's parent, not to the fragment view, so
            // it covers the same area.
            val containerLayout = view.parent as ViewGroup
            // Full-size RelativeLayout (-1 is MATCH_PARENT) holding an empty TextView pinned to
            // the bottom, wrap-content wide (-2) and as tall as the inset. Anchoring the snackbar
            // to it keeps it above the navigation bar.
            val relativeContainerLayout = RelativeLayout(context)
            relativeContainerLayout.layoutParams = ViewGroup.LayoutParams(-1, -1)
            val textView = TextView(context)
            textView.id = View.generateViewId()
            val layoutParams = RelativeLayout.LayoutParams(-2, insetHeight)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            textView.layoutParams = layoutParams
            relativeContainerLayout.addView(textView)
            containerLayout.addView(relativeContainerLayout)
            snackbar = LayoutHelper.createStatusSnackbar(
                requireContext(), textView, backgroundMessage, isError, insetHeight
            )
            // Zero elevation keeps the snackbar flat, at the same level as the map controls.
            snackbar?.setAnchorView(textView)
            snackbar?.view?.elevation = 0f
        } else {
            LayoutHelper.updateStatusSnackbar(currentSnackbar, backgroundMessage, isError, insetHeight)
        }

        return snackbar
    }

    /**
     * Nulling the field makes the next showStatusSnackbar build a new snackbar and anchor.
     */
    private fun dismissSnackbar() {
        snackbar?.also {
            it.dismiss()
            snackbar = null
        }
    }

    //endregion

    //region NavigationModule

    override fun createSelector(): AppBarNavigationModule.NavigationSelector {
        // Two tabs, list and map; the map tag is also the default and the tag the suggestion
        // callbacks switch to.
        val listItem = AppBarNavigationModule.NavigationItem(
            NavigationR.string.list,
            R.drawable.ic_menu_list_group_b_24dp,
            "item_list"
        )
        val mapItem = AppBarNavigationModule.NavigationItem(
            NavigationR.string.map,
            R.drawable.ic_menu_map_group_b,
            NAVIGATION_TAG_MAP
        )
        val items = ArrayList<AppBarNavigationModule.NavigationItem>()
        items.add(listItem)
        items.add(mapItem)
        return ModuleNavigationSelector(this, items)
    }

    override fun getDefaultNavigationTag(): String {
        return NAVIGATION_TAG_MAP
    }

    override fun showsAppBarSearch(): Boolean {
        return false
    }

    override fun hasOwnToolbar(): Boolean {
        return true
    }

    /**
     * Toolbar items of the host are handled by the shared NavigationActions handler.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return NavigationActions.handleMenuItem(this@TrackRecorderModuleFragment, menuItem)
    }

    /**
     * Entry point for the throttled track session LiveData registered in setUpFromArguments.
     */
    override fun onChanged(newState: TrackRecordingDataState) {
        onTrackDataChanged(newState)
    }

    //endregion

    // ////////////////////////////////////////////////////////////////////////////////////////
    // ToolsCardView.ActionListener
    // ////////////////////////////////////////////////////////////////////////////////////////

    override fun onAction(notificationAction: String) {
        // valueOf needs an exact NotificationAction name and throws IllegalArgumentException for
        // any other string; START, PAUSE and STOP are mapped, other values are ignored.
        NotificationHelper.onUserInteraction(context)
        // Handle notification action
        val action = TrackRecorderService.NotificationAction.valueOf(notificationAction)
        when (action) {
            TrackRecorderService.NotificationAction.START -> startRecording()
            TrackRecorderService.NotificationAction.PAUSE -> pauseRecording()
            TrackRecorderService.NotificationAction.STOP -> stopRecordingAction()
            else -> {
            }
        }
    }

    /**
     * Finishing takes two steps: recording is paused first, then the end-track overview opens. Its
     * add button resumes recording (onAddClicked), and its right button stops it (onRightClicked).
     */
    private fun stopRecordingAction() {
        trackRecorderService?.pauseRecording()
        showDialog(
            EndTrackOverviewDialog.newInstance(requireContext(), currentTrackData?.track),
            null
        )
    }

    /**
     * Events are ignored while the fragment is detached.
     */
    override fun onSearchBarEvent(fragment: SearchBarFragment, action: SearchBarFragment.SearchBarEvent) {
        if (!FragmentUtils.isAttached(this@TrackRecorderModuleFragment)) {
            // Fragment not attached or visible to user
            return
        }
        when (action) {
            SearchBarFragment.SearchBarEvent.MENU -> {
                // With nothing on the child back stack the menu button opens the drawer; otherwise
                // it pops the whole child stack, which closes the suggestions.
                if (childFragmentManager.backStackEntryCount == 0) {
                    navigationHost?.openDrawer()
                } else {
                    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
            SearchBarFragment.SearchBarEvent.OPEN -> {
                suggestFragment?.let {
                    // Old suggestions are cleared only when the list opens fresh. The show
                    // transaction goes on the back stack, so Back hides the list again.
                    if (childFragmentManager.backStackEntryCount == 0) {
                        it.clearSuggestions()
                    }
                    childFragmentManager
                        .beginTransaction()
                        .show(it)
                        .addToBackStack(FRAGMENT_TAG_SUGGEST)
                        .commit()
                }
            }
            SearchBarFragment.SearchBarEvent.CLOSE -> removeFragment(suggestFragment, FRAGMENT_TAG_SUGGEST)
            else -> {
            }
        }
    }

    /**
     * Dispatches by dialog tag and button: camera login goes to the community screen, power saving
     * goes to the battery saver settings, and the stop button of the proceed dialog finishes the
     * track. Other combinations are ignored.
     */
    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
        if (DIALOG_CAMERA_NOT_LOGGED_IN == dialog.tag && which == DialogInterface.BUTTON_POSITIVE) {
            NavigationActions.showCommunity(this, tag = "login_dialog")
        } else if (DIALOG_POWER_SAVING == dialog.tag && which == DialogInterface.BUTTON_POSITIVE) {
            startActivity(IntentFactory.createBatterySaverIntent(requireContext()))
        } else if (DIALOG_PROCEED_WITH_TRACKING == dialog.tag && which == DialogInterface.BUTTON_NEGATIVE) {
            stopRecordingAction()
        }
    }

    override fun onWaypointSaved(
        fragment: WaypointEditFragment,
        waypointId: String?,
        name: String,
        icon: WaypointIcon,
        notes: String?
    ) {
        // The id from the edit dialog is used as the segment id. For a new waypoint, which has no
        // id, the current segment is used. If neither exists nothing is saved.
        val segmentId = waypointId ?: trackRecorderService?.getCurrentSegment()?.id ?: return
        trackRecorderService?.addWaypoint(segmentId, name, icon, notes)
    }

    override fun onDeleteRequested(
        fragment: WaypointEditFragment,
        waypointId: String
    ) {
        trackRecorderService?.removeWaypoint(waypointId)
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // SearchBarFragment.SearchBarListener
    // ////////////////////////////////////////////////////////////////////////////////////////

    fun onSearchQuery(fragmentSearchBar: SearchBarFragment?, query: String) {
        // Search queries and submitted text both end up as a query for the suggestion list.
        onSearchTextSubmitted(fragmentSearchBar, query)
    }

    override fun onSearchTextSubmitted(fragmentSearchBar: SearchBarFragment?, query: String) {
        suggestFragment?.onQueryChanged(query)
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // SuggestionListFragment.SuggestionListener
    // ////////////////////////////////////////////////////////////////////////////////////////

    override fun onEnterCoordinatesSelected(
        fragmentSuggestionList: SuggestionListFragment,
        enterSuggestion: EnterCoordinatesSuggestion
    ) {
        // Do nothing
    }

    /**
     * The search collapses and the map tab is selected before the coordinate is shown; location
     * suggestions below follow the same order.
     */
    override fun onCoordinateSuggestionSelected(
        fragmentSuggestionList: SuggestionListFragment,
        coordinateSuggestion: CoordinateSuggestion
    ) {
        searchFragment?.collapseSearch()
        selector.select(NAVIGATION_TAG_MAP, true)
        withMapInteraction { it.showCoordinate(coordinateSuggestion, true) }
    }

    override fun onLocationSuggestionSelected(
        fragmentSuggestionList: SuggestionListFragment,
        locationSuggestion: LocationSuggestion
    ) {
        searchFragment?.collapseSearch()
        selector.select(NAVIGATION_TAG_MAP, true)
        withMapInteraction { it.showLocation(locationSuggestion, true) }
    }

    override fun onSearchSuggestionSelected(
        fragmentSuggestionList: SuggestionListFragment,
        searchTermSuggestion: SearchSuggestion
    ) {
        // A chosen search term runs again as a query instead of navigating anywhere.
        onSearchQuery(searchFragment, searchTermSuggestion.title)
    }

    override fun onOoiSuggestionSelected(
        fragmentSuggestionList: SuggestionListFragment,
        ooiSuggestion: OoiSuggestion
    ) {
        // Point-of-interest suggestions open their detail screen through the navigation delegate.
        val detailFragment = OoiDetailFragment.newInstance(ooiSuggestion)
        navigationDelegate.navigateTo(detailFragment, null)
    }

    /**
     * The progress indicator shows only while loading and while the suggestion list is visible.
     */
    override fun onLoadingChanged(fragmentSuggestionList: SuggestionListFragment, hasContent: Boolean) {
        searchFragment?.setProgressShown(hasContent && !fragmentSuggestionList.isHidden)
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // EndTrackOverviewDialog.EndTrackListener
    // ////////////////////////////////////////////////////////////////////////////////////////

    override fun onAddClicked() {
        // Continues the paused track from the end-track overview.
        trackRecorderService?.startRecording()
    }

    override fun onRightClicked() {
        trackRecorderService?.stopRecording()
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Map
    // ////////////////////////////////////////////////////////////////////////////////////////

    override fun onSnippetClicked(mapFragment: MapFragment, snippet: OoiSnippet) {
        // An image from the current track opens the full-screen gallery at its index. Any other
        // snippet, including an image missing from the track, gets the default handling.
        val track = currentTrackData?.track
        // Show image in full-screen.
        if (track != null && track.images.isNotEmpty() && snippet.type == OoiType.IMAGE) {
            val position = track.images.indexOfFirst { it.id == snippet.id }
            if (position != -1) {
                navigationDelegate.navigateTo(
                    ImageFullscreenFragment.newInstance(track.images, position), null
                )
                return
            }
        }
        super.onSnippetClicked(mapFragment, snippet)
    }

    override fun createSnippetActionView(mapFragment: MapFragment, snippet: OoiSnippet): View? {
        // Waypoint info card: add "Edit" button
        if (snippet.type == OoiType.OTHER) {
            // Only OTHER snippets of waypoint type get an edit button; every other snippet uses
            // the default action view.
            val type = (snippet as? OtherSnippet)?.data?.type
            if (type == OtherSnippetData.Type.WAYPOINT) {
                val layout = LayoutHelper.createButtonContainer(requireContext())
                val button = LayoutHelper.createButton(requireContext(), NavigationR.string.edit)
                button.setOnClickListener { view -> onEditWaypointClicked(snippet, view) }
                layout.addView(button)
                return layout
            }
        }
        return super.createSnippetActionView(mapFragment, snippet)
    }

    private fun onEditWaypointClicked(snippet: OoiSnippet, view: View) {
        // When clicking the edit button of a waypoint which wasn't just recorded (and thus there
        // is no segment ID bound to it yet), try to fetch a segment ID by matching its point
        // with the closest segment.
        mapData.clearSelection()
        collapseBottomSheet()
        // The selection is cleared and the sheet collapsed before any early return. The edit does
        // not open if the track has no segments or the snippet holds no waypoint.
        val segments = currentTrackData?.track?.path?.segments ?: return
        val waypoint =
            (((snippet as? OtherSnippet)?.data) as? WaypointSnippetData)?.waypoint ?: return
        // Picks the segment whose point is nearest the waypoint. For example, segments 30 m and
        // 120 m away resolve to the first.
        val segmentId = segments.minByOrNull { it.point.distanceTo(waypoint.point) }?.id ?: return
        val fragment = WaypointEditFragment.newInstance(
            WaypointEditFragment.Origin.TRACKRECORDER,
            segmentId,
            waypoint.title,
            waypoint.description,
            waypoint.icon.name
        )
        showDialog(fragment, "waypoint_bottom_sheet_dialog")
    }

    /**
     * Fades the tools card and the camera button back in when the elevation profile is collapsed.
     */
    private class ProfileVisibilityListener(private val fragment: TrackRecorderModuleFragment) :
        OoiElevationProfileView.FragmentVisibilityListener(fragment) {

        /**
         * Expansion keeps the default behaviour; only collapsing fades the tools back in.
         */
        override fun onExpanded() {
            super.onExpanded()
        }

        /**
         * The tools are faded in before the default collapse handling runs.
         */
        override fun onCollapsed() {
            updateToolsVisibility(true)
            super.onCollapsed()
        }

        /**
         * Skipped when the fragment is detached, and on large or split screens. The views are set
         * to VISIBLE first so the 200ms alpha animation can be seen, and ProfileAnimationListener
         * is told the target state.
         */
        private fun updateToolsVisibility(visible: Boolean) {
            if (!FragmentUtils.isAttached(fragment)) {
                return
            }
            if (!LayoutHelper.isLargeScreen(fragment.requireContext()) && !LayoutHelper.isSplitScreen(fragment.requireActivity())) {
                arrayOf<View?>(fragment.toolsCardView, fragment.cameraButton).filterNotNull().forEach { view ->
                    view.visibility = View.VISIBLE
                    view.animate().setDuration(200L).alpha(if (visible) 1.0f else 0.0f)
                        .setListener(ProfileAnimationListener(visible, view))
                }
            }
        }
    }

    companion object {

        /**
         * Request code matched in onActivityResult for the TTS voice data check.
         */
        private const val RC_TTS_NAVIGATION = 2405

        private const val TAG = "TrackRecorderModuleFragment"

        private const val FRAGMENT_TAG_SUGGEST = "suggest_fragment"
        private const val NAVIGATION_TAG_MAP = "navigation_item_map"

        /**
         * Saved-state keys, read in onCreate and written in onSaveInstanceState. KEY_OOI_ID shares
         * its string with EXTRA_OOI_ID, but the two live in different bundles.
         */
        private const val KEY_IMAGE_URI = "image_uri"
        private const val KEY_OOI_ID = "ooi_id"
        private const val KEY_PROFILE_VISIBILITY = "state_visible_elevation_profile_page_index"
        private const val EXTRA_DELETE_TEMPLATE = "delete_template"

        /**
         * Dialog tags: onButtonClick tells the dialogs apart by these, and showEndNavigationDialog
         * uses its tag to avoid duplicates.
         */
        private val DIALOG_CAMERA_NOT_LOGGED_IN = "camera_not_logged_in_dialog"
        private val DIALOG_POWER_SAVING = "power_save_dialog"
        private val DIALOG_PROCEED_WITH_TRACKING = "proceed_with_tracking_dialog"

        /**
         * Plain tracker with no template and no direct start.
         */
        @JvmStatic
        fun newInstance(context: Context): TrackRecorderModuleFragment {
            return createInstance(context, null, TemplateMode.NONE, null, false, false)
        }

        private const val EXTRA_OOI_ID = "ooi_id"
        private const val EXTRA_TEMPLATE_MODE = "template_mode"

        private const val EXTRA_TEMPLATE_ID = "template_id"
        private const val EXTRA_START_DIRECTLY = "start_directly"

        /**
         * All parameters except the context have defaults and are normalised by createInstance.
         */
        @JvmStatic
        fun newInstance(
            context: Context,
            ooiId: String? = null,
            templateMode: TemplateMode? = TemplateMode.NONE,
            tempLateId: String? = null,
            deleteTemplate: Boolean = false,
            startRecording: Boolean = false
        ): TrackRecorderModuleFragment {
            return createInstance(
                context,
                ooiId,
                templateMode,
                tempLateId,
                deleteTemplate,
                startRecording
            )
        }

        /**
         * Normalises the launch arguments that setUpFromArguments consumes later.
         */
        private fun createInstance(
            context: Context,
            ooiId: String?,
            templateMode: TemplateMode?,
            tempLateId: String?,
            deleteTemplate: Boolean,
            startRecording: Boolean
        ): TrackRecorderModuleFragment {

            // Without a template id there is no template mode
            val safeTemplateMode = when {
                // Without a template id the mode is always NONE. An id with a null mode means
                // NAVIGATION. For example, an id with a null mode on a device without navigation
                // becomes NAVIGATION, then TEMPLATE.
                tempLateId == null -> TemplateMode.NONE
                templateMode == null -> TemplateMode.NAVIGATION
                else -> templateMode
            }

            val safeTemplateWithNavigationCheck =
                if (!NavigationAvailability.isAvailable(context) && safeTemplateMode === TemplateMode.NAVIGATION)
                    TemplateMode.TEMPLATE
                else
                    safeTemplateMode

            val arguments = Bundle()
            arguments.putString(EXTRA_OOI_ID, ooiId)
            arguments.putSerializable(EXTRA_TEMPLATE_MODE, safeTemplateWithNavigationCheck)
            arguments.putString(EXTRA_TEMPLATE_ID, tempLateId)
            // Deleting a template is requested only when there is a template id to delete.
            arguments.putBoolean(EXTRA_DELETE_TEMPLATE, deleteTemplate && tempLateId != null)
            arguments.putBoolean(EXTRA_START_DIRECTLY, startRecording)

            val instance = TrackRecorderModuleFragment()
            instance.arguments = arguments
            return instance
        }
    }
}
