/*
 * Hosts a Mapbox MapView inside a fragment and tears it down and rebuilds it whenever the map
 * catalog or a style, theme or offline preference changes. Callers reach the map through the inner
 * MapInteraction handle, which whenMapReady hands out at once or queues until the map, the
 * interaction object and the marker manager all exist. Taps, long presses, marker clicks, gestures
 * and camera moves become MapBoxListener callbacks, and taps are matched against the marker
 * manager's content before they count as plain map clicks. Locations from the app's LiveData
 * sources, or from an optional TrackingLocationSource, pass through updateLocation or
 * applyLocation into the Mapbox location component. FollowMode sets that component's camera and
 * render modes. Padding, follow mode, save-offline mode and the initial bounding boxes are written
 * to the saved-state bundle and read back in onCreate.
 */
package com.zendelix.showcase.map;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.mapbox.mapboxsdk.module.http.HttpRequestUtil;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.LocationUtils;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.geometry.AreaCalculator;
import com.zendelix.location.HeadingSource;
import com.zendelix.location.LocationSource;
import com.zendelix.location.SensorSource;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.project.map.AttributionEntry;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.parcelable.ooi.BoundingBoxWrapper;
import com.zendelix.showcase.AppConfig;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.UserManager;
import com.zendelix.showcase.billing.ConnectivityHelper;
import com.zendelix.showcase.dialogs.BaseScreenFragment;
import com.zendelix.showcase.dialogs.FragmentLauncher;
import com.zendelix.showcase.architecture.model.ContentItem;
import com.zendelix.showcase.architecture.model.layer.ContentLayer;
import com.zendelix.showcase.architecture.viewmodel.MapViewModel;
import com.zendelix.showcase.viewmodel.TrackRecordingData;
import com.zendelix.showcase.events.SessionListener;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.FragmentVisibilityListener;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.framework.animation.PaddingAnimator;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.input.ClickType;
import com.zendelix.showcase.framework.geo.LocationConverter;
import com.zendelix.showcase.framework.geo.ViewUtils;
import com.zendelix.showcase.geo.BoundingBoxConverter;
import com.zendelix.showcase.map.marker.BoundingBoxUtils;
import com.zendelix.showcase.map.content.BoundingBoxFactory;
import com.zendelix.showcase.map.content.BoundsCameraUpdate;
import com.zendelix.showcase.map.content.MarkerAction;
import com.zendelix.showcase.map.marker.MarkerFactory;
import com.zendelix.showcase.map.content.MarkerManager;
import com.zendelix.showcase.map.content.TapResult;
import com.zendelix.showcase.map.style.MapCatalog;
import com.zendelix.showcase.map.style.MapStyleManager;
import com.zendelix.showcase.map.style.MapStyleUrl;
import com.zendelix.showcase.modules.WebViewFragment;
import com.zendelix.showcase.offline.OfflineModeManager;
import com.zendelix.showcase.wear.sync.WearSync;
import com.zendelix.text.TextBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kotlin.Pair;

/**
 * Implements Observer<Location> so the fragment itself can be registered on LocationSource,
 * HeadingSource and SensorSource in setTrackingModeInternal. getMapAsync(this) delivers onMapReady
 * to it, the location component reports tracking changes through OnCameraTrackingChangedListener,
 * and the attribution dialog's choices arrive through ButtonClickListener.
 */
public class MapBoxFragment
        extends BaseScreenFragment
        implements Observer<Location>, OnCameraTrackingChangedListener, OnMapReadyCallback,
        AlertDialogFragment.ButtonClickListener {

    /**
     * Zoom that the camera is raised to when following starts from FollowMode.NONE. A camera
     * already at zoom 15 or deeper keeps its zoom: at 12 it animates to 15, at 16 it stays at 16.
     */
    private static final int ZOOM_TRACKING_MARKER = 15;

    /**
     * Saved-state keys; onSaveInstanceState writes them and onCreate reads them back, so both
     * places must use the same constant.
     */
    private static final String sFollowModeKey = "tracking_mode";
    private static final String sShowMapScaleKey = "show_map_scale_view";
    private static final String sMapPaddingStartKey = "state_padding_start";
    private static final String sMapPaddingTopKey = "state_padding_top";
    private static final String sMapPaddingEndKey = "state_padding_end";
    private static final String sMapPaddingBottomKey = "state_padding_bottom";
    private static final String sMapUserVisibleKey = "state_map_user_visible_hint";
    private static final String sMapOfflineKey = "save_offline_mode";
    private static final String sMapInitialBoundingBoxKey = "state_initial_visible_bbox";
    private static final String sMapInitialZoomedBoundingBoxKey = "state_initial_zoomed_bbox";

    /**
     * Used both as the fragment tag when showing the attribution dialog and to recognise that
     * dialog again in onButtonClick.
     */
    private static final String sMapCopyrightDialogTag = "map_copyright_dialog_fragment";
    /**
     * Tag of the invisible marker that carries a snippet's info window. It sits in the markers map
     * like any other tag, and the click, info-window and poll methods compare tags against it to
     * send its events to the snippet callbacks instead of the marker callbacks.
     */
    private static final String sInfoWindowDummyMarkerKey = "info_window_dummy_marker";

    /**
     * Callbacks to the host screen. The field is filled through BaseFragment.Inject, and the
     * fragment checks it for null before each call.
     */
    public interface MapBoxListener {

        void onMapLoaded(@NonNull MapBoxFragment fragment);

        void onLocationUpdated(@NonNull MapBoxFragment fragment, @Nullable Location location);

        /**
         * Called when the camera has changed to another position or zoom factor.
         *
         * @param fragment source fragment
         * @param cameraPosition the new camera position
         */
        void onCameraChanged(@NonNull MapBoxFragment fragment,
                @NonNull CameraPosition cameraPosition, LatLngBounds visibleRegion);

        /**
         * Sent from handleMapTap when a long press hits a tap result that holds a list of snippets
         * rather than one snippet or a segment.
         */
        void onMultipleSnippetsLongPressed(@NonNull MapBoxFragment fragment, @NonNull LatLng latLng, List<OoiSnippet> snippets);

        /**
         * Sent from handleMapTap when a long press hits a segment; position is the pressed point,
         * not a point taken from the segment.
         */
        void onSegmentLongPressed(@NonNull MapBoxFragment fragment, @NonNull Segment segment, LatLng position);

        /**
         * Sent from handleMapTap when a long press hits a single snippet found by the marker
         * manager.
         */
        void onSnippetLongClicked(@NonNull MapBoxFragment fragment, @NonNull OoiSnippet snippet);

        /**
         * Forwarded from SnippetTapHandler's TapListener while a snippet is dragged on the map.
         */
        void onSnippetDragged(@NonNull MapBoxFragment fragment, @NonNull OoiSnippet snippet, LatLng position, LatLng origin);

        /**
         * Sent from rebuildMap each time a new style has been read from the catalog and the map
         * view recreated.
         */
        void onMapStyleChanged(@NonNull MapBoxFragment fragment, @NonNull MapStyleUrl style);

        /**
         * Sent at the end of setTrackingModeInternal with the mode it has just stored.
         */
        void onTrackingModeChanged(@NonNull MapBoxFragment fragment, @NonNull FollowMode trackingMode);

        /**
         * Sent from onInfoWindowClick for tagged markers; clicks on the info window of the
         * invisible snippet marker are not reported here.
         */
        void onMarkerInfoClicked(@NonNull MapBoxFragment fragment, @NonNull String key, @NonNull Marker marker);

        /**
         * Sent only when updateSaveOfflineAvailability reports that the flag flipped, not on every
         * camera change.
         */
        void onSaveOfflineAvailabilityChanged(@NonNull MapBoxFragment fragment, boolean available);

        /**
         * Called when the user long-taps the map once.
         *
         * @param fragment     source fragment
         * @param latLng       the tapped position on the map
         */
        boolean onMapLongClicked(@NonNull MapBoxFragment fragment, @NonNull LatLng latLng);

        /**
         * The boolean returned here is what SnippetTapHandler gets back; with no listener the
         * fragment returns true itself.
         */
        boolean onSnippetLongPressed(@NonNull MapBoxFragment fragment, @NonNull OoiSnippet snippet, LatLng position);

        /**
         * Returning null makes getInfoWindow fall back to an empty FrameLayout.
         */
        View createInfoWindow(@NonNull MapBoxFragment fragment, @NonNull String key, @NonNull Marker marker);

        /**
         * The three rotate callbacks are only sent while the fragment is resumed.
         */
        void onMapRotateStarted(@NonNull MapBoxFragment fragment);

        /**
         * Called when the user taps the map once, and the map contains content snippets.
         *
         * @param fragment           source fragment
         * @param latLng             the tapped position on the map
         * @param snippets           the list of snippets at the tap position
         */
        void onMultipleSnippetsTapped(@NonNull MapBoxFragment fragment, @NonNull LatLng latLng, List<OoiSnippet> snippets);

        /**
         * Sent from handleMapTap for a single tap on a segment, after the snippet check and before
         * the snippet-list check.
         */
        void onSegmentTapped(@NonNull MapBoxFragment fragment, @NonNull Segment segment, LatLng position);

        /**
         * Sent from handleMapTap for a single tap on one snippet found by the marker manager.
         */
        void onSnippetTapped(@NonNull MapBoxFragment fragment, @NonNull OoiSnippet snippet);

        /**
         * Sent only when updateOfflineMapInView reports that offlineMapInView flipped.
         */
        void onOfflineMapAvailabilityChanged(@NonNull MapBoxFragment fragment, boolean available);

        /**
         * Called when the user taps the map once.
         *
         * @param fragment     source fragment
         * @param latLng       the tapped position on the map
         */
        boolean onMapClicked(@NonNull MapBoxFragment fragment, @NonNull LatLng latLng);

        /**
         * Asked for the info window of the invisible snippet marker, only while the marker manager
         * still knows that marker's snippet.
         */
        View createSnippetInfoWindow(@NonNull MapBoxFragment fragment, @NonNull OoiSnippet snippet);

        /**
         * Sent for each rotate gesture step, like onMapMoved for pans.
         */
        void onMapRotated(@NonNull MapBoxFragment fragment);

        /**
         * Sent from onMarkerClick for any tagged marker other than the invisible snippet marker.
         */
        void onMarkerClicked(@NonNull MapBoxFragment fragment, @NonNull String key, @NonNull Marker marker);

        void onMapRotateEnded(@NonNull MapBoxFragment fragment);

        /**
         * Sent when the invisible snippet marker itself is clicked and its snippet is still in the
         * marker manager.
         */
        void onSnippetSelected(@NonNull MapBoxFragment fragment, @NonNull OoiSnippet snippet);

        /**
         * Sent from handleMapTap when a tap closes the selection of a non-snippet marker.
         */
        void onMarkerDeselected(@NonNull MapBoxFragment fragment, @NonNull String key, @NonNull Marker marker);

        /**
         * The three move callbacks come from Mapbox's gesture move listener and are only sent
         * while resumed.
         */
        void onMapMoveStarted(@NonNull MapBoxFragment fragment);

        /**
         * Sent from handleMapTap when a tap closes an open snippet info window.
         */
        void onSnippetDismissed(@NonNull MapBoxFragment fragment, @NonNull OoiSnippet snippet);

        void onMapMoved(@NonNull MapBoxFragment fragment);

        void onMapMoveEnded(@NonNull MapBoxFragment fragment);
    }

    /**
     * Receives each non-null ContentItem from the view model's selected content, while the map is
     * observing it.
     */
    public interface ContentSelectionListener {
        void onContentSelected(@NonNull MapBoxFragment fragment, @Nullable ContentItem item);
    }

    /**
     * cancel is true when Mapbox cancelled the transition. showBoundingBox also calls it with
     * false, without moving, when the box lies outside the project region.
     */
    public interface CameraCallback {
        void onFinish(MapInteraction mapInteraction, boolean cancel);
    }

    /**
     * The flag travels in the arguments so it survives recreation; onCreate reads it back. A
     * non-interactive map has no gestures, never activates the location component and hides the
     * altitude view.
     */
    public static MapBoxFragment newInstance(boolean interactive) {
        MapBoxFragment fragment = new MapBoxFragment();

        Bundle args = new Bundle();
        args.putBoolean("interactive", interactive);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Interactive map, the form the main map screen uses.
     */
    public static MapBoxFragment newInstance() {
        return newInstance(true);
    }

    /**
     * Lets another component provide the location updates used while tracking.
     */
    public interface TrackingLocationSource {

        /**
         * Queries the current live data for location updates.
         *
         * @return The live data for location updates (expected to be not null here).
         */
        @NonNull
        LiveData<Location> getLocationLiveData();

        /**
         * Queries the current tracking state.
         *
         * @return {@code true} if the tracking location source is currently enabled,
         * or {@code false} otherwise.
         */
        boolean isTrackingEnabled();
    }

    /**
     * Last camera seen by updateCameraInfo. rebuildMap passes it to MapboxMapOptions so a
     * replacement MapView opens where the old one was; before any move it is null and Mapbox picks
     * the start camera.
     */
    private CameraPosition lastCameraPosition;

    private TextView debugTextView;

    /**
     * Set as the location component's compass engine in startTracking and fed each selected
     * content item while the component is active.
     */
    private ContentTracker contentTracker;

    /**
     * Delivered by the view model; rebuildMap does nothing until it is set.
     */
    private MapCatalog mapCatalog;

    /**
     * Root layout of the fragment; each new MapView is inserted at index 0 so the overlay views in
     * the layout stay drawn above it.
     */
    private ViewGroup container;

    private FrameLayout mapInfoLayout;
    private MapScaleView scaleView;
    private TextView altitudeView;
    private TextView copyrightView;

    private ImageView mapBoxLogo;

    private MapView mapView;
    /**
     * Non-null only between onMapReady and the next rebuild or onDestroyView; many methods use its
     * presence to tell whether the map can be touched.
     */
    private MapInteraction mapInteraction;

    /**
     * Saved state handed to the first MapView's onCreate and then cleared, so later rebuilds start
     * from MapboxMapOptions alone.
     */
    private Bundle mapState;

    private boolean interactive;

    /**
     * The follow mode the fragment believes is active; MapInteraction reads and writes this field,
     * and onSaveInstanceState stores it.
     */
    private FollowMode trackingMode;

    /**
     * Decides whether selected content is observed and, in FollowMode.NONE, whether the heading
     * source or the sensor source feeds the fragment.
     */
    private boolean userVisibleHint;

    /**
     * User choice for the scale and altitude overlays; the zoom rule and save-offline mode can
     * still hide them when it is true.
     */
    private boolean showScaleView;

    /**
     * Map padding in pixels. It goes into every camera built through paddedCamera, into the info
     * layout and into the location component's tracking padding.
     */
    private int paddingStart;
    private int paddingTop;
    private int paddingEnd;
    private int paddingBottom;

    /**
     * Most recent non-null location passed to applyLocation; used by the altitude view and to seed
     * a freshly activated location component.
     */
    private Location lastLocation;

    /**
     * Visible bounds at the last camera idle; idles with equal bounds are ignored by
     * onCameraChanged.
     */
    private LatLngBounds lastBounds;

    /**
     * Whether a content layer intersects the view at a usable zoom; see updateOfflineMapInView.
     */
    private boolean offlineMapInView;

    /**
     * Broadcast receivers registered in onStart and unregistered in onStop through
     * LocalBroadcastManager.
     */
    private SessionListener sessionListener;

    private FragmentVisibilityListener visibilityListener;

    /**
     * Created in onMapReady but attached to the map only through setSaveOfflineMode(false), which
     * startTracking calls. setSaveOfflineMode removes them by reference, so the same instances
     * must be kept.
     */
    private MapboxMap.OnMapClickListener mapClickListener;

    private MapboxMap.OnMapLongClickListener mapLongClickListener;

    /**
     * Content holder from the view model; whenMapReady waits for it as well as for the map.
     */
    private MarkerManager markerManager;
    /**
     * Created in onMapReady and given the first chance at every single tap.
     */
    private SnippetTapHandler snippetTapHandler;

    /**
     * Result of updateSaveOfflineAvailability, returned by isSaveOfflineAvailable.
     */
    private boolean saveOfflineAvailable;

    /**
     * Stored and restored across recreation, and applied to each new map when startTracking
     * activates the location component.
     */
    private boolean saveOfflineMode;

    @BaseFragment.Inject
    private MapBoxListener mapBoxListener;

    /**
     * Fetched and activated once per map in startTracking; resetTrackingLocation sets it back to
     * null so a rebuilt map activates its own.
     */
    private LocationComponent locationComponent;

    // Whether the camera still has to be moved to the initial position once.
    private boolean initialLocationPending;

    @BaseFragment.Inject
    private ContentSelectionListener contentSelectionListener;

    /**
     * Created once and reused, so removeOnDidFinishLoadingStyleListener receives the same object
     * that was added.
     */
    private MapView.OnDidFinishLoadingStyleListener styleCallback;

    /**
     * Current style read from the catalog in rebuildMap; several methods assume it is set once the
     * map exists.
     */
    private MapStyleUrl mapStyle;

    /**
     * Filled when a camera move started by showBoundingBoxStored with resetMax finishes: the
     * region actually shown and the box that was asked for.
     */
    private BoundingBox initialVisibleBbox;
    private BoundingBox initialZoomedBbox;

    /**
     * Tag to (marker, snippet id or null). Lookups by marker scan the entries and compare Mapbox
     * marker ids.
     */
    private Map<String, Pair<Marker, String>> markers;

    // Listeners waiting until the map and the marker manager are ready
    private final Queue<ResultListener<MapInteraction>> pendingResults = new LinkedList<>();

    /**
     * Scoped to the activity, so other fragments of the same activity share its catalog, marker
     * manager, camera and selection.
     */
    private MapViewModel mapViewModel;

    /**
     * Content last put on the map by applyContentConfigFromUi; getContentConfig returns it with
     * the snippet cleared.
     */
    private com.zendelix.showcase.map.content.ContentConfig contentConfig = new com.zendelix.showcase.map.content.ContentConfig();

    /**
     * Entry point for the LocationSource, HeadingSource and SensorSource registrations; it goes
     * through updateLocation so an active tracking source takes precedence.
     */
    @Override
    public void onChanged(@Nullable Location location) {
        updateLocation(location);
    }

    /**
     * Optional external location feed set by observeTrackingLocation and cleared when its owner is
     * destroyed.
     */
    @Nullable
    private TrackingLocationSource trackingLocationSource;

    public MapBoxFragment() {
        super();
    }

    /**
     * Reads arguments and saved state into fields and creates the broadcast receivers; the map
     * view itself is only built later, once the catalog arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept until rebuildMap hands it to the first MapView's onCreate.
        mapState = savedInstanceState;

        mapViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);

        // Missing arguments mean an interactive map, the same default as the missing key.
        interactive = getArguments() == null || getArguments().getBoolean("interactive", true);

        if (savedInstanceState != null) {
            // A missing key counts as visible, matching the fresh-start default.
            userVisibleHint = savedInstanceState.getBoolean(sMapUserVisibleKey, true);

            paddingStart = savedInstanceState.getInt(sMapPaddingStartKey);
            paddingTop = savedInstanceState.getInt(sMapPaddingTopKey);
            paddingEnd = savedInstanceState.getInt(sMapPaddingEndKey);
            paddingBottom = savedInstanceState.getInt(sMapPaddingBottomKey);

            showScaleView = savedInstanceState.getBoolean(sShowMapScaleKey, true);

            saveOfflineMode = savedInstanceState.getBoolean(sMapOfflineKey);

            // The restored mode is applied to the map when startTracking calls
            // setTrackingModeInternal with skipIfUnchanged false.
            trackingMode = (FollowMode) savedInstanceState.getSerializable(sFollowModeKey);

            // Only make the initial position happen if the user hasn't moved the map yet.
            initialLocationPending = false;

            // Each box is read only when its wrapper is present; otherwise the field keeps its
            // default null.
            BoundingBoxWrapper wrappedBox = savedInstanceState.getParcelable(sMapInitialBoundingBoxKey);
            if (wrappedBox != null) {
                initialVisibleBbox = wrappedBox.value();
            }
            wrappedBox = savedInstanceState.getParcelable(sMapInitialZoomedBoundingBoxKey);
            if (wrappedBox != null) {
                initialZoomedBbox = wrappedBox.value();
            }
        } else {
            // Fresh start: no padding, scale shown, no following, and the first location may still
            // move the camera.
            userVisibleHint = true;

            // Only make the initial position happen if the user hasn't moved the map yet.
            initialLocationPending = true;

            paddingStart = 0;
            paddingTop = 0;
            paddingBottom = 0;
            paddingEnd = 0;

            showScaleView = true;

            saveOfflineMode = false;

            trackingMode = FollowMode.NONE;

            initialVisibleBbox = null;
            initialZoomedBbox = null;
        }

        // Tags are held per fragment instance; markers added by a previous instance are not known
        // here.
        markers = new HashMap<>();

        // On a session change, re-check location state and allow a permission request, unless an
        // overlay is showing.
        sessionListener = new SessionListener() {
            @Override
            public void onSessionChanged() {
                if (!getNavigationDelegate().isOverlayShowing()) {
                    updateLocationTracking(true);
                }
            }
        };

        // When another fragment reports itself shown, re-check location state in the same way,
        // again skipped while an overlay is showing.
        visibilityListener = new FragmentVisibilityListener() {
            @Override
            public void onFragmentShown(Class<? extends BaseFragment> clazz) {
                if (!getNavigationDelegate().isOverlayShowing()) {
                    updateLocationTracking(true);
                }
            }
        };

        contentTracker = new ContentTracker();
    }

    /**
     * Re-checks permission and provider, then pushes the last known location through
     * updateLocation. On an interactive map still waiting for its first position, missing
     * permission or provider moves the camera to the default position and clears the flag, so a
     * location arriving later does not move it again.
     */
    private void updateLocationTracking(boolean allowRequest) {
        boolean hasLocationPermission = LocationUtils.hasLocationPermission(requireContext());
        boolean locationProviderEnabled = LocationUtils.isLocationEnabled(requireContext());

        // Without permission or location provider the default camera position is used once.
        if (interactive && initialLocationPending && (!hasLocationPermission || !locationProviderEnabled)) {
            whenMapReady(MapInteraction::resetCamera);
            initialLocationPending = false;
        }

        // onRequestPermissionsResult passes false, so handling a permission result does not start
        // another check with the fragment.
        if (allowRequest) {
            LocationUtils.hasLocationPermission(this);
        }

        // A known location can satisfy the pending initial camera through applyLocation.
        updateLocation(LocationUtils.getLastKnownLocation(requireContext()));
    }

    /**
     * Lazily creates the single style-loaded listener; rebuildMap and onDestroyView both depend on
     * its identity.
     */
    private MapView.OnDidFinishLoadingStyleListener getStyleCallback() {
        if (styleCallback == null) {
            styleCallback = () -> MapBoxFragment.this.reloadStyle();
        }

        return styleCallback;
    }

    /**
     * Runs after each style finishes loading. setConnected(false) forces Mapbox offline while
     * offline mode is active; null returns Mapbox to its own connectivity detection.
     */
    private void reloadStyle() {
        if (OfflineModeManager.isOfflineModeActive(requireContext())) {
            Mapbox.setConnected(false);
        } else {
            Mapbox.setConnected(null);
        }

        whenMapReady((MapInteraction e) -> {
            // The callback can run after the fragment started leaving or after a rebuild destroyed
            // this MapView.
            if (isDetached() || isRemoving() || mapView.isDestroyed()) {
                return;
            }

            // LOAD puts the marker manager's content onto the newly loaded style.
            markerManager.apply(MapBoxFragment.this, mapStyle, e.mapboxMap, MarkerAction.Type.LOAD);

            mapStyle.applyOverlayPreferences(((Application) requireContext().getApplicationContext()), e.mapboxMap);
            mapStyle.onMapReady(e.mapboxMap, getContext());

            // Tracking starts only here because startTracking needs a fully loaded style for the
            // location component.
            e.startTracking();
        });
    }

    /**
     * Replaces the MapView. The old view is stepped down through its lifecycle and destroyed, then
     * a new one is created with the last camera, brought up to the view lifecycle's current state,
     * and queued for the initial camera.
     */
    private void rebuildMap() {
        if (mapCatalog == null || isRemoving()) {
            return;
        }

        mapStyle = mapCatalog.getStyle(requireContext());

        updateCopyrightText();
        updateTextColors();

        // Mapbox HTTP logging is switched off for the hybrid base map and on for all others.
        HttpRequestUtil.setLogEnabled(mapStyle.getBaseMapStyleName() != BaseMapStyle.Name.HYBRID);

        // The old map's location component is switched off so the new map activates its own.
        resetTrackingLocation();

        if (mapView != null) {
            mapView.removeOnDidFinishLoadingStyleListener(getStyleCallback());

            // Steps the old view down to match the view lifecycle before onDestroy: a resumed view
            // is paused and stopped, a started one only stopped, and one in any other state needs
            // neither.
            switch (getViewLifecycleOwner().getLifecycle().getCurrentState()) {
                case STARTED:
                    mapView.onStop();

                    break;
                case RESUMED:
                    mapView.onPause();
                    mapView.onStop();

                    break;
                default:
                    break;
            }

            mapView.onDestroy();
            container.removeView(mapView);
            mapView = null;
        }

        // Cleared so whenMapReady queues work until the new map's onMapReady.
        mapInteraction = null;

        MapboxMapOptions options = new MapboxMapOptions()
                .logoEnabled(false)
                .camera(lastCameraPosition)
                .compassEnabled(false)
                .attributionEnabled(false);

        mapView = new MapView(requireContext(), options);
        mapView.addOnDidFinishLoadingStyleListener(getStyleCallback());
        container.addView(mapView, 0);
        // Registered before the fragment's own onMapReady callback: it marks Mapbox as connected
        // and sets the style built from mapStyle.
        mapView.getMapAsync((OnMapReadyCallback) MapBoxFragment.this::reconnectMap);
        // Saved state is used by the first view only; clearing it keeps rebuilds from restoring an
        // outdated camera.
        mapView.onCreate(mapState);
        mapState = null;
        mapView.getMapAsync(this);

        // Brings the new view up to the fragment's current state, since the lifecycle callbacks
        // that already ran will not run again for it.
        switch (getViewLifecycleOwner().getLifecycle().getCurrentState()) {
            case STARTED:
                mapView.onStart();

                break;
            case RESUMED:
                mapView.onStart();
                mapView.onResume();

                break;
            default:
                break;
        }

        if (mapBoxListener != null && mapStyle != null) {
            mapBoxListener.onMapStyleChanged(MapBoxFragment.this, mapStyle);
        }

        // Queued, so it runs from drainPendingResults inside onMapReady, after the default max
        // zoom has been set there.
        whenMapReady(MapBoxFragment.this::applyInitialCamera);

        // Wear sync handling
        if (mapStyle != null && getResources().getBoolean(com.zendelix.showcase.R.bool.watch__enabled)) {
            WearSync.sendMapStyle(requireContext(), mapStyle.createStyle(requireContext()));
        }
    }

    /**
     * Sets connected before the style is applied; reloadStyle then corrects the connected flag for
     * offline mode once the style has loaded.
     */
    private void reconnectMap(MapboxMap mapboxMap) {
        Mapbox.setConnected(true);
        mapboxMap.setStyle(mapStyle.createStyle(requireContext()));
    }

    /**
     * Records camera state for the new map and caps zoom. Because it runs after onMapReady's own
     * cap, raster styles end up limited to 18 while vector styles keep the resource value.
     */
    private void applyInitialCamera(MapInteraction e) {
        updateCameraState(e.mapboxMap.getCameraPosition(),
                e.mapboxMap.getProjection().getVisibleRegion(false).latLngBounds);

        if (mapStyle.isRaster()) {
            e.mapboxMap.setMaxZoomPreference(18.0);
        } else {
            e.mapboxMap.setMaxZoomPreference(getResources().getInteger(com.zendelix.showcase.R.integer.global_max_zoom_level));
        }
    }

    /**
     * Finds the overlay views; the map view is not created here but in rebuildMap.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final ViewBinder binder = ViewBinder.inflate(com.zendelix.showcase.R.layout.fragment_map_box, inflater, container);

        this.container = (ViewGroup) binder.findView(com.zendelix.showcase.R.id.root_layout);

        mapInfoLayout = (FrameLayout) binder.findView(com.zendelix.showcase.R.id.map_info_layout);
        // Only the restored top and bottom padding are applied here; the layout's start and end
        // padding are kept until setMapPadding animates them.
        mapInfoLayout.setPadding(mapInfoLayout.getPaddingStart(), paddingTop, mapInfoLayout.getPaddingEnd(), paddingBottom);

        scaleView = (MapScaleView) binder.findView(com.zendelix.showcase.R.id.map_scale_view);
        // Hidden until the map reports a zoom and location that allow showing them.
        scaleView.setVisibility(View.GONE);

        altitudeView = (TextView) binder.findView(com.zendelix.showcase.R.id.map_altitude_view);
        altitudeView.setVisibility(View.GONE);
        ViewUtils.styleMapOverlayText(altitudeView);

        copyrightView = (TextView) binder.findView(com.zendelix.showcase.R.id.map_copyright_view);
        // Builds the attribution dialog. Items and tags are parallel lists: with two attributions
        // the dialog has three items, and item 2 is the error-report entry pointing at the portal
        // page, so onButtonClick can use the pressed index to pick the link.
        copyrightView.setOnClickListener((View view) -> {
            MapStyleUrl style = mapStyle;

            if (style != null) {
                final Set<AttributionEntry> attributionEntries = style.getAttributions();

                if (attributionEntries != null) {
                    final List<String> shortTexts = new ArrayList<>();
                    final List<String> links = new ArrayList<>();

                    for (AttributionEntry entry : attributionEntries) {
                        shortTexts.add(entry.getShort());
                        links.add(entry.getLink());
                    }

                    shortTexts.add(getString(com.zendelix.showcase.R.string.map_attribution_report_error));
                    links.add(oa().projectX().portalPageUrl(ProjectModuleX.PortalPage.MAP_COPYRIGHT));

                    AlertDialogFragment fragment = AlertDialogFragment.builder()
                            .setTitle(getString(com.zendelix.showcase.R.string.map_attribution_popup_title))
                            .setCancelable2(true)
                            .setAutoDismissOnSingleChoice(true)
                            .setItems(shortTexts)
                            .setTags(links)
                            .build();

                    showDialog(fragment, sMapCopyrightDialogTag);
                }
            }
        });
        // The layout's own bottom padding, captured once so the insets listener can restore it.
        int normalBottomPadding = copyrightView.getPaddingBottom();
        copyrightView.setOnApplyWindowInsetsListener((View view, WindowInsets insets) -> applyInsetsPadding(normalBottomPadding, view, insets));

        mapBoxLogo = (ImageView) binder.findView(com.zendelix.showcase.R.id.map_box_logo);

        debugTextView = (TextView) binder.findView(com.zendelix.showcase.R.id.map_debug_text_view);

        return binder.getRoot();
    }

    private WindowInsets applyInsetsPadding(int normalBottomPadding, View view, WindowInsets insets) {
        if (getActivity() != null) {
            if ((getActivity().getWindow().getDecorView().getWindowSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0) {
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), insets.getSystemWindowInsetBottom());
            } else {
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), normalBottomPadding);
            }
        }
        return insets;
    }

    /**
     * Connects the view model: each catalog delivery rebuilds the map, each marker manager
     * delivery refreshes content, and, on an interactive map, each target moves the camera.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mapViewModel.getMapCatalog().observe(getLifecycleOwner(), this::setMapProvider);
        mapViewModel.getMarkerManager().observe(getLifecycleOwner(), this::setContentProvider);
        // Only an interactive map (the main map) goes where the screens send it.
        if (interactive) {
            mapViewModel.getMapTarget().observe(getLifecycleOwner(), target -> whenMapReady(e -> moveToTarget(e, target)));
        }

        // Selection is only followed while visible; setMapUserVisibleHint adds or removes this
        // observer later.
        if (userVisibleHint) {
            mapViewModel.getSelectedContent().observe(getLifecycleOwner(), getLocationObserver());
        }
    }

    /**
     * Every catalog value, including repeats, rebuilds the map view.
     */
    private void setMapProvider(MapCatalog mapProvider) {
        mapCatalog = mapProvider;

        rebuildMap();
    }

    /**
     * Draining here covers the case where the map was ready before the marker manager arrived.
     */
    private void setContentProvider(MarkerManager markerManager) {
        this.markerManager = markerManager;

        whenMapReady(MapBoxFragment.this::updateContent);

        drainPendingResults();
    }

    /** Bounds win over a single location. */
    private void moveToTarget(MapInteraction e, TrackRecordingData.MapTarget target) {
        if (target.getBounds() != null) {
            e.showBoundingBox(target.getBounds());
        } else if (target.getLocation() != null) {
            e.showLocation(target.getLocation());
        }
    }

    /**
     * UPDATE refreshes content on a map that already has its style, unlike LOAD in reloadStyle.
     */
    private void updateContent(MapInteraction e) {
        markerManager.apply(MapBoxFragment.this, mapStyle, e.mapboxMap, MarkerAction.Type.UPDATE);
    }

    /**
     * Listener and receiver registration here is matched by unregistration in onStop; the MapView
     * may still be null if no catalog has arrived.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mapView != null) {
            mapView.onStart();
        }

        MapStyleManager.registerListener(requireContext(), themePreferenceListener);
        OfflineModeManager.registerListener(requireContext(), offlineModePreferenceListener);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(developerPreferenceListener);

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(sessionListener, SessionListener.createIntentFilter());
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(visibilityListener, FragmentVisibilityListener.createIntentFilter());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }
    }

    /**
     * The camera is stored so createDefaultCameraPosition can reuse it when no usable location
     * exists.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mapInteraction != null) {
            MapCameraStore store = new MapCameraStore(requireContext());
            store.save(mapInteraction.getCameraState());
        }

        if (mapView != null) {
            mapView.onStop();
        }

        MapStyleManager.unregisterListener(requireContext(), themePreferenceListener);
        OfflineModeManager.unregisterListener(requireContext(), offlineModePreferenceListener);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(developerPreferenceListener);

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(sessionListener);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(visibilityListener);
    }

    /**
     * Without a ready map the padding, offline and follow values are written as defaults, so a
     * fragment that never reached onMapReady restores plain. The boxes are wrapped even when they
     * are null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null && !mapView.isDestroyed()) {
            mapView.onSaveInstanceState(outState);
        }

        if (mapInteraction != null) {
            outState.putInt(sMapPaddingStartKey, paddingStart);
            outState.putInt(sMapPaddingTopKey, paddingTop);
            outState.putInt(sMapPaddingEndKey, paddingEnd);
            outState.putInt(sMapPaddingBottomKey, paddingBottom);
            outState.putBoolean(sMapOfflineKey, saveOfflineMode);
            outState.putSerializable(sFollowModeKey, trackingMode);
        } else {
            outState.putInt(sMapPaddingStartKey, 0);
            outState.putInt(sMapPaddingTopKey, 0);
            outState.putInt(sMapPaddingEndKey, 0);
            outState.putInt(sMapPaddingBottomKey, 0);
            outState.putBoolean(sMapOfflineKey, false);
            outState.putSerializable(sFollowModeKey, FollowMode.NONE);
        }

        outState.putBoolean(sMapUserVisibleKey, userVisibleHint);
        outState.putBoolean(sShowMapScaleKey, showScaleView);

        BoundingBoxWrapper wrappedBox = new BoundingBoxWrapper(initialVisibleBbox);
        outState.putParcelable(sMapInitialBoundingBoxKey, wrappedBox);

        wrappedBox = new BoundingBoxWrapper(initialZoomedBbox);
        outState.putParcelable(sMapInitialZoomedBoundingBoxKey, wrappedBox);

        super.onSaveInstanceState(outState);
    }

    /**
     * A destroyed MapView is not forwarded to.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null && !mapView.isDestroyed()) {
            mapView.onLowMemory();
        }
    }

    /**
     * The location component is switched off before its MapView is destroyed. Queued callbacks are
     * dropped so they cannot run against a later view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        resetTrackingLocation();

        if (mapView != null) {
            mapView.removeOnDidFinishLoadingStyleListener(getStyleCallback());
            mapView.onDestroy();
        }

        pendingResults.clear();

        mapView = null;
        mapInteraction = null;
    }

    /**
     * A true result from the handler re-arms the initial camera so the first location after the
     * grant still moves it; false keeps the map where it is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @Nullable String[] permissions, @Nullable int[] grantResults) {
        initialLocationPending = LocationUtils.handlePermissionResult(requireContext(), requestCode, permissions, grantResults);
        updateLocationTracking(false);
    }

    /**
     * Locations are applied here only when no tracking source is active; while one is enabled and
     * observed, its LiveData observer in setTrackingModeInternal calls applyLocation directly and
     * other feeds are ignored.
     */
    public void updateLocation(Location location) {
        if (this.trackingLocationSource == null
                || !this.trackingLocationSource.isTrackingEnabled()
                || !this.trackingLocationSource.getLocationLiveData().hasActiveObservers()) {
            applyLocation(location);
        }
    }

    /**
     * Detaches the compass engine and disables an activated component, then forgets it either way.
     */
    private void resetTrackingLocation() {
        if (locationComponent != null) {
            if (locationComponent.isLocationComponentActivated()) {
                locationComponent.setCompassEngine((com.mapbox.mapboxsdk.location.CompassEngine) null);
                locationComponent.setLocationComponentEnabled(false);
            }

            locationComponent = null;
        }
    }

    /**
     * Feeds the location component, then on an interactive map whose first position is still
     * pending moves the camera to the default position once. A null location changes nothing.
     */
    private void applyLocation(Location location) {
        if (locationComponent != null && location != null) {
            locationComponent.forceLocationUpdate(location);
        }

        if (location != null) {
            if (interactive && initialLocationPending) {
                whenMapReady(MapInteraction::resetCamera);
                initialLocationPending = false;
            }

            lastLocation = location;
            // Passing null makes the altitude view test the location against the current visible
            // region.
            updateAltitudeView(null);
        }
    }

    /**
     * Called by the location component when camera tracking stops, for example after a gesture;
     * the follow mode is set to NONE so fragment state matches the camera.
     */
    @Override
    public void onCameraTrackingDismissed() {
        if (trackingMode != FollowMode.NONE) {
            mapInteraction.setTrackingMode(FollowMode.NONE);
        }
    }

    /**
     * Each change of camera mode re-sends the current padding to the location component.
     */
    @Override
    public void onCameraTrackingChanged(int mapboxMapMode) {
        updateTrackingPadding();
    }

    /**
     * A new observer each call; setMapUserVisibleHint removes all of this owner's observers rather
     * than a particular one.
     */
    private Observer<ContentItem> getLocationObserver() {
        return contentItem -> handleContentItem(contentItem);
    }

    /**
     * Null items are ignored. The content tracker is only updated while the location component is
     * active, but the selection listener hears about every item.
     */
    private void handleContentItem(ContentItem contentItem) {
        if (contentItem == null) {
            return;
        }

        if (locationComponent != null && locationComponent.isLocationComponentActivated()) {
            contentTracker.update(contentItem);
        }

        if (contentSelectionListener != null) {
            contentSelectionListener.onContentSelected(MapBoxFragment.this, contentItem);
        }
    }

    /**
     * Wraps the map, wires all gesture, camera and marker listeners, creates the snippet tap
     * handler, then runs queued callbacks and starts location tracking.
     */
    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        mapInteraction = new MapInteraction(mapboxMap);

        // Created but not attached here; setSaveOfflineMode adds them to the map.
        mapLongClickListener = this::onMapLongClick;
        mapClickListener = this::onMapClick;

        mapInteraction.mapboxMap.setMaxZoomPreference(getResources().getInteger(com.zendelix.showcase.R.integer.global_max_zoom_level));

        applyAppSettings(mapInteraction);

        // Initial scale value before any camera movement.
        scaleView.setMetersPerPixel(metersPerPixel(mapInteraction.mapboxMap.getProjection()));

        // Idle events feed onCameraChanged, which reports loaded bounds and the camera to the view
        // model.
        mapInteraction.mapboxMap.addOnCameraIdleListener(new MapboxMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                MapBoxFragment.this.onCameraChanged();
            }
        });

        // Gesture-driven pans; programmatic camera changes reach the camera move listener below
        // instead.
        mapInteraction.mapboxMap.addOnMoveListener(new MapboxMap.OnMoveListener() {
            @Override
            public void onMoveBegin(@NonNull com.mapbox.android.gestures.MoveGestureDetector detector) {
                if (isResumed() && mapBoxListener != null) {
                    mapBoxListener.onMapMoveStarted(MapBoxFragment.this);
                }
            }

            @Override
            public void onMove(@NonNull com.mapbox.android.gestures.MoveGestureDetector detector) {
                // Every pan step refreshes scale, altitude and save-offline state, not only the
                // idle at the end.
                if (isResumed()) {
                    Projection projection = mapInteraction.mapboxMap.getProjection();
                    scaleView.setMetersPerPixel(metersPerPixel(projection));

                    LatLngBounds mapViewBounds = projection.getVisibleRegion(false).latLngBounds;
                    updateAltitudeView(mapViewBounds);
                    updateCameraState(mapInteraction.mapboxMap.getCameraPosition(), mapViewBounds);

                    if (mapBoxListener != null) {
                        mapBoxListener.onMapMoved(MapBoxFragment.this);
                    }
                }
            }

            @Override
            public void onMoveEnd(@NonNull com.mapbox.android.gestures.MoveGestureDetector detector) {
                if (isResumed() && mapBoxListener != null) {
                    mapBoxListener.onMapMoveEnded(MapBoxFragment.this);
                }
            }
        });

        // Camera move events also fire during animations and tracking, so updateCameraInfo keeps
        // overlays current for those as well.
        mapInteraction.mapboxMap.addOnCameraMoveListener(new MapboxMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                MapBoxFragment.this.updateCameraInfo();
            }
        });

        mapInteraction.mapboxMap.addOnRotateListener(new MapboxMap.OnRotateListener() {

            @Override
            public void onRotateBegin(@NonNull com.mapbox.android.gestures.RotateGestureDetector detector) {
                if (isResumed() && mapBoxListener != null) {
                    mapBoxListener.onMapRotateStarted(MapBoxFragment.this);
                }
            }

            @Override
            public void onRotate(@NonNull com.mapbox.android.gestures.RotateGestureDetector detector) {
                if (isResumed() && mapBoxListener != null) {
                    mapBoxListener.onMapRotated(MapBoxFragment.this);
                }
            }

            @Override
            public void onRotateEnd(@NonNull com.mapbox.android.gestures.RotateGestureDetector detector) {
                if (isResumed() && mapBoxListener != null) {
                    mapBoxListener.onMapRotateEnded(MapBoxFragment.this);
                }
            }
        });

        mapInteraction.mapboxMap.setOnMarkerClickListener((MapboxMap.OnMarkerClickListener) (@NonNull Marker marker) -> MapBoxFragment.this.onMarkerClick(marker));
        mapInteraction.mapboxMap.setInfoWindowAdapter((MapboxMap.InfoWindowAdapter) (@NonNull Marker marker) -> MapBoxFragment.this.getInfoWindow(marker));
        mapInteraction.mapboxMap.setOnInfoWindowClickListener((MapboxMap.OnInfoWindowClickListener) (@NonNull Marker marker) -> MapBoxFragment.this.onInfoWindowClick(marker));

        // Taps do not deselect markers by themselves, so handleMapTap can see the selected marker
        // in pollSelectedMarker and report its deselection.
        mapInteraction.mapboxMap.getUiSettings().setDeselectMarkersOnTap(false);

        // A non-interactive map takes no gestures; setInteractive can turn them back on later.
        if (!interactive) {
            mapInteraction.mapboxMap.getUiSettings().setAllGesturesEnabled(false);
        }

        // A long press clears any snippet marker before asking the listener; with no listener the
        // long press counts as handled.
        snippetTapHandler = new SnippetTapHandler(requireContext(), mapInteraction.mapboxMap, mapView, mapInteraction, new SnippetTapHandler.TapListener() {
            @Override
            public boolean onSnippetLongPressed(OoiSnippet snippet, LatLng location) {
                if (mapInteraction != null) {
                    mapInteraction.clearSnippetMarker();
                }
                return mapBoxListener == null || mapBoxListener.onSnippetLongPressed(MapBoxFragment.this, snippet, location);
            }

            @Override
            public void onSnippetDragged(OoiSnippet snippet, LatLng loc, LatLng initialLocation) {
                if (mapBoxListener != null) {
                    mapBoxListener.onSnippetDragged(MapBoxFragment.this, snippet, initialLocation, loc);
                }
            }
        });

        // Runs whenMapReady callbacks queued before the map existed, provided the marker manager
        // is already present.
        drainPendingResults();

        updateCameraState(mapInteraction.mapboxMap.getCameraPosition(),
                mapInteraction.mapboxMap.getProjection().getVisibleRegion(false).latLngBounds);

        // While the splash screen is showing, tracking is not started here; the session and
        // visibility broadcasts start it later.
        if (!getResources().getBoolean(com.zendelix.showcase.R.bool.splash__enabled) || !getNavigationDelegate().isSplashShowing()) {
            updateLocationTracking(true);
        }
    }

    // region Click/Tap handling

    private boolean onMapLongClick(LatLng point) {
        return handleMapTap(point, false);
    }

    private boolean onMapClick(LatLng point) {
        return handleMapTap(point, true);
    }

    // endregion

    // region Camera/Bounds handling

    private void onCameraChanged() {
        // Reports only real changes: the bounds are compared with those of the previous idle, and
        // a change notifies the listener and pushes zoom and bounds to the view model.
        LatLngBounds mapViewBounds = mapInteraction.mapboxMap.getProjection().getVisibleRegion(false).latLngBounds;

        if (isResumed() && mapInteraction != null && mapInteraction.mapboxMap != null) {
            if (lastBounds == null || !lastBounds.equals(mapViewBounds)) {
                lastBounds = mapViewBounds;

                if (mapBoxListener != null) {
                    mapBoxListener.onMapLoaded(MapBoxFragment.this);
                }

                CameraPosition cameraPosition = mapInteraction.mapboxMap.getCameraPosition();
                mapViewModel.setCamera(cameraPosition.zoom, mapViewBounds);
            }
        }
    }

    /**
     * Runs on every camera move: remembers the camera for rebuilds, writes the debug text when
     * visible, notifies the listener and refreshes scale, altitude and save-offline state.
     */
    private void updateCameraInfo() {
        if (!isResumed() || mapInteraction == null || mapInteraction.mapboxMap == null) {
            return;
        }

        Projection position = mapInteraction.mapboxMap.getProjection();
        CameraPosition cameraPosition = mapInteraction.mapboxMap.getCameraPosition();
        lastCameraPosition = cameraPosition;

        LatLngBounds visibleRegion = position.getVisibleRegion(false).latLngBounds;

        if (debugTextView.getVisibility() == View.VISIBLE) {
            // The area of the visible box is divided by 1E6 before formatting; the replaceAll
            // calls split the camera and bounds strings into one value per line.
            double bboxArea = AreaCalculator.calculateArea(BoundingBoxConverter.toGeometry(visibleRegion));
            String bArea = OoiFormatter.create(requireContext()).getAreaFormatter().format(bboxArea / 1E6);

            String debug =
                    "Camera:\n"
                            + cameraPosition.toString()
                            .replaceAll("\\[", "[\n")
                            .replaceAll(", ", "\n")
                            .replaceAll(",", "\n")
                            + "\n\nBounds:\n"
                            + visibleRegion.toString()
                            .replaceAll("; ", "\n")
                            .replaceAll(";", "\n")
                            + "\n\nArea:"
                            + bArea
                            + "\n\nMetersPerPixel:"
                            + position.getMetersPerPixelAtLatitude(cameraPosition.target.getLatitude());

            debugTextView.setText(debug);
        }

        if (mapBoxListener != null) {
            mapBoxListener.onCameraChanged(MapBoxFragment.this, cameraPosition, visibleRegion);
        }

        scaleView.setMetersPerPixel(metersPerPixel(position));

        // Hides the scale below zoom 5 even when the user wants it shown.
        mapInteraction.updateScaleVisibility(cameraPosition);
        updateAltitudeView(visibleRegion);
        updateCameraState(cameraPosition, visibleRegion);
    }

    // endregion

    // region Marker handling

    private boolean onMarkerClick(Marker marker) {
        // The dummy marker turns into onSnippetSelected, and only if its snippet is still known to
        // the marker manager. A content marker (no tag) is a tap on the content at its point; every
        // other marker is reported with its tag.
        String key = mapInteraction.findMarkerKey(marker);
        // Tags are looked up by marker id; an untagged marker is handled like a single tap at its
        // position.
        if (key == null) {
            return handleMapTap(marker.getPosition(), true);
        }

        // The dummy marker's snippet is looked up again in the marker manager; if it is gone, no
        // callback is sent.
        if (sInfoWindowDummyMarkerKey.equals(key)) {
            final String snippetId = mapInteraction.getMarkerSnippetId(key);
            final OoiSnippet snippet = (markerManager != null) ? markerManager.getSnippet(snippetId) : null;
            if (snippet != null && mapBoxListener != null) {
                mapBoxListener.onSnippetSelected(this, snippet);
            }
        } else if (mapBoxListener != null) {
            mapBoxListener.onMarkerClicked(this, key, marker);
        }

        // the click is always consumed here
        return true;
    }

    /**
     * The invisible snippet marker gets its window from createSnippetInfoWindow, any other marker
     * from createInfoWindow. An empty FrameLayout is returned when there is no listener, no
     * snippet or no view.
     */
    private View getInfoWindow(Marker marker) {
        if (mapBoxListener != null) {
            final String key = mapInteraction.findMarkerKey(marker);
            View view = null;
            if (sInfoWindowDummyMarkerKey.equals(key)) {
                final String snippetId = mapInteraction.getMarkerSnippetId(key);
                final OoiSnippet snippet = (markerManager != null) ? markerManager.getSnippet(snippetId) : null;
                if (snippet != null) {
                    view = mapBoxListener.createSnippetInfoWindow(MapBoxFragment.this, snippet);
                }
            } else {
                view = mapBoxListener.createInfoWindow(MapBoxFragment.this, mapInteraction.findMarkerKey(marker), marker);
            }

            if (view != null) {
                return view;
            }
        }

        // empty fallback view when no listener provides one
        return new FrameLayout(requireContext());
    }

    /**
     * clearSnippetMarker runs first: it removes the dummy marker or deselects the clicked one. A
     * dummy marker's tag is therefore gone before the lookup, so its clicks are not reported,
     * while other tagged markers are still found and reported.
     */
    private boolean onInfoWindowClick(Marker marker) {
        mapInteraction.clearSnippetMarker();

        if (mapBoxListener != null) {
            final String key = mapInteraction.findMarkerKey(marker);
            if (key != null && !key.equals(sInfoWindowDummyMarkerKey)) {
                mapBoxListener.onMarkerInfoClicked(MapBoxFragment.this, mapInteraction.findMarkerKey(marker), marker);
            }
        }

        return true;
    }

    // endregion

    // region State accessors

    boolean isUserVisibleHint() {
        return userVisibleHint;
    }

    /**
     * Runs queued callbacks in the order they were added, only once both the marker manager and
     * the interaction exist. Callbacks that call whenMapReady again now run at once instead of
     * being queued.
     */
    private void drainPendingResults() {
        if (markerManager == null || mapInteraction == null) {
            return;
        }
        while (!pendingResults.isEmpty()) {
            ResultListener<MapInteraction> result = pendingResults.poll();
            if (result != null && mapInteraction != null) {
                result.onResult(mapInteraction);
            }
        }
    }

    // endregion

    // region Double-click handling methods

    void handleMapClick(final ClickType clickType) {
        // Acts only with location permission and an enabled provider. A last known location
        // outside the project region shows a toast and leaves the follow mode unchanged.
        if (LocationUtils.hasLocationPermission(this)) {
            if (!LocationUtils.isLocationEnabled(requireContext())) {
                return;
            }

            Location userLocation = LocationUtils.getLastKnownLocation(getContext());
            if (userLocation != null && BoundingBoxUtils.isOutsideProjectRegion(getContext(), LocationConverter.toApiLocation(userLocation))) {
                Toast.makeText(getContext(), com.zendelix.showcase.R.string.alert_not_in_project_region, Toast.LENGTH_LONG).show();
                return;
            }

            // The tracking-changed listener is removed before the mode switch;
            // setTrackingModeInternal adds it again once the new mode is set.
            if (locationComponent != null) {
                locationComponent.removeOnCameraTrackingChangedListener(MapBoxFragment.this);
            }

            whenMapReady(e -> MapBoxFragment.handleClickOnMap(clickType, e));
        }
    }

    /**
     * A single click moves one step through FollowMode.next(), a double click two steps. A double
     * click does nothing while already following. Moving from a following mode into FOLLOW first
     * animates the bearing to 0 and sets the mode in the callback, so north is up before plain
     * following begins.
     */
    private static void handleClickOnMap(ClickType clickType, final MapInteraction e) {
        FollowMode followMode = e.getTrackingMode();
        if (clickType == ClickType.DOUBLE_CLICK && followMode != FollowMode.NONE) {
            return;
        }

        final FollowMode nextMode;
        if (clickType == ClickType.SINGLE_CLICK) {
            nextMode = followMode.next();
        } else {
            nextMode = followMode.next().next();
        }

        if (followMode != FollowMode.NONE && nextMode == FollowMode.FOLLOW) {
            e.animateCameraWithCallback(new CameraPosition.Builder(e.mapboxMap.getCameraPosition()).bearing(0.0).build(), (mapInteraction, canceled) -> MapBoxFragment.applyTrackingMode(nextMode, mapInteraction, canceled));
        } else {
            e.setTrackingMode(nextMode);
        }
    }

    /**
     * The mode is applied whether or not the north animation was cancelled.
     */
    private static void applyTrackingMode(FollowMode mode, MapInteraction mapInteraction, boolean canceled) {
        mapInteraction.setTrackingMode(mode);
    }

    // endregion

    public void whenMapReady(final ResultListener<MapInteraction> result) {
        // Runs the callback at once when the view, the interaction and the marker manager all
        // exist; otherwise it waits in pendingResults until onMapReady or setContentProvider
        // drains the queue. A callback queued during a rebuild therefore receives the new map's
        // interaction.
        if (mapView == null || mapInteraction == null || markerManager == null) {
            pendingResults.add(result);
        } else {
            result.onResult(mapInteraction);
        }
    }

    /**
     * Null until a showBoundingBoxStored call with resetMax has finished its camera move.
     */
    public BoundingBox getInitialZoomedBbox() {
        return initialZoomedBbox;
    }

    // region Interaction methods

    protected void setMapUserVisibleHint(final boolean isVisibleToUser) {
        // Hiding switches following off and stops following the selection; showing applies the
        // current follow mode again and re-observes the selection. The flag is set first because
        // NONE mode picks the heading or sensor source from it.
        userVisibleHint = isVisibleToUser;
        if (mapInteraction != null) {
            if (!isVisibleToUser) {
                mapInteraction.setTrackingMode(FollowMode.NONE);

                mapViewModel.getSelectedContent().removeObservers(getLifecycleOwner());
            } else {
                mapInteraction.setTrackingMode(trackingMode);

                mapViewModel.getSelectedContent().observe(getLifecycleOwner(), getLocationObserver());
            }
        }
    }

    /**
     * Sets the map padding; -1 keeps the current value of a side.
     */
    protected void setMapPadding(int start, int top, int end, int bottom) {
        // -1 keeps a side, any other negative becomes 0. Example: setMapPadding(-1, 120, -5, -1)
        // keeps start and bottom, sets top to 120 and end to 0.
        paddingStart = start != -1 ? Math.max(start, 0) : paddingStart;
        paddingTop = top != -1 ? Math.max(top, 0) : paddingTop;
        paddingEnd = end != -1 ? Math.max(end, 0) : paddingEnd;
        paddingBottom = bottom != -1 ? Math.max(bottom, 0) : paddingBottom;

        if (mapInfoLayout != null) {
            // The info layout animates to the new padding; camera positions use it from the next
            // paddedCamera call on, and the location component gets it right away.
            PaddingAnimator.animatePadding(mapInfoLayout, paddingStart, paddingTop, paddingEnd, paddingBottom);
        }

        updateTrackingPadding();
    }

    /**
     * Switches the map's gestures on or off; a map made non-interactive also keeps its camera
     * where it is when the location arrives.
     */
    public void setInteractive(boolean interactive) {
        // The field also affects later startTracking, applyLocation and updateAltitudeView calls,
        // not only gestures.
        this.interactive = interactive;
        whenMapReady(e -> e.setInteractive(interactive));
    }

    private void updateTrackingPadding() {
        // camera mode 8 means no camera tracking
        if (locationComponent != null && locationComponent.getCameraMode() != 8) {
            // The array order is start, top, end, bottom, the same order used for camera padding.
            locationComponent.paddingWhileTracking(new double[]{paddingStart, paddingTop, paddingEnd, paddingBottom});
        }
    }

    /**
     * The map information setting toggles Mapbox debug drawing and the debug text. Custom fps
     * applies only between 20 and 100; missing settings give -1, and a value such as 10 is
     * ignored, leaving the view's current rate.
     */
    private void applyAppSettings(MapInteraction interaction) {
        AppConfig settings = OAApplication.getSessionManager(getContext());
        boolean showMapInformation = settings != null && settings.isMapInformationShown();

        if (interaction != null) {
            interaction.mapboxMap.setDebugActive(showMapInformation);
        }

        if (debugTextView != null) {
            debugTextView.setVisibility(showMapInformation ? View.VISIBLE : View.GONE);
        }

        int fps = settings != null ? settings.getCustomMapViewFps() : -1;
        if (mapView != null && fps >= 20 && fps <= 100) {
            mapView.setMaximumFps(fps);
        }
    }

    /**
     * Resolves a tap in a fixed order. A single tap is first offered to the snippet tap handler.
     * Closing an open snippet window or a selected marker consumes a tap that hits nothing; if
     * content was hit, it is still reported, but the plain map callback is suppressed. Content
     * priority is one snippet, then a segment, then a snippet list. The return value tells Mapbox
     * whether the tap was consumed.
     */
    private boolean handleMapTap(LatLng point, boolean click) {
        if (mapInteraction == null) {
            return false;
        }

        if (click && snippetTapHandler != null && snippetTapHandler.handleTap(markerManager, point)) {
            return true;
        }

        // Without a marker manager there is no tap result, and the tap can only close selections
        // or reach the plain map callbacks.
        TapResult tapResult = markerManager != null ? markerManager.findAt(mapInteraction.mapboxMap, point) : null;

        // set when the tap closed an info window or deselected a marker
        boolean dismissed = false;

        // Polling removes the dummy marker, so a second tap finds no open snippet window.
        Pair<String, OoiSnippet> snippetPair = mapInteraction.pollInfoWindowSnippet();
        if (snippetPair != null) {
            if (mapBoxListener != null) {
                mapBoxListener.onSnippetDismissed(this, snippetPair.getSecond());
            }
            if (tapResult == null || tapResult.isEmpty()) {
                return true;
            }
            dismissed = true;
        }

        // Only a non-dummy selected marker is returned and deselected here; the dummy was handled
        // just above.
        Pair<String, Marker> markerPair = mapInteraction.pollSelectedMarker();
        if (markerPair != null) {
            if (mapBoxListener != null) {
                mapBoxListener.onMarkerDeselected(this, markerPair.getFirst(), markerPair.getSecond());
            }
            if (tapResult == null || tapResult.isEmpty()) {
                return true;
            }
            dismissed = true;
        }

        if (tapResult != null && !tapResult.isEmpty()) {
            OoiSnippet snippet = tapResult.getSnippet();
            if (snippet != null) {
                if (mapBoxListener != null) {
                    if (click) {
                        mapBoxListener.onSnippetTapped(this, snippet);
                    } else {
                        mapBoxListener.onSnippetLongClicked(this, snippet);
                    }
                }
                return true;
            }

            Segment segment = tapResult.getSegment();
            if (segment != null) {
                if (mapBoxListener != null) {
                    if (click) {
                        mapBoxListener.onSegmentTapped(this, segment, point);
                    } else {
                        mapBoxListener.onSegmentLongPressed(this, segment, point);
                    }
                }
                return true;
            }

            List<OoiSnippet> snippets = tapResult.getSnippets();
            if (snippets != null) {
                if (mapBoxListener != null) {
                    if (click) {
                        mapBoxListener.onMultipleSnippetsTapped(this, point, snippets);
                    } else {
                        mapBoxListener.onMultipleSnippetsLongPressed(this, point, snippets);
                    }
                }
                return true;
            }
        }

        // A tap that only closed a window or a selection never becomes a map click; the listener's
        // return value becomes the tap's result.
        if (!dismissed && mapBoxListener != null) {
            if (click) {
                return mapBoxListener.onMapClicked(this, point);
            }
            return mapBoxListener.onMapLongClicked(this, point);
        }

        return false;
    }

    // endregion

    public class MapInteraction {

        /**
         * Handle for the map that the fragment gives to callers. As an inner class it reads and
         * writes the fragment's padding, follow mode, markers and location component directly, so
         * every instance for the same map shares that state.
         */
        private final MapboxMap mapboxMap;

        /**
         * Only the fragment creates these, in onMapReady and in camera callbacks.
         */
        private MapInteraction(MapboxMap mapboxMap) {
            this.mapboxMap = mapboxMap;
        }

        /**
         * A null callback becomes a null Mapbox callback. Otherwise both outcomes hand a fresh
         * interaction over the same map to the callback, and both are dropped once the fragment is
         * detached or being removed.
         */
        private MapboxMap.CancelableCallback toCancelableCallback(final CameraCallback callback) {
            return (callback == null) ? null : new MapboxMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    if (!isDetached() && !isRemoving() && mapboxMap != null) {
                        callback.onFinish(new MapInteraction(mapboxMap), true);
                    }
                }

                @Override
                public void onFinish() {
                    if (!isDetached() && !isRemoving() && mapboxMap != null) {
                        callback.onFinish(new MapInteraction(mapboxMap), false);
                    }
                }
            };
        }

        /**
         * Limits the camera to the project's offline area. The minimum zoom is one level below the
         * zoom that fits the area, but not below getMinZoom: fitting at 9.4 gives 8.4, fitting at
         * 7.5 with a minimum of 7 gives 7. The padding in pixels is turned into meters at the
         * current latitude (100 px at 2.5 m per px is 250 m) and the area is grown by that before
         * the camera target is bounded. Without an area nothing changes.
         */
        private void fitOfflineArea() {
            BoundingBox offlineArea = getOfflineArea();
            if (offlineArea != null) {
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(LocationConverter.toLatLng(offlineArea.getNorthEast()))
                        .include(LocationConverter.toLatLng(offlineArea.getSouthWest()))
                        .build();

                CameraPosition position = mapboxMap.getCameraForLatLngBounds(bounds, new int[]{0, 0, 0, 0});
                if (position != null) {
                    mapboxMap.setMinZoomPreference(Math.max(position.zoom - 1.0, getMinZoom()));
                }

                // Extend the area by the map padding, converted from pixels to meters
                double meterPP = mapboxMap.getProjection().getMetersPerPixelAtLatitude(
                        mapboxMap.getCameraPosition().target.getLatitude()
                );
                long paddingLeft = Math.round(paddingStart * meterPP);
                long paddingTop = Math.round(MapBoxFragment.this.paddingTop * meterPP);
                long paddingRight = Math.round(paddingEnd * meterPP);
                long paddingBottom = Math.round(meterPP * MapBoxFragment.this.paddingBottom);

                // The builder takes the paddings as left, top, right, bottom; a null result keeps
                // the unpadded area.
                BoundingBox paddedArea = offlineArea.newBuilder().padding(new long[]{paddingLeft, paddingTop, paddingRight, paddingBottom}).build();
                if (paddedArea != null) {
                    offlineArea = paddedArea;
                }

                mapboxMap.setLatLngBoundsForCameraTarget(new LatLngBounds.Builder()
                        .include(LocationConverter.toLatLng(offlineArea.getNorthEast()))
                        .include(LocationConverter.toLatLng(offlineArea.getSouthWest()))
                        .build());
            }
        }

        /**
         * Add a marker to the map. If the tag is null or a marker with this tag already exists
         * the marker will not be created.
         *
         * @param tag          a unique tag
         * @param markerOptions the definition of the marker to create
         * @return the marker or null if the marker was not created
         */
        public Marker addMarker(@Nullable String tag, @NonNull MarkerOptions markerOptions) {
            // Marker with no snippet id; onMarkerClick reports it through onMarkerClicked.
            return addMarkerWithId(tag, null, markerOptions);
        }

        /**
         * As {@link #addMarker(String, MarkerOptions)} but takes an additional snippet ID for content markers.
         *
         * @param snippetId the ID of the snippet belonging to the marker
         */
        public Marker addMarkerWithId(@Nullable String tag, @Nullable String snippetId, @NonNull MarkerOptions markerOptions) {
            // A null tag or a tag already in use adds nothing and returns null; an existing marker
            // with that tag is never replaced.
            if (tag != null && !markers.containsKey(tag)) {
                Marker marker = mapboxMap.addMarker(markerOptions);
                markers.put(tag, new Pair<>(marker, snippetId));
                return marker;
            } else {
                return null;
            }
        }

        @Nullable
        public Marker getMarker(@Nullable String tag) {
            // Null or unknown tags give null.
            Pair<Marker, String> itemInfo = markers.get(tag);
            return itemInfo != null ? itemInfo.getFirst() : null;
        }

        /**
         * @param tag a unique tag
         * @return the removed marker or null if a marker with the given tag does not exist
         */
        @Nullable
        public Marker removeMarker(String tag) {
            // Removes the marker from both the tag map and the Mapbox map.
            Pair<Marker, String> itemInfo = markers.remove(tag);
            if (itemInfo != null) {
                Marker marker = itemInfo.getFirst();
                if (marker != null) {
                    mapboxMap.removeMarker(marker);
                }
                return marker;
            } else {
                return null;
            }
        }

        /**
         * Find tag for a marker.
         */
        @Nullable
        private String findMarkerKey(@Nullable Marker marker) {
            // Linear scan comparing Mapbox marker ids, so the cost grows with the number of tagged
            // markers; untagged markers give null.
            if (marker == null) {
                return null;
            }
            for (Map.Entry<String, Pair<Marker, String>> entry : markers.entrySet()) {
                final Marker markerInList = entry.getValue() != null ?
                        entry.getValue().getFirst() : null;
                if (markerInList != null && markerInList.getId() == marker.getId()) {
                    return entry.getKey();
                }
            }

            return null;
        }

        @Nullable
        private String getMarkerSnippetId(@Nullable String tag) {
            if (tag == null) {
                return null;
            }

            Pair<Marker, String> itemInfo = markers.get(tag);
            return itemInfo != null ? itemInfo.getSecond() : null;
        }

        public void resetCamera() {
            // Jumps without animation to the position createDefaultCameraPosition picks.
            moveCameraWithCallback(createDefaultCameraPosition(), null);
        }

        public void moveCamera(CameraPosition position) {
            moveCameraWithCallback(position, null);
        }

        /**
         * A null position is ignored and its callback never runs. The fragment padding replaces
         * any padding in the position before Mapbox moves the camera, and the scale is refreshed
         * right after.
         */
        public void moveCameraWithCallback(CameraPosition position, CameraCallback callback) {
            if (position == null) {
                return;
            }

            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(paddedCamera(position)), toCancelableCallback(callback));
            scaleView.setMetersPerPixel(metersPerPixel(mapInteraction.mapboxMap.getProjection()));
        }

        public void animateCamera(CameraPosition position) {
            animateCameraWithCallback(position, null);
        }

        public void animateCameraWithCallback(CameraPosition position, CameraCallback callback) {
            if (position == null) {
                return;
            }

            // Fixed 700 ms animation with the fragment padding applied.
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(paddedCamera(position)), 700, toCancelableCallback(callback));
        }

        private CameraPosition paddedCamera(CameraPosition position) {
            // Any padding already in the position is overwritten by the fragment's current
            // padding.
            return new CameraPosition.Builder(position).padding(paddingStart, paddingTop, paddingEnd, paddingBottom).build();
        }

        @NonNull
        public FollowMode getTrackingMode() {
            return trackingMode;
        }

        public void setTrackingMode(@NonNull FollowMode trackingMode) {
            // Does nothing if the mode equals the current one.
            setTrackingModeInternal(trackingMode, true);
        }

        /**
         * Stores the new mode and reconfigures everything that depends on it: which location feed
         * the fragment observes, the keep-screen-on flag, the location component's render and
         * camera modes, an optional zoom-in on the user, and the listener notification. It returns
         * early without a context. The tracking-changed listener is removed first and added back
         * on every path below, so the switch itself does not trigger onCameraTrackingDismissed.
         */
        private void setTrackingModeInternal(@NonNull FollowMode mode, boolean skipIfUnchanged) {
            if (getContext() == null) {
                return;
            }

            if (skipIfUnchanged && mode == trackingMode) {
                return;
            }

            FollowMode oldFollowMode = trackingMode;
            trackingMode = mode;

            if (locationComponent != null) {
                locationComponent.removeOnCameraTrackingChangedListener(MapBoxFragment.this);
            }

            // Location component values: render modes 4 (compass) and 8 (gps),
            // camera modes 8 (none), 24 (tracking), 32 (tracking compass) and 34 (tracking gps)
            int renderMode = 8;
            // The three following modes observe the location source and drop the heading and
            // sensor feeds. FOLLOW and FOLLOW_WITH_BEARING use render mode 4, while
            // FOLLOW_WITH_HEADING keeps the initial 8.
            int cameraMode;

            switch (mode) {
                case FOLLOW:
                    ((LocationSource) LocationSource.Companion.getInstance(getContext())).observe(getLifecycleOwner(), MapBoxFragment.this);
                    ((HeadingSource) HeadingSource.Companion.getInstance(getContext())).removeObserver(MapBoxFragment.this);
                    ((SensorSource) SensorSource.Companion.getInstance(getContext())).removeObserver(MapBoxFragment.this);
                    cameraMode = 24;
                    updateKeepScreenOn(true);
                    renderMode = 4;
                    break;
                case FOLLOW_WITH_BEARING:
                    ((LocationSource) LocationSource.Companion.getInstance(getContext())).observe(getLifecycleOwner(), MapBoxFragment.this);
                    ((HeadingSource) HeadingSource.Companion.getInstance(getContext())).removeObserver(MapBoxFragment.this);
                    ((SensorSource) SensorSource.Companion.getInstance(getContext())).removeObserver(MapBoxFragment.this);
                    cameraMode = 32;
                    updateKeepScreenOn(true);
                    renderMode = 4;
                    break;
                case FOLLOW_WITH_HEADING:
                    ((LocationSource) LocationSource.Companion.getInstance(getContext())).observe(getLifecycleOwner(), MapBoxFragment.this);
                    ((HeadingSource) HeadingSource.Companion.getInstance(getContext())).removeObserver(MapBoxFragment.this);
                    ((SensorSource) SensorSource.Companion.getInstance(getContext())).removeObserver(MapBoxFragment.this);
                    cameraMode = 34;
                    updateKeepScreenOn(true);
                    break;
                default:
                    ((LocationSource) LocationSource.Companion.getInstance(getContext())).removeObserver(MapBoxFragment.this);

                    // Without following, a visible map takes heading updates and a hidden one
                    // takes sensor updates; the other source is removed in both cases.
                    if (userVisibleHint) {
                        ((HeadingSource) HeadingSource.Companion.getInstance(getContext())).observe(getLifecycleOwner(), MapBoxFragment.this);
                        ((SensorSource) SensorSource.Companion.getInstance(getContext())).removeObserver(MapBoxFragment.this);
                    } else {
                        ((SensorSource) SensorSource.Companion.getInstance(requireContext())).observe(getLifecycleOwner(), MapBoxFragment.this);
                        ((HeadingSource) HeadingSource.Companion.getInstance(getContext())).removeObserver(MapBoxFragment.this);
                    }

                    updateKeepScreenOn(false);
                    cameraMode = 8;
                    renderMode = 4;
                    break;
            }

            // Each call adds an observer on the tracking source; its locations go straight to
            // applyLocation and skip the filter in updateLocation.
            if (trackingLocationSource != null) {
                trackingLocationSource.getLocationLiveData().observe(getLifecycleOwner(), trackedLocation -> applyLocation(trackedLocation));
            }

            if (locationComponent != null && locationComponent.getRenderMode() != renderMode) {
                locationComponent.setRenderMode(renderMode);
            }

            // The zoom-in happens only when following starts from NONE, a location is known and
            // inside the project region, and the component exists. Otherwise, or when the camera
            // is already at least at zoom 15, the camera mode is set right away.
            Location location = LocationUtils.getLastKnownLocation(requireContext());

            // Only zoom in on the user location when tracking has just been switched on
            if (location != null && oldFollowMode == FollowMode.NONE && trackingMode != FollowMode.NONE
                    && !BoundingBoxUtils.isOutsideProjectRegion(getContext(), LocationConverter.toApiLocation(location))
                    && locationComponent != null) {
                double zoom = Math.max(mapboxMap.getCameraPosition().zoom, ZOOM_TRACKING_MARKER);
                if (zoom != mapboxMap.getCameraPosition().zoom) {
                    // The camera mode is applied in the animation callback, after the zoom-in
                    // finished or was cancelled, so tracking does not fight the animation.
                    final int finalCameraMode = cameraMode;
                    animateCameraWithCallback(new CameraPosition.Builder()
                                    .zoom(zoom)
                                    .target(LocationConverter.locationToLatLng(location))
                                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                                    .bearing(mapboxMap.getCameraPosition().bearing)
                                    .tilt(mapboxMap.getCameraPosition().tilt)
                                    .build(),
                            (mapInteraction, canceled) -> onCameraMoveForLocation(location, finalCameraMode, mapInteraction, canceled));
                } else {
                    if (locationComponent != null) {
                        locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
                    }
                    updateLocation(location);
                    if (locationComponent != null && locationComponent.getCameraMode() != cameraMode) {
                        locationComponent.setCameraMode(cameraMode);
                    }
                }
            } else {
                if (locationComponent != null) {
                    locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
                }
                updateLocation(location);
                if (locationComponent != null && locationComponent.getCameraMode() != cameraMode) {
                    locationComponent.setCameraMode(cameraMode);
                }
            }

            // Also sent when startTracking re-applies an unchanged mode, since that path does not
            // skip.
            if (mapBoxListener != null) {
                mapBoxListener.onTrackingModeChanged(MapBoxFragment.this, MapBoxFragment.this.trackingMode);
            }
        }

        /**
         * Completes the deferred part of setTrackingModeInternal, whether or not the zoom-in was
         * cancelled.
         */
        private void onCameraMoveForLocation(Location location, int cameraMode,
                MapInteraction mapInteraction, boolean canceled) {
            if (locationComponent != null) {
                locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
            }
            updateLocation(location);
            if (locationComponent != null && locationComponent.getCameraMode() != cameraMode) {
                locationComponent.setCameraMode(cameraMode);
            }
        }

        /**
         * Keeps the screen on while following, if enabled in the preferences.
         */
        private void updateKeepScreenOn(boolean switchOn) {
            // The preference defaults to true. Switching off always clears the window flag,
            // whatever the preference says.
            final Window window = (getActivity() != null) ? getActivity().getWindow() : null;
            if (window == null || getContext() == null) {
                return;
            }

            boolean keepScreenOn = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(
                    getContext().getString(com.zendelix.showcase.R.string.preference_key_app_tracking_and_gps_keep_screen_on),
                    true);

            if (switchOn && keepScreenOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        /**
         * Removes every Mapbox annotation, forgets all tags including the snippet dummy, empties
         * the marker manager through a transaction and tells the view model.
         */
        public void clearAll() {
            mapboxMap.clear();
            markers.clear();

            if (markerManager != null) {
                markerManager.beginTransaction().clear().commit(getContext(), "MapBoxFragment#MapInteraction#clear()");
                mapViewModel.notifyMarkersChanged();
            }
        }

        /**
         * Show a marker for a single snippet.
         * This will remove any existing snippet marker.
         *
         * @param snippet A snippet
         */
        public void showSnippetMarker(OoiSnippet snippet) {
            // Shows a snippet's info window on an invisible marker. The transparent ALPHA_8 bitmap
            // is 20 dp wide and as tall as the snippet's anchor offset, so the window is raised by
            // that offset above the point.
            Context context = MapBoxFragment.this.getContext();
            if (context == null) {
                return;
            }
            clearSnippetMarker();

            if (snippet != null && snippet.getPoint() != null) {
                final int iconHeight = MarkerFactory.getAnchorOffset(context, snippet);
                // invisible dummy marker whose info window is shown for the snippet
                final int iconWidth = DisplayUtils.dpToPx(context, 20.0F);
                final Bitmap invisibleBitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ALPHA_8);

                // Needed even after clearSnippetMarker, which removes the dummy only while it is
                // selected; addMarkerWithId would refuse the tag otherwise.
                removeMarker(sInfoWindowDummyMarkerKey);

                final Marker marker = addMarkerWithId(sInfoWindowDummyMarkerKey, snippet.getId(), new MarkerOptions()
                        .position(new LatLng(snippet.getPoint().getLatitude(), snippet.getPoint().getLongitude()))
                        .icon(IconFactory.getInstance(context).fromBitmap(invisibleBitmap))
                        .title(snippet.getTitle()));

                // Selecting the marker opens its info window.
                mapboxMap.selectMarker(marker);
            }
        }

        /**
         * Clears the current snippet marker, if it exists.
         */
        public void clearSnippetMarker() {
            // Closes whichever is open: the snippet window, by removing the dummy, or an ordinary
            // selection.
            pollInfoWindowSnippet();
            pollSelectedMarker();
        }

        /**
         * Looks only at the first selected marker. If it is the dummy, the dummy is removed and
         * its tag is returned with the snippet, which is null when the marker manager no longer
         * knows it.
         */
        private Pair<String, OoiSnippet> pollInfoWindowSnippet() {
            final List<Marker> lastOpenedMarkers = mapboxMap.getSelectedMarkers();

            if (!lastOpenedMarkers.isEmpty()) {
                final String tag = findMarkerKey(lastOpenedMarkers.get(0));
                if (sInfoWindowDummyMarkerKey.equals(tag)) {
                    final String snippetId = getMarkerSnippetId(tag);
                    removeMarker(sInfoWindowDummyMarkerKey);
                    final OoiSnippet snippet = (markerManager != null) ? markerManager.getSnippet(snippetId) : null;
                    return new Pair<>(tag, snippet);
                }
            }

            return null;
        }

        /**
         * The first selected marker, if it is not the dummy, is deselected and returned with its
         * tag, which is null for untagged markers.
         */
        private Pair<String, Marker> pollSelectedMarker() {
            final List<Marker> lastOpenedMarkers = mapboxMap.getSelectedMarkers();

            if (!lastOpenedMarkers.isEmpty()) {
                final Marker marker = lastOpenedMarkers.get(0);
                final String tag = findMarkerKey(marker);
                if (!sInfoWindowDummyMarkerKey.equals(tag)) {
                    mapboxMap.deselectMarker(marker);
                    return new Pair<>(tag, marker);
                }
            }

            return null;
        }

        /**
         * Switches the save offline mode. While it is active, map clicks and some gestures are disabled
         * and the scale, altitude and copyright views are hidden.
         *
         * @param enabled true to enter the save offline mode, false to leave it
         */
        public void setSaveOfflineMode(boolean enabled) {
            // Both click listeners are removed first and re-added only when leaving the mode, so
            // repeated calls never attach them twice. Entering also animates the camera north-up
            // and flat, and the minimum zoom switches between the offline and normal values.
            saveOfflineMode = enabled;

            mapboxMap.removeOnMapLongClickListener(mapLongClickListener);
            mapboxMap.removeOnMapClickListener(mapClickListener);

            if (enabled) {
                animateCamera(new CameraPosition.Builder(mapboxMap.getCameraPosition())
                        .bearing(0.0).tilt(0.0)
                        .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                        .build());
            } else {
                mapboxMap.addOnMapLongClickListener(mapLongClickListener);
                mapboxMap.addOnMapClickListener(mapClickListener);
            }

            mapboxMap.getUiSettings().setRotateGesturesEnabled(!enabled);
            mapboxMap.getUiSettings().setTiltGesturesEnabled(!enabled);
            mapboxMap.setMinZoomPreference((double) (enabled ? getMinOfflineZoom() : getMinZoom()));

            // The scale and altitude views show only outside the mode and when the user enabled
            // them.
            scaleView.setVisibility(!enabled && showScaleView ? View.VISIBLE : View.GONE);
            altitudeView.setVisibility(!enabled && showScaleView ? View.VISIBLE : View.GONE);

            copyrightView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }

        public MarkerManager.Transaction getMarkerTransaction() {
            // Needs the marker manager; whenMapReady guarantees it for callers that got this
            // interaction from there.
            return markerManager.beginTransaction();
        }

        /** The marker manager that holds the map's content; null until the content is provided. */
        public MarkerManager getMarkerManager() {
            return markerManager;
        }

        /** The content the screens have put on the map, to change and apply again. */
        public com.zendelix.showcase.map.content.ContentConfig getContentConfig() {
            // Goes through withSnippet(null), so the returned config carries no snippet.
            return contentConfig.withSnippet(null);
        }

        /**
         * Puts the config's detailed object and snippets on the map (through the marker manager)
         * and keeps it as the map's current config.
         */
        public void applyContentConfigFromUi(com.zendelix.showcase.map.content.ContentConfig config) {
            // The config is stored before its detailed object and snippets are added in one
            // transaction.
            contentConfig = config;
            MarkerManager.Transaction transaction = getMarkerTransaction();
            if (config.getDetailed() != null) {
                transaction.add(config.getDetailed());
            }
            for (OoiSnippet snippet : config.getSnippets()) {
                transaction.add(snippet);
            }
            applyMarkerTransaction(transaction);
        }

        /** Edit screens' name for applying a content config (see applyContentConfigFromUi). */
        public void setOverlays(com.zendelix.showcase.map.content.ContentConfig config) {
            applyContentConfigFromUi(config);
        }

        public void applyMarkerTransaction(MarkerManager.Transaction transaction) {
            // Commits with a label naming this method, then tells the view model the markers
            // changed.
            transaction.commit(getContext(), "MapBoxFragment#MapInteraction#apply()");
            mapViewModel.notifyMarkersChanged();
        }

        /** Whether the map's style shows raster tiles. */
        public boolean isTileProviderRaster() {
            return mapStyle != null && mapStyle.isRaster();
        }

        /** Hands a picture of the map as it shows now to the listener. */
        public void takeSnapshot(ResultListener<Bitmap> listener) {
            // The snapshot bitmap is handed to the listener from Mapbox's snapshot callback.
            mapboxMap.snapshot(listener::onResult);
        }

        // region Bounding box methods

        /**
         * Shows the given bounding box and, if requested, stores it as the initial map region.
         *
         * @param box          A valid bounding box
         * @param animate      Whether the camera change request should be animated
         * @param minZoomLevel Minimum zoom level to apply to the new bounding box
         * @param resetMax     True for replacing the stored initial map region, false to keep it
         */
        public void showBoundingBoxStored(BoundingBox box, boolean animate, double minZoomLevel, final boolean resetMax) {
            // With resetMax, the stored boxes are cleared at once and filled again when the camera
            // callback runs, whether the move finished or was cancelled. If the box gives no
            // camera position, the callback never runs and both stay null.
            if (resetMax) {
                initialVisibleBbox = null;
                initialZoomedBbox = null;
            }

            showBoundingBox(box, animate, minZoomLevel, (mapInteraction, cancelled) -> {
                if (resetMax) {
                    initialVisibleBbox = mapInteraction.getVisibleBounds();
                    initialZoomedBbox = box;
                }
            });
        }

        /**
         * Shows the given bounding box and stores it as the initial map region.
         *
         * @param box          A bounding box
         * @param animate      Whether the camera change request should be animated
         * @param minZoomLevel Minimum zoom level for the new camera position
         */
        public void showBoundingBox(BoundingBox box, boolean animate, double minZoomLevel) {
            // The three-argument form always replaces the stored initial region.
            showBoundingBoxStored(box, animate, minZoomLevel, true);
        }

        /**
         * Show a bounding box on the map, animated, using the current minimum zoom level.
         *
         * @param box A valid bounding box
         */
        public void showBoundingBox(BoundingBox box) {
            // Uses the map's current minimum zoom level as the zoom floor.
            showBoundingBox(box, mapboxMap.getMinZoomLevel());
        }

        /**
         * Show a bounding box on the map, animated.
         *
         * @param box          A valid bounding box
         * @param minZoomLevel A minimum zoom level to apply to the new bounding box
         */
        public void showBoundingBox(BoundingBox box, double minZoomLevel) {
            showBoundingBox(box, true, minZoomLevel);
        }

        public void showSnippet(OoiSnippet snippet, boolean animate, @Nullable CameraCallback callback) {
            // 13 is the default zoom floor for snippets, detailed objects, coordinates and
            // locations.
            showSnippet(snippet, animate, 13d, callback);
        }

        public void showSnippet(OoiSnippet snippet, boolean animate, double minZoomLevel, @Nullable CameraCallback callback) {
            showBoundingBox(BoundingBoxFactory.from(snippet), animate, minZoomLevel, callback);
        }

        public void showDetailed(OoiDetailed detailed, boolean animate) {
            showDetailed(detailed, animate, 13d);
        }

        public void showDetailed(OoiDetailed detailed, boolean animate, double minZoomLevel) {
            showDetailed(detailed, animate, minZoomLevel, null);
        }

        public void showDetailed(OoiDetailed detailed, boolean animate, CameraCallback callback) {
            showDetailed(detailed, animate, 13d, callback);
        }

        public void showDetailed(OoiDetailed detailed, boolean animate, double minZoomLevel, @Nullable CameraCallback callback) {
            showBoundingBox(BoundingBoxFactory.from(detailed), animate, minZoomLevel, callback);
        }

        public void showCoordinate(CoordinateSuggestion coordinate, boolean animate) {
            showCoordinate(coordinate, animate, 13d);
        }

        public void showCoordinate(CoordinateSuggestion coordinate, boolean animate, double minZoomLevel) {
            showBoundingBox(BoundingBoxFactory.from(coordinate), animate, minZoomLevel, null);
        }

        public void showLocation(LocationSuggestion location, boolean animate) {
            showLocation(location, animate, 13d);
        }

        public void showLocation(LocationSuggestion location, boolean animate, double minZoomLevel) {
            showBoundingBox(BoundingBoxFactory.from(location), animate, minZoomLevel, null);
        }

        public void showBoundingBox(BoundingBox box, boolean animate, double minZoomLevel, @Nullable CameraCallback callback) {
            // 40 dp padding on every side of the box.
            int padding = DisplayUtils.dpToPx(requireContext(), 40.0F);
            showBoundingBox(box, animate, new int[]{padding, padding, padding, padding}, minZoomLevel, callback);
        }

        public void showBoundingBox(BoundingBox boundingBox, boolean animate, int[] padding, @Nullable CameraCallback callback) {
            showBoundingBox(boundingBox, animate, padding, mapboxMap.getMinZoomLevel(), callback);
        }

        /**
         * A box outside the project region shows a toast and calls back with false without moving.
         * An invalid box returns silently and never calls back. Otherwise following is switched
         * off before the move, so camera tracking does not pull the camera back to the user.
         */
        public void showBoundingBox(BoundingBox boundingBox, boolean animate, int[] padding, double minZoomLevel, @Nullable CameraCallback callback) {
            if (BoundingBoxUtils.isOutsideProjectRegion(getContext(), boundingBox)) {
                Toast.makeText(getContext(), com.zendelix.showcase.R.string.alert_content_not_in_project_region, Toast.LENGTH_LONG).show();

                if (callback != null) {
                    callback.onFinish(this, false);
                }
            } else {
                CameraPosition position = cameraPositionFor(boundingBox, padding, minZoomLevel);
                if (position == null) {
                    return;
                }

                setTrackingMode(FollowMode.NONE);

                if (animate) {
                    animateCameraWithCallback(position, callback);
                } else {
                    moveCameraWithCallback(position, callback);
                }
            }
        }

        /**
         * Use camera position computed from the given bounding box with the current minimum zoom level.
         *
         * @param box A valid bounding box
         *
         * @return Computed camera position
         */
        public CameraPosition cameraPositionFor(BoundingBox box) {
            // Uses the map's current minimum zoom level and 40 dp padding.
            return cameraPositionFor(box, mapboxMap.getMinZoomLevel());
        }

        /**
         * Use camera position computed from the given bounding box.
         *
         * @param box
         *            A valid bounding box
         * @param minZoomLevel
         *            A minimum zoom level to apply to the new bounding box
         *
         * @return Computed camera position
         */
        public CameraPosition cameraPositionFor(BoundingBox box, double minZoomLevel) {
            int padding = DisplayUtils.dpToPx(requireContext(), 40.0F);
            return cameraPositionFor(box, new int[]{padding, padding, padding, padding},
                    minZoomLevel);
        }

        /**
         * Use camera position computed from the given bounding box and limits.
         *
         * @param box          The bounding box to show
         * @param padding      Padding for that bbox
         * @param minZoomLevel A minimum zoom level to apply to the new bounding box
         *
         * @return Computed camera position if possible, or null
         */
        public CameraPosition cameraPositionFor(BoundingBox box, int[] padding, double minZoomLevel) {
            CameraUpdate update = buildCameraUpdate(box, padding, minZoomLevel);
            // Null for boxes buildCameraUpdate rejects.
            return update != null ? update.getCameraPosition(mapboxMap) : null;
        }

        /**
         * Null or invalid boxes give no update. A box with no span is shown as a point at its
         * north-east corner; the current zoom is kept if that point is already visible and deeper
         * than the floor (floor 13, current 15, point visible gives 15; point off screen gives
         * 13). A box with span fits its bounds with padding[0..3] as left, top, right, bottom, so
         * the array needs four entries.
         */
        private CameraUpdate buildCameraUpdate(BoundingBox
                box, int[] padding, double minZoomLevel) {
            if (box == null || !box.isValid()) {
                return null;
            }

            final CameraUpdate update;
            if (box.isEmptySpan()) {
                final ApiLocation location = box.getNorthEast();

                final CameraPosition cameraPosition = mapboxMap != null ? mapboxMap.getCameraPosition() : null;
                final BoundingBox bounds = getVisibleBounds();

                // keep the current zoom if the point is already visible
                final double zoom = bounds != null && bounds.contains(location) ?
                        Math.max(minZoomLevel, cameraPosition != null ? cameraPosition.zoom : minZoomLevel) :
                        minZoomLevel;

                update = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(
                                location.getLatitude(),
                                location.getLongitude()
                        ),
                        zoom);
            } else {
                update = new BoundsCameraUpdate(LocationConverter.toLatLngBounds(box), padding[0], padding[1], padding[2], padding[3], Double.valueOf(minZoomLevel));
            }

            return update;
        }

        public void showLocation(ApiLocation location) {
            showLocation(location, true);
        }

        /**
         * Changes only the target and keeps zoom, bearing and tilt. Invalid locations, or a map
         * without a camera, are ignored. The move goes through animateCamera or moveCamera, so the
         * fragment padding applies.
         */
        public void showLocation(ApiLocation location, boolean animate) {
            CameraPosition current = mapboxMap != null ? mapboxMap.getCameraPosition() : null;
            if (location == null || !location.isValid() || current == null) {
                return;
            }

            CameraPosition position = new CameraPosition.Builder(current)
                    .target(new LatLng(
                            location.getLatitude(),
                            location.getLongitude()
                    )).build();

            if (animate) {
                animateCamera(position);
            } else {
                moveCamera(position);
            }
        }

        /**
         * FOLLOW_WITH_BEARING becomes FOLLOW so bearing tracking does not rotate the map back.
         * Running transitions are cancelled before the animation to bearing 0.
         */
        public void resetToNorth() {
            if (mapInteraction == null) {
                return;
            }

            if (trackingMode == FollowMode.FOLLOW_WITH_BEARING) {
                setTrackingMode(FollowMode.FOLLOW);
            }

            mapInteraction.mapboxMap.cancelTransitions();

            animateCamera(new CameraPosition.Builder(mapboxMap.getCameraPosition()).bearing(0.0).build());
        }

        // endregion

        @Nullable
        public BoundingBox getVisibleBounds() {
            // If the unpadded visible region throws a NullPointerException, the region is read
            // again with true.
            BoundingBox bounds;
            try {
                bounds = BoundingBoxConverter.toBoundingBox(mapboxMap.getProjection().getVisibleRegion(false).latLngBounds);
            } catch (NullPointerException e1) {
                bounds = BoundingBoxConverter.toBoundingBox(mapboxMap.getProjection().getVisibleRegion(true).latLngBounds);
            }
            return bounds;
        }

        public LatLng getCameraTarget() {
            return mapboxMap.getCameraPosition().target;
        }

        public double getCameraZoom() {
            return mapboxMap.getCameraPosition().zoom;
        }

        /**
         * Used by onStop to persist the camera.
         */
        private CameraPosition getCameraState() {
            return mapboxMap.getCameraPosition();
        }

        public double getMinZoomLevel() {
            return mapboxMap.getMinZoomLevel();
        }

        /**
         * Get the current map style.
         *
         * @return the map style
         */
        public MapStyleUrl getProviderInfo() {
            return mapStyle;
        }

        public boolean isOfflineMapStyle() {
            return mapStyle != null && mapStyle.isOffline();
        }

        @Nullable
        public LatLngBounds getBoundsForRect(@NonNull Rect rect) {
            if (mapboxMap != null) {
                Projection projection = mapboxMap.getProjection();
                return new LatLngBounds.Builder()
                        .include(projection.fromScreenLocation(new PointF(rect.left, rect.top)))
                        .include(projection.fromScreenLocation(new PointF(rect.right, rect.bottom)))
                        .build();
            }
            return null;
        }

        public double metersPerPixelAt(double latitude) {
            // Returns 1 when there is no map.
            return mapboxMap != null ? mapboxMap.getProjection().getMetersPerPixelAtLatitude(latitude) : 1d;
        }

        /**
         * The altitude view follows the flag directly, while the scale also obeys the zoom rule.
         */
        public void setScaleVisible(boolean visible) {
            showScaleView = visible;

            updateScaleVisibility(mapboxMap.getCameraPosition());
            altitudeView.setVisibility(showScaleView ? View.VISIBLE : View.GONE);
        }

        /**
         * The scale shows only from zoom 5 up: at 4.9 it is hidden even with showScaleView true.
         */
        private void updateScaleVisibility(CameraPosition cameraPosition) {
            scaleView.setVisibility(
                    (showScaleView && cameraPosition.zoom >= 5d) ? View.VISIBLE : View.GONE
            );
        }

        /**
         * Runs after each style load. It needs an interactive map with a fully loaded style, and
         * activates the location component once per map. Locations reach the component only
         * through forceLocationUpdate, because the default location engine is off. The final call
         * forces the stored follow mode onto the component even when it did not change.
         */
        private void startTracking() {
            if (!interactive || mapboxMap.getStyle() == null || !mapboxMap.getStyle().isFullyLoaded()) {
                return;
            }

            if (locationComponent == null) {
                locationComponent = mapboxMap.getLocationComponent();

                locationComponent.activateLocationComponent(
                        LocationComponentActivationOptions.builder(requireContext(), mapboxMap.getStyle())
                                .useDefaultLocationEngine(false)
                                .locationComponentOptions(
                                        LocationComponentOptions.builder(requireContext())
                                                .gpsDrawable(com.zendelix.showcase.R.drawable.tracking_marker)
                                                .enableStaleState(true)
                                                .trackingGesturesManagement(true)
                                                .trackingInitialMoveThreshold(DisplayUtils.dpToPx(requireContext(), 50f))
                                                .trackingMultiFingerMoveThreshold(DisplayUtils.dpToPx(requireContext(), 75f))
                                                .staleStateTimeout(3000L)
                                                .build())
                                .build());

                // Applied here because this is the first point where a new map is fully set up; it
                // also attaches the click listeners when the mode is off.
                mapInteraction.setSaveOfflineMode(saveOfflineMode);

                // The project area bounds the camera of each new map.
                mapInteraction.fitOfflineArea();

                locationComponent.setCompassEngine(contentTracker);
                locationComponent.setLocationComponentEnabled(true);

                // Seeds the new component with the last location so the marker appears before the
                // next update.
                if (lastLocation != null) {
                    locationComponent.forceLocationUpdate(
                            lastLocation);
                }

                // A click on the location puck reports the component's last known location, if it
                // has one.
                locationComponent.addOnLocationClickListener(() -> onTrackingLocationChanged());

                locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
            }

            setTrackingModeInternal(trackingMode, false);
        }

        private void onTrackingLocationChanged() {
            Location location = locationComponent.getLastKnownLocation();

            if (mapBoxListener != null && location != null) {
                mapBoxListener.onLocationUpdated(MapBoxFragment.this, location);
            }
        }

        /**
         * Reflects the last updateSaveOfflineAvailability result.
         */
        public boolean isSaveOfflineAvailable() {
            return saveOfflineAvailable;
        }

        public boolean isOfflineSupported() {
            return mapStyle != null && mapStyle.isAvailableForOffline2();
        }

        /**
         * Returns false when the context, catalog or URL is missing; otherwise returns the style
         * manager's result.
         */
        public boolean applyBaseMap(@Nullable String configUrl, @Nullable BaseMapStyle.Name style) {
            Context context = getContext();
            if (context == null || mapCatalog == null || configUrl == null) {
                return false;
            }

            MapStyleManager manager = MapStyleManager.getInstance(context);
            return manager.applyBaseMap(mapCatalog, configUrl, style);
        }

        public void setOverlay(@Nullable BaseMapOverlay.Name name, boolean value) {
            Context context = getContext();
            if (context == null || mapCatalog == null || name == null) {
                return;
            }

            MapStyleManager manager = MapStyleManager.getInstance(context);
            manager.setOverlay(mapCatalog, name, value);
        }

        /**
         * Stores the source and clears it when the given owner is destroyed; updateLocation
         * ignores other feeds only while the source is enabled and observed.
         */
        public void observeTrackingLocation(LifecycleOwner lifecycleOwner, TrackingLocationSource source) {
            trackingLocationSource = source;

            lifecycleOwner.getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                public void onDestroy() {
                    trackingLocationSource = null;
                    setTrackingMode(trackingMode);
                }
            });

            setTrackingMode(trackingMode);
        }

        /**
         * Adds a listener; earlier ones stay registered.
         */
        public void setMapListener(MapboxMap.OnCameraMoveStartedListener listener) {
            if (mapboxMap != null) {
                mapboxMap.addOnCameraMoveStartedListener(listener);
            }
        }

        public void setInteractive(boolean interactive) {
            // Toggles all gestures at once; the fragment's interactive field is set separately by
            // MapBoxFragment.setInteractive.
            mapboxMap.getUiSettings().setAllGesturesEnabled(interactive);
        }

        /** Whether the area in view can be saved offline: the search's download menu and the area save ask this. */
        public boolean isHybridView() {
            return isSaveOfflineAvailable();
        }

        /** The map catalog has been delivered, so base maps can be chosen and saved. */
        public boolean hasMapProvider() {
            return mapCatalog != null;
        }

        public boolean isDarkMapStyle() {
            return mapStyle != null && mapStyle.isDarkStyle(requireContext());
        }

        /**
         * Switches to an offline map covering the given (or visible) area if the current map doesn't.
         *
         * @return true if another base map was applied
         */
        public boolean showOfflineLayer(@Nullable BoundingBox boundingBox) {
            // Does nothing unless automatic switching is enabled. If some content layer uses the
            // current base map and intersects the area, nothing changes. Otherwise the first layer
            // that intersects the area has its base map applied. Example: the view shows region A,
            // the current base map's layer covers only region B, and another layer covers A, so
            // that layer's base map is applied.
            OfflineModeManager offlineModeManager = new OfflineModeManager(requireContext());
            if (!offlineModeManager.isAutoSwitchEnabled()) {
                return false;
            }

            List<ContentLayer> layers = mapViewModel.getContentLayers();
            final String url = (mapStyle != null && mapStyle.getBaseMap() != null) ? mapStyle.getBaseMap().getName() : null;
            BoundingBox visibleBounds = boundingBox;
            if (visibleBounds == null) {
                visibleBounds = mapInteraction != null ? mapInteraction.getVisibleBounds() : null;
            }

            if (!layers.isEmpty() && url != null && visibleBounds != null) {
                boolean found = false;
                for (ContentLayer layer : layers) {
                    if (url.equals(layer.getBaseMapName()) && visibleBounds.intersects(layer.getBoundingBox())) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    for (ContentLayer layer : layers) {
                        if (visibleBounds.intersects(layer.getBoundingBox())) {
                            // The switch goes through the fragment's interaction, which the caller
                            // has already found non-null.
                            return mapInteraction.applyBaseMap(layer.getBaseMapName(), layer.getStyleName());
                        }
                    }
                }
            }

            return false;
        }
    }

    private BoundingBox getOfflineArea() {
        // The project's bounding box, or null; its presence changes the minimum offline zoom, how
        // save availability is decided and the camera limits.
        UserManager projectConfig = OAApplication.getUserManager(getContext());
        return projectConfig != null ? projectConfig.getBoundingBox() : null;
    }

    /**
     * The availability that depends on membership is computed in the callback given to
     * requireMembership. The offline-map-in-view state is computed right here, and each listener
     * call happens only when its flag flipped.
     */
    private void updateCameraState(CameraPosition cameraPosition, LatLngBounds cameraBounds) {
        FragmentLauncher.requireMembership(this, (Boolean available) -> {
            if (updateSaveOfflineAvailability(cameraPosition, cameraBounds, available)) {
                if (mapBoxListener != null) {
                    mapBoxListener.onSaveOfflineAvailabilityChanged(MapBoxFragment.this, saveOfflineAvailable);
                }
            }
            return null;
        });

        if (updateOfflineMapInView(cameraPosition, cameraBounds)) {
            if (mapBoxListener != null) {
                mapBoxListener.onOfflineMapAvailabilityChanged(this, offlineMapInView);
            }
        }
    }

    /**
     * Shows the altitude of the last location when it lies in the given bounds or the current
     * visible region. It is hidden on non-interactive maps, with the scale turned off, without a
     * location or altitude, with an altitude of exactly 0, or before the map exists.
     */
    private void updateAltitudeView(@Nullable LatLngBounds bounds) {
        Location lastLocation = this.lastLocation;
        if (!interactive || !showScaleView || lastLocation == null || !lastLocation.hasAltitude()
                || lastLocation.getAltitude() == 0d || mapInteraction == null) {
            altitudeView.setVisibility(View.GONE);
            return;
        }

        if ((bounds != null && bounds.contains(LocationConverter.locationToLatLng(lastLocation))) || mapInteraction.mapboxMap.getProjection().getVisibleRegion(false).latLngBounds.contains(LocationConverter.locationToLatLng(lastLocation))) {
            altitudeView.setText(
                    TextBuilder.from(requireContext(), com.zendelix.showcase.R.string.meter_above_sealevel)
                            .append(OoiFormatter.create(requireContext()).getAltitudeFormatter().format(lastLocation.getAltitude()))
                            .build());
            altitudeView.setVisibility(View.VISIBLE);
        } else {
            altitudeView.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the flag and returns whether it changed. The style must support offline, and the
     * app must be a destination app, be connected, or have offline maps. With a project area, the
     * flag is true when the area intersects the view; without one, when the zoom reaches
     * getMinOfflineZoom. An offline style forces true.
     */
    private boolean updateSaveOfflineAvailability(CameraPosition cameraPosition, LatLngBounds cameraBounds, boolean offlineMapsAvailable) {
        final boolean before = saveOfflineAvailable;
        if (mapStyle != null && mapStyle.isAvailableForOffline2() && (getResources().getBoolean(com.zendelix.showcase.R.bool.destination_app__enabled) || ConnectivityHelper.isConnected(requireContext()) || offlineMapsAvailable)) {
            final BoundingBox area = getOfflineArea();
            if (area != null) {
                saveOfflineAvailable = area.intersects(BoundingBox.builder()
                        .southWest(ApiLocation.builder().longitude(cameraBounds.getLonWest()).latitude(cameraBounds.getLatSouth()).build())
                        .northEast(ApiLocation.builder().latitude(cameraBounds.getLatNorth()).longitude(cameraBounds.getLonEast()).build())
                        .build());
            } else {
                saveOfflineAvailable = cameraPosition.zoom >= getMinOfflineZoom();
            }
        } else {
            saveOfflineAvailable = false;
        }

        if (mapStyle != null && mapStyle.isOffline()) {
            saveOfflineAvailable = true;
        }

        return before != saveOfflineAvailable;
    }

    /**
     * Recomputed from false on each call. It needs content layers, bounds, a named base map and a
     * zoom at least getMinOfflineZoom; one intersecting layer is enough.
     */
    private boolean updateOfflineMapInView(CameraPosition cameraPosition, LatLngBounds cameraBounds) {
        final boolean before = offlineMapInView;
        offlineMapInView = false;

        final List<ContentLayer> layers = mapViewModel.getContentLayers();
        if (!layers.isEmpty() && cameraBounds != null && mapStyle != null && mapStyle.getBaseMap() != null && mapStyle.getBaseMap().getName() != null && cameraPosition.zoom >= getMinOfflineZoom()) {
            final BoundingBox boundingBox = LocationConverter.toBoundingBox(cameraBounds);
            for (ContentLayer layer : layers) {
                if (boundingBox.intersects(layer.getBoundingBox())) {
                    offlineMapInView = true;
                    break;
                }
            }
        }

        return before != offlineMapInView;
    }

    @Override
    public void onButtonClick(AlertDialogFragment fragment, int button) {
        if (sMapCopyrightDialogTag.equals(fragment.getTag())) {
            String[] links = fragment.getTags();
            if (links != null && button >= 0 && button < links.length) {
                getNavigationDelegate().navigateTo(WebViewFragment.newInstance(links[button]), null);
            }
        }
    }

    /**
     * Meters per pixel depend on latitude, so the value is taken at the latitude under the scale
     * view's position.
     */
    private double metersPerPixel(Projection position) {
        int x = 0;
        int y = 1;

        int[] scaleLocation = new int[2];
        scaleView.getLocationOnScreen(scaleLocation);

        LatLng locationAtScale = position.fromScreenLocation(
                new PointF(
                        scaleLocation[x],
                        scaleLocation[y]
                ));

        return position.getMetersPerPixelAtLatitude(locationAtScale.getLatitude());
    }

    /**
     * Picks the start camera. A last known location inside the project region wins, at zoom 13 or
     * deeper if the map already is (current 16 gives 16). Otherwise the camera stored in onStop is
     * used, then the project's default location at the resource zoom, and last a fixed coordinate
     * at the same zoom.
     */
    private CameraPosition createDefaultCameraPosition() {
        Location lastLocation = LocationUtils.getLastKnownLocation(getContext());

        double minZoom = 13;
        MapInteraction mapInteraction = this.mapInteraction;
        if (mapInteraction != null) {
            minZoom = Math.max(mapInteraction.mapboxMap.getCameraPosition().zoom, 13);
        }

        if (lastLocation == null || BoundingBoxUtils.isOutsideProjectRegion(getContext(), LocationConverter.toApiLocation(lastLocation))) {
            CameraPosition storedPosition = new MapCameraStore(requireContext()).load();
            if (storedPosition != null) {
                return storedPosition;
            } else {
                UserManager projectConfig = OAApplication.getUserManager(getContext());
                if (projectConfig != null) {
                    ApiLocation apiLocation = projectConfig.getDefaultLocation();
                    return new CameraPosition.Builder()
                            .target(new LatLng(apiLocation.getLatitude(), apiLocation.getLongitude()))
                            .zoom(getResources().getInteger(com.zendelix.showcase.R.integer.map__zoom))
                            .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                            .build();
                } else {
                    return new CameraPosition.Builder()
                            .target(new LatLng(47.5675, 10.245))
                            .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                            .zoom(getResources().getInteger(com.zendelix.showcase.R.integer.map__zoom))
                            .build();
                }
            }
        } else {
            return new CameraPosition.Builder()
                    .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .zoom(minZoom)
                    .build();
        }
    }

    private int getMinZoom() {
        // Destination apps cannot zoom out past 7; other apps can zoom out to 1.
        return getResources().getBoolean(com.zendelix.showcase.R.bool.destination_app__enabled) ? 7 : 1;
    }

    /**
     * With a project area any zoom counts, so 1 is returned. Otherwise the value comes from
     * resources by raster or vector style and by split screen; mapStyle must already be set.
     */
    private int getMinOfflineZoom() {
        final BoundingBox area = getOfflineArea();
        if (area != null) {
            return 1;
        }

        FragmentActivity activity = getActivity();
        boolean isSplitscreen = activity != null && LayoutHelper.isSplitScreen(activity);

        if (mapStyle.isRaster()) {
            return isSplitscreen ?
                    getResources().getInteger(com.zendelix.showcase.R.integer.save_offline_min_zoom_level_raster_tablet) :
                    getResources().getInteger(com.zendelix.showcase.R.integer.save_offline_min_zoom_level_raster_phone);
        }

        return isSplitscreen ?
                getResources().getInteger(com.zendelix.showcase.R.integer.save_offline_min_zoom_level_vector_tablet) :
                getResources().getInteger(com.zendelix.showcase.R.integer.save_offline_min_zoom_level_vector_phone);
    }

    private void updateTextColors() {
        int colorRes;
        if (mapStyle.isDarkStyle(requireContext())) {
            colorRes = com.zendelix.showcase.R.color.oa_white;
        } else {
            colorRes = com.zendelix.showcase.R.color.oa_gray_4b;
        }

        int color = ContextCompat.getColor(requireContext(), colorRes);

        copyrightView.setTextColor(color);
        scaleView.setPaintColor(color);
        altitudeView.setTextColor(color);
    }

    private void updateCopyrightText() {
        Context context = getContext();
        if (context == null || mapStyle == null) {
            return;
        }

        StringBuilder text = new StringBuilder();

        if (mapStyle.getTitle() != null) {
            text.append(
                    TextBuilder.from(context, com.zendelix.showcase.R.string.map_copyright_with_name)
                            .replace("{map_name}", mapStyle.getTitle())
                            .build()
            );
        } else {
            final Set<AttributionEntry> attributionEntries = CollectionUtils.safeCopy(mapStyle.getAttributions());

            mapBoxLogo.setVisibility(View.GONE);

            copyrightView.setText(com.zendelix.showcase.R.string.map_copyright_with_name);
            for (AttributionEntry entry : attributionEntries) {
                text.append((text.length() == 0) ? "" : ", ")
                        .append(entry.getShort());

                if (entry.getShort().equals("\u00a9 Mapbox")) {
                    mapBoxLogo.setVisibility(View.VISIBLE);
                }
            }
        }

        copyrightView.setText(text.toString());

        int startSpace = DisplayUtils.dpToPx(context, (mapBoxLogo.getVisibility() == View.VISIBLE) ? 92.0F : 5.0F);

        copyrightView.setPaddingRelative(
                startSpace,
                copyrightView.getPaddingTop(),
                copyrightView.getPaddingEnd(),
                copyrightView.getPaddingBottom()
        );
    }

    /**
     * Developer preferences: the map information and fps keys re-apply the app settings, and the
     * theme key rebuilds the map; other keys are ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener developerPreferenceListener =
            (sharedPreferences, key) -> {
                if (isDetached() || !isAdded()) {
                    return;
                }

                if (key == null) {
                    return;
                }

                if (key.equals(
                        getString(com.zendelix.showcase.R.string.preference_key_app_developer_show_map_information))
                        || key.equals(getString(com.zendelix.showcase.R.string.preference_key_app_developer_custom_map_view_fps))) {
                    applyAppSettings(mapInteraction);
                    return;
                }

                if (key.equals(getString(com.zendelix.showcase.R.string.preference_key_app_developer_map_theme))) {
                    rebuildMap();
                }
            };

    /**
     * Any non-null key change reported by the style manager rebuilds the map.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener themePreferenceListener =
            (sharedPreferences, key) -> {
                if (isDetached() || !isAdded()) {
                    return;
                }

                if (key == null) {
                    return;
                }

                rebuildMap();
            };

    /**
     * The toast reports an automatic switch to an offline base map first; otherwise it reports
     * whether offline mode is now on or off. The map is rebuilt either way.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener offlineModePreferenceListener =
            (sharedPreferences, key) -> {
                if (isDetached() || !isAdded()) {
                    return;
                }

                if (key == null) {
                    return;
                }

                boolean offline = OfflineModeManager.isOfflineModeActive(requireContext());
                final boolean showOfflineLayer = mapInteraction != null && mapInteraction.showOfflineLayer(null);
                final int text = showOfflineLayer ?
                        com.zendelix.showcase.R.string.alert_offline_map_switch :
                        (offline ?
                                com.zendelix.showcase.R.string.alert_offline_mode_activated :
                                com.zendelix.showcase.R.string.alert_offline_mode_deactivated);

                Toast toast = Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT);
                // Placed 125 dp below the top edge.
                toast.setGravity(Gravity.TOP, 0, DisplayUtils.dpToPx(requireContext(), 125.0F));
                toast.show();

                rebuildMap();
            };

}
