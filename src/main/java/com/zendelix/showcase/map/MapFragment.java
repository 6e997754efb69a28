/*
 * Wraps a MapBoxFragment child and lays control buttons over it: move to content, compass, tour
 * planner, offline mode, map layer, location and an overflow speed dial. Callbacks from the map
 * listener interfaces are mostly passed on to an injected MapListener, with this fragment as the
 * source. Fullscreen state, button visibility and padding live in fields that are saved to the
 * instance Bundle. These fields drive both the button layout's padding and the map's padding. The
 * host calls applyViewState to reconfigure buttons, padding and the overflow menu; the menu is
 * rebuilt whenever its resource id changes or the user loads. Broadcast receivers registered
 * between onStart and onStop toggle fullscreen and handle speed dial selections.
 */
package com.zendelix.showcase.map;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.framework.LocationUtils;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.AnalyticsTracker;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.buddybeacon.BuddyBeaconController;
import com.zendelix.showcase.buddybeacon.BuddyBeaconManager;
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayer2;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.content.verbose.KnowledgePageSliderFragment;
import com.zendelix.showcase.dialogs.BaseScreenFragment;
import com.zendelix.showcase.dialogs.FragmentLauncher;
import com.zendelix.showcase.dialogs.download.OfflineManager2.OfflineManagerProvider;
import com.zendelix.showcase.architecture.model.ContentItem;
import com.zendelix.showcase.viewmodel.CurrentUserProvider;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.FragmentVisibilityListener;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.framework.LocationButtonHelper;
import com.zendelix.showcase.framework.input.ClickType;
import com.zendelix.showcase.map.style.MapStyleUrl;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.NotificationHelper;
import com.zendelix.showcase.framework.SpeedDialFragment;
import com.zendelix.showcase.framework.animation.PaddingAnimator;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.navigation.NavigationSettings;
import com.zendelix.showcase.framework.navigation.SpeedDialMenuBuilder;
import com.zendelix.showcase.framework.geo.FragmentUtils;
import com.zendelix.showcase.framework.geo.LocationConverter;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.geo.BoundingBoxConverter;
import com.zendelix.showcase.map.marker.BoundingBoxUtils;
import com.zendelix.showcase.map.items.MapLayerSelectionFragment;
import com.zendelix.showcase.modules.AdditionalMapDataModule;
import com.zendelix.showcase.modules.AudioGuideFragment;
import com.zendelix.showcase.billing.ConnectivityHelper;
import com.zendelix.showcase.offline.OfflineMapSavingFragment;
import com.zendelix.showcase.offline.OfflineModeManager;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.showcase.settings.AppSettings;
import com.zendelix.showcase.settings.SettingsStore;
import com.zendelix.skyline.VECompatibilityCheck;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;

/**
 * This fragment wraps a {@link MapBoxFragment} and provides interaction
 * elements.
 */
public class MapFragment extends BaseScreenFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        FragmentManager.OnBackStackChangedListener, KnowledgePageSliderFragment.Listener,
        AlertDialogFragment.ButtonClickListener, MapBoxFragment.ContentSelectionListener,
        MapBoxFragment.MapBoxListener {

    /**
     * Events that can happen on the map.
     */
    public enum MapEvent {
        /**
         * Sent by onBackStackChanged when the child fragment manager's back stack is not empty;
         * the fragment also switches to fullscreen before sending it.
         */
        DOWNLOAD_SHOW,
        /**
         * Sent by onBackStackChanged when the child back stack is empty; fullscreen is left before
         * the event goes out.
         */
        DOWNLOAD_HIDE,
        /**
         * Sent at the end of toggleFullscreen, after the fullscreen flag has been flipped and the
         * padding applied.
         */
        FULLSCREEN_ENABLED,
        FULLSCREEN_DISABLED,
        /**
         * Sent from onMapLoaded, not from a camera idle callback.
         */
        CAMERA_IDLE,
        /**
         * Sent from onCameraChanged before the compass rotation and the map bounds are updated.
         */
        CAMERA_CHANGED,
        /**
         * The three scroll events are sent from onMapMoveStarted, onMapMoved and onMapMoveEnded.
         */
        MAP_SCROLL_BEGIN,
        MAP_SCROLL,
        MAP_SCROLL_END,
        /**
         * The three scale events are sent from the rotate callbacks onMapRotateStarted,
         * onMapRotated and onMapRotateEnded.
         */
        MAP_SCALE_BEGIN,
        MAP_SCALE,
        MAP_SCALE_END,
        /**
         * Sent when the move to content button is clicked while the map child is user visible or
         * absent.
         */
        MOVE_TO_CONTENT_CLICKED,
        /**
         * This and OFFLINE_SAVING_UNAVAILABLE are picked in onSaveOfflineAvailabilityChanged from
         * its boolean argument.
         */
        OFFLINE_SAVING_AVAILABLE,
        OFFLINE_SAVING_UNAVAILABLE,
        /**
         * Sent when the speed dial reports the 3D flight item, whether it comes from the speed
         * dial broadcast or from a single-item overflow button.
         */
        FLIGHT_3D_BUTTON_CLICKED,
    }

    /**
     * Informed about events inside of this {@link MapFragment} that should be
     * observed by the outer world.
     */
    public interface MapListener {
        /**
         * Receives every MapEvent this fragment emits. The fragment only sends events while the
         * listener is non-null.
         */
        void onMapEvent(MapFragment mapFragment, MapEvent mapEvent);

        /**
         * Called after the location button's icon and tint have been updated for the new mode.
         */
        void onTrackingModeChanged(MapFragment mapFragment, FollowMode followMode);

        /**
         * Only called while the app itself is in dark mode; the flag tells whether the selected
         * map style is dark.
         */
        void onMapStyleChanged(MapFragment mapFragment, boolean dark);

        /**
         * Receives each location update the map child reports, unchanged.
         */
        void onLocationUpdated(MapFragment mapFragment, Location location);

        void onSnippetTapped(MapFragment mapFragment, OoiSnippet snippet);

        void onMultipleSnippetsTapped(MapFragment mapFragment, LatLng position, List<OoiSnippet> snippets);

        void onSnippetInfoClicked(MapFragment mapFragment, OoiSnippet snippet);

        /**
         * Called from onMapLongClicked. Its return value is handed back to the map child as the
         * long click result.
         */
        boolean onMapClicked(MapFragment mapFragment, LatLng position);

        /**
         * Its return value is passed back to the map child. With no listener set, the fragment
         * answers true.
         */
        boolean onSnippetLongPressed(MapFragment mapFragment, OoiSnippet snippet, LatLng position);

        void onSegmentLongPressed(MapFragment mapFragment, Segment segment, LatLng position);

        void onSegmentTapped(MapFragment mapFragment, Segment segment, LatLng position);

        /**
         * Receives long presses that hit several snippets at one position, with the list exactly
         * as the map child gave it.
         */
        void onMultipleSnippetsLongPressed(MapFragment mapFragment, LatLng position, List<OoiSnippet> list);

        /**
         * The map is going to display an info window for a snippet.
         *
         * @param mapFragment The requesting map.
         * @param snippet     The snippet for which to create an info window.
         * @return The info window view to be displayed for the snippet or {@code null}
         *         to not show any.
         */
        @Nullable
        View createSnippetInfoWindow(MapFragment mapFragment, OoiSnippet snippet);

        /**
         * Forwarded unchanged from the map child's onSnippetSelected.
         */
        void onSnippetSelected(MapFragment mapFragment, OoiSnippet snippet);

        /**
         * A selected snippet on the map has been dismissed.
         *
         * @param mapFragment The requesting map.
         * @param snippet     The dismissed snippet from the map.
         */
        void onSnippetDismissed(MapFragment mapFragment, OoiSnippet snippet);

        /**
         * Receives both the old and the new position of a dragged snippet.
         */
        void onSnippetDragged(MapFragment mapFragment, OoiSnippet snippet, LatLng position, LatLng newPosition);

        /**
         * Sent when a map marker is tapped by the user.
         *
         * @param mapFragment The requesting map.
         * @param type        The custom type associated with the tapped marker.
         * @param id          The tapped marker.
         */
        void onMarkerClicked(MapFragment mapFragment, String type, Marker id);

        /**
         * Forwarded unchanged from the map child's onMarkerInfoClicked.
         */
        void onMarkerInfoClicked(MapFragment mapFragment, String type, Marker id);

        /**
         * The user long tapped a map marker.
         *
         * @param mapFragment The requesting map.
         * @param type        The custom type associated with the marker.
         * @param id          The marker that has been long tapped.
         */
        void onMarkerLongClicked(MapFragment mapFragment, String type, Marker id);

        /**
         * Create an info window view for a marker.
         *
         * @param mapFragment The requesting map.
         * @param type        The custom type associated with the marker.
         * @param marker      The marker of which the info window should be created.
         * @return The info window to be displayed or {@code null} if none should be
         *         displayed.
         */
        @Nullable
        View createInfoWindow(MapFragment mapFragment, String type, Marker marker);
    }

    /**
     * Host that is asked to enter or leave fullscreen when the map is clicked.
     */
    public interface MapFragmentHost {
        /**
         * Called from onMapClicked while the fragment is not fullscreen. The fragment's own
         * fullscreen flag changes only in toggleFullscreen, so this call alone does not flip it.
         */
        void onFullscreenEntered();

        /**
         * Called from onMapClicked while the fragment is fullscreen.
         */
        void onFullscreenExited();
    }

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Each key must stay the
     * same in both places, or the restored value falls back to false, 0 or null.
     */
    private static final String STATE_FULLSCREEN = "state_fullscreen";
    private static final String STATE_BUTTONS_VISIBLE = "state_buttons_visible";
    private static final String STATE_BOTTOM_BUTTONS_VISIBLE = "state_bottom_buttons_visible";
    private static final String STATE_MOVE_TO_CONTENT_BUTTON_ENABLED = "state_move_to_content_button_enabled";
    private static final String STATE_MAP_SCALE_VIEW_ENABLED = "state_map_scale_view_enabled";
    private static final String STATE_OFFLINE_MODE_BUTTON_ENABLED = "state_offline_mode_button_enabled";
    private static final String STATE_PADDING_START = "state_padding_start";
    private static final String STATE_PADDING_TOP = "state_padding_top";
    private static final String STATE_PADDING_END = "state_padding_end";
    private static final String STATE_PADDING_BOTTOM = "state_padding_bottom";
    private static final String STATE_ADDITIONAL_MAP_SCALE_PADDING = "state_additional_map_scale_padding";
    /**
     * Stored only when fullscreenPadding is non-null. When it is absent, getIntArray returns null
     * and no fullscreen overrides apply after restore.
     */
    private static final String STATE_FULLSCREEN_PADDING = "state_fullscreen_padding";

    /**
     * Tag used to find the MapBoxFragment child again after recreation, so that onCreateView does
     * not add a second map.
     */
    private static final String MAP_BOX_FRAGMENT_TAG = "map_box_fragment";

    /**
     * Dialog tags. onButtonClick, onDialogClosed and onFeatureRequested compare them against the
     * closing dialog's tag to decide what to do.
     */
    private static final String DIALOG_AUDIOGUIDE_ONBOARDING = "dialog_audioguide_onboarding";
    private static final String DIALOG_OFFLINE_MODE_ACTIVATE = "dialog_offline_mode_activate";
    private static final String DIALOG_OFFLINE_MODE_DEACTIVATE = "dialog_offline_mode_deactivate";
    private static final String DIALOG_SKYLINE_ONBOARDING = "dialog_skyline_onboarding";
    private static final String DIALOG_SKYLINE_NOT_COMPATIBLE = "dialog_skyline_not_compatible";
    private static final String DIALOG_SKYLINE_OUTSIDE_BOUNDS = "dialog_skyline_outside_bounds";
    private static final String DIALOG_BUDDY_BEACON_SENDING_KNOWLEDGEPAGES = "dialog_bubbybeacon_sending_knowledgepages";
    private static final String DIALOG_BUDDY_BEACON_WATCHING_KNOWLEDGEPAGES = "dialog_bubbybeacon_watching_knowledgepages";

    /**
     * Index of the bottom value in the start, top, end, bottom margins array that applyViewState
     * receives.
     */
    private static final int MARGIN_BOTTOM = 3;
    /**
     * Bottom margin value meaning "not measured". applyViewState replaces it with the navigation
     * bottom offset instead of adding the offset to it.
     */
    private static final int VIEW_SIZE_UNKNOWN = -1;

    /**
     * Holds the skyline onboarding "seen" flag, which onSkylineReady checks and the dialog
     * callbacks set.
     */
    private AppSettings appSettings;
    /**
     * Asked whether the audio guide is available, and enabled once its onboarding closes or its
     * feature is requested.
     */
    private AudioGuidePlayer2 audioGuidePlayer;

    /**
     * Three feature flags that applyViewState sets from the config and that are saved with the
     * instance state. They gate the map scale, the move to content button and the offline mode
     * button.
     */
    private boolean mapScaleViewEnabled;
    private boolean moveToContentButtonEnabled;
    private boolean offlineModeButtonEnabled;

    /**
     * Injected host callback. Each forwarding method checks it for null before calling it.
     */
    @Nullable
    @BaseFragment.Inject
    private MapListener listener;

    /**
     * Injected host that onMapClicked asks to enter or leave fullscreen. When it is null, map
     * clicks return false.
     */
    @Nullable
    @BaseFragment.Inject
    private MapFragmentHost fullscreenListener;

    /**
     * The map child, either found by tag or created in onCreateView. It stays null if the fragment
     * was not attached at that point, and then requestMapBoxFragment does nothing.
     */
    private MapBoxFragment mapBoxFragment;

    /**
     * Container of all overlay buttons. Its alpha and padding express button visibility and the
     * fullscreen offset.
     */
    private ViewGroup buttonLayout;

    /**
     * The move to content button.
     */
    private CardTextView moveToContentButton;

    /**
     * The compass button.
     */
    private FabCompass compassButton;

    /**
     * The tour planner button.
     */
    private ImageButton tourPlannerButton;

    /**
     * The offline mode button.
     */
    private ImageButton offlineModeButton;

    /**
     * The Badge on the offline mode button.
     */
    private View offlineModeBadge;

    /**
     * The map layer selection button.
     */
    private ImageButton mapLayerButton;

    /**
     * Shows additional actions for the {@link MapFragment}.
     */
    private ImageButton overflowButton;

    /**
     * Current user from CurrentUserProvider, possibly null. updateMenuItems uses it for the basic,
     * pro and admin checks.
     */
    @Nullable
    private User user;

    /**
     * Shows the users location.
     */
    private ImageButton locationButton;

    /**
     * Changed only by toggleFullscreen, and restored in onCreate. setPadding and applyPadding read
     * it to decide whether the button layout moves and whether overrides apply.
     */
    private boolean fullscreen;

    /**
     * Last value given to setButtonsVisible. It is saved with the instance state and replayed in
     * onCreateView.
     */
    private boolean buttonsVisible;

    /**
     * Whether the location, map layer and overflow buttons are shown. setBottomButtonsVisible
     * changes it only outside fullscreen.
     */
    private boolean bottomButtonsVisible;

    /**
     * Last non-fullscreen padding of the button layout. An input of -1 to setPadding or
     * applyPadding keeps the old value, so callers can update single sides.
     */
    private int paddingStart;
    private int paddingTop;
    private int paddingEnd;
    private int paddingBottom;
    /**
     * Receives the activeButtonId argument of setPadding and applyPadding, and is passed again as
     * that argument when toggleFullscreen reapplies padding. It is added to the top map padding.
     */
    private int additionalMapScalePadding;
    /**
     * Per-side map padding used while fullscreen, taken from the view config's offsets. A -1 entry
     * falls back to the normal value for that side, and null disables all overrides.
     */
    private int[] fullscreenPadding;

    /**
     * Receives the items selected in the speed dial menu.
     */
    private SpeedDialFragment.SpeedDialItemReceiver menuSelectionListener;

    /**
     * Receives fragment shown and hidden broadcasts; see its setup in onCreate.
     */
    private FragmentVisibilityListener fragmentVisibilityListener;

    /**
     * Fragment-wide offline mode manager, used by the offline button and its state rendering.
     * Dialog handlers create their own local instances instead.
     */
    private OfflineModeManager offlineModeManager;

    /**
     * Menu resource of the overflow speed dial, set from applyViewState. Null means there is no
     * overflow menu and the button stays hidden.
     */
    private Integer menuResId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores every field from the Bundle after recreation; the defaults below apply only to
        // a fresh fragment.
        if (savedInstanceState != null) {
            fullscreen = savedInstanceState.getBoolean(STATE_FULLSCREEN);
            buttonsVisible = savedInstanceState.getBoolean(STATE_BUTTONS_VISIBLE);
            bottomButtonsVisible = savedInstanceState.getBoolean(STATE_BOTTOM_BUTTONS_VISIBLE);
            moveToContentButtonEnabled = savedInstanceState.getBoolean(
                    STATE_MOVE_TO_CONTENT_BUTTON_ENABLED);
            mapScaleViewEnabled = savedInstanceState.getBoolean(STATE_MAP_SCALE_VIEW_ENABLED);
            offlineModeButtonEnabled = savedInstanceState.getBoolean(STATE_OFFLINE_MODE_BUTTON_ENABLED);
            paddingStart = savedInstanceState.getInt(STATE_PADDING_START);
            paddingTop = savedInstanceState.getInt(STATE_PADDING_TOP);
            paddingEnd = savedInstanceState.getInt(STATE_PADDING_END);
            paddingBottom = savedInstanceState.getInt(STATE_PADDING_BOTTOM);
            additionalMapScalePadding = savedInstanceState.getInt(
                    STATE_ADDITIONAL_MAP_SCALE_PADDING);
            fullscreenPadding = savedInstanceState.getIntArray(STATE_FULLSCREEN_PADDING);
        } else {
            // A fresh fragment starts out of fullscreen, with all buttons visible, the scale and
            // offline button enabled, move to content disabled and zero padding.
            fullscreen = false;
            buttonsVisible = true;
            bottomButtonsVisible = true;
            moveToContentButtonEnabled = false;
            mapScaleViewEnabled = true;
            offlineModeButtonEnabled = true;
            paddingStart = 0;
            paddingTop = 0;
            paddingEnd = 0;
            paddingBottom = 0;
            additionalMapScalePadding = 0;
            fullscreenPadding = null;
        }

        // Managers and the audio guide player need a Context, which requireContext provides from
        // onCreate on.
        offlineModeManager = new OfflineModeManager(requireContext());
        appSettings = new AppSettings(requireContext());
        audioGuidePlayer = new AudioGuidePlayer2(requireContext());

        // Handles item ids broadcast by the speed dial. onOverflowMenuItem also calls it directly
        // when the overflow button represents a single item, so both paths behave the same.
        menuSelectionListener = new SpeedDialFragment.SpeedDialItemReceiver() {
            @Override
            public void onItemSelected(int menuElementId) {
                if (menuElementId == R.id.map_3d_flight) {
                    if (listener != null) {
                        listener.onMapEvent(MapFragment.this, MapEvent.FLIGHT_3D_BUTTON_CLICKED);
                    }
                } else if (menuElementId == R.id.map_my_map) {
                    getNavigationDelegate().onAddModule(AdditionalMapDataModule.newInstance(), null);
                } else if (menuElementId == R.id.map_skyline) {
                    onSkylineClick();
                } else if (menuElementId == R.id.map_buddybeacon) {
                    // Opens the beacon map with no preselected list.
                    BuddyBeaconController.openBeaconMap(MapFragment.this, (List) null);
                } else if (menuElementId == R.id.map_audioguide) {
                    // If the audio guide is unavailable, the onboarding knowledge page is shown
                    // with a tag that makes onDialogClosed and onFeatureRequested enable the
                    // player later.
                    if (audioGuidePlayer.isAvailable()) {
                        getNavigationDelegate().onAddModule(AudioGuideFragment.create(), null);
                    } else {
                        NavigationActions.showKnowledgePage(MapFragment.this,
                                new KnowledgePageFragment.Config(
                                        NavigationActions.HelpPage.AUDIOGUIDE,
                                        KnowledgePageFragment.PageAction.OPEN_FEATURE),
                                DIALOG_AUDIOGUIDE_ONBOARDING);
                    }
                }
            }
        };

        // Switches fullscreen when the compass or offline map saving screen is shown or hidden.
        // Each branch checks isFullscreen first, so toggleFullscreen only moves the state in the
        // needed direction and never flips it back by mistake.
        fragmentVisibilityListener = new FragmentVisibilityListener() {
            @Override
            public void onFragmentShown(Class<? extends BaseFragment> fragmentTag) {
                if (!isFullscreen() && fragmentTag.equals(CompassFragment.class)) {
                    toggleFullscreen();
                }

                if (fragmentTag.equals(OfflineMapSavingFragment.class)) {
                    // While the offline map saving screen is visible, the map is made interactive
                    // so the user can drag it. It is made non-interactive again when that screen
                    // is hidden.
                    setMapDraggableDeferred(true);

                    if (!isFullscreen()) {
                        toggleFullscreen();
                    }
                }
            }

            @Override
            public void onFragmentHidden(Class<? extends BaseFragment> fragmentTag) {
                if (isFullscreen() && fragmentTag.equals(CompassFragment.class)) {
                    toggleFullscreen();
                }

                if (fragmentTag.equals(OfflineMapSavingFragment.class)) {
                    setMapDraggableDeferred(false);

                    if (isFullscreen()) {
                        toggleFullscreen();
                    }
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout, binds each button to its click handler, attaches or reuses the map
        // child, and then replays the restored fullscreen, visibility and padding state onto the
        // new views.
        ViewBinder binder = ViewBinder.inflate(R.layout.fragment_map, inflater, container);

        // Size of a standard floating action button, 56dp, in pixels. It is used for text width
        // and for the fullscreen offset below.
        int fabSize = DisplayUtils.dpToPx(requireContext(), 56);

        buttonLayout = binder.findView(com.zendelix.showcase.R.id.button_layout);

        moveToContentButton = binder.findView(R.id.button_move_to_content);
        // Leaves room for three and a half buttons beside the text. For example, at density 3 the
        // fab is 168 px, so a 1080 px wide screen gives 1080 - 588 = 492 px of text width.
        moveToContentButton.setTextMaxWidth(getResources().getDisplayMetrics().widthPixels - Math.round(3.5f * fabSize));
        moveToContentButton.setOnClickListener(this::onMoveToContentClick);

        compassButton = binder.findView(R.id.button_compass);
        compassButton.setOnClickListener(this::onCompassClick);

        tourPlannerButton = binder.findView(R.id.button_tourplanner);
        tourPlannerButton.setOnClickListener(this::onTourPlannerClick);

        offlineModeButton = binder.findView(R.id.button_offline_mode);
        offlineModeBadge = binder.findView(R.id.offline_mode_badge);
        offlineModeButton.setOnClickListener(this::onOfflineModeClick);
        // Starts inactive. The real state arrives through onOfflineMapAvailabilityChanged and is
        // stored in the button's tag.
        setOfflineModeButtonState(false);

        overflowButton = binder.findView(R.id.button_additional_map_options);
        // Hidden until updateMenuItems finds at least one visible menu item.
        overflowButton.setVisibility(View.GONE);

        mapLayerButton = binder.findView(R.id.button_map_layer_selection);
        mapLayerButton.setOnClickListener(this::onMapLayerClick);

        locationButton = binder.findView(R.id.button_location);
        LocationButtonHelper.bind(locationButton, this::setLocationMode);

        // After recreation the child fragment manager already holds the map, so it is looked up by
        // tag before a new one is created.
        mapBoxFragment = (MapBoxFragment) getChildFragmentManager().findFragmentByTag(MAP_BOX_FRAGMENT_TAG);

        if (mapBoxFragment == null && FragmentUtils.isAttached(this)) {
            mapBoxFragment = MapBoxFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, mapBoxFragment, MAP_BOX_FRAGMENT_TAG)
                    .commit();
        }

        // A restored fullscreen state moves the button layout out by one fab size at the top and
        // bottom, keeping the buttons off the visible area.
        if (fullscreen) {
            buttonLayout.setPadding(paddingStart, -fabSize, paddingEnd, -fabSize);
        } else {
            buttonLayout.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
        }

        // Neither call animates. The bottom call changes nothing here, because
        // setBottomButtonsVisible returns early when the value is unchanged, so the alpha of the
        // bottom buttons is set explicitly below.
        setButtonsVisible(buttonsVisible, false);
        setBottomButtonsVisible(bottomButtonsVisible, false);
        float bottomAlpha = bottomButtonsVisible ? 1 : 0;
        locationButton.setAlpha(bottomAlpha);
        mapLayerButton.setAlpha(bottomAlpha);
        overflowButton.setAlpha(bottomAlpha);
        // Computes the move to content and scale visibility once the map is ready, without
        // animation.
        requestOnMapBounds(false);

        return binder.getRoot();
    }

    /**
     * Click handlers ignore input while the map child exists but is not user visible. A null map
     * child does not block the click.
     */
    private void onMoveToContentClick(View view) {
        if (mapBoxFragment != null && !mapBoxFragment.isUserVisibleHint()) {
            return;
        }

        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MOVE_TO_CONTENT_CLICKED);
        }
    }

    private void onCompassClick(View view) {
        if (mapBoxFragment != null && !mapBoxFragment.isUserVisibleHint()) {
            return;
        }

        // The rotation decision needs the map, so it waits through requestMapBoxFragment.
        requestMapBoxFragment(this::resetMapRotation);
    }

    /**
     * A scaled down compass resets the bearing to north. Otherwise a CompassFragment module is
     * opened, and the visibility listener switches to fullscreen when that fragment is reported as
     * shown.
     */
    private void resetMapRotation(MapBoxFragment.MapInteraction mapInteraction) {
        if (compassButton.isScaledDown()) {
            mapInteraction.resetToNorth();
        } else {
            CompassFragment compassFragment = CompassFragment.newInstance();
            getNavigationDelegate().onAddModule(compassFragment);
        }
    }

    /**
     * The app menu toast appears only when the route planner actually opened and the host activity
     * is MainActivity.
     */
    private void onTourPlannerClick(View view) {
        if (mapBoxFragment != null && !mapBoxFragment.isUserVisibleHint()) {
            return;
        }

        boolean wasOpened = NavigationActions.openRoutePlanner(this);
        FragmentActivity creatingActivity = getActivity();

        if (wasOpened && creatingActivity instanceof MainActivity) {
            ((MainActivity) creatingActivity).showAppMenuToast();
        }
    }

    private void onOfflineModeClick(View view) {
        if (mapBoxFragment != null && !mapBoxFragment.isUserVisibleHint()) {
            return;
        }

        // Toggles offline mode and then re-renders the button, using the last active flag stored
        // in its tag.
        offlineModeManager.toggle();
        updateOfflineModeButton();
    }

    private void onMapLayerClick(View view) {
        if (mapBoxFragment != null && !mapBoxFragment.isUserVisibleHint()) {
            return;
        }

        requestMapBoxFragment(this::showMapLayerSelection);
    }

    /**
     * The layer selection is added as a child of the current module. Nothing happens if there is
     * no module.
     */
    private void showMapLayerSelection(MapBoxFragment.MapInteraction mapInteraction) {
        ModuleFragment currentFragment = getNavigationDelegate().getModule();

        if (currentFragment != null) {
            BaseFragment mapLayerSelection = MapLayerSelectionFragment.newInstance(requireContext());
            currentFragment.addChild(mapLayerSelection, MapLayerSelectionFragment.class.getName());
        }
    }

    /**
     * Passes the location button's click type to the map child, which must exist by then.
     */
    private void setLocationMode(ClickType mode) {
        mapBoxFragment.handleMapClick(mode);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Observes with the view lifecycle, so updates stop when the view is destroyed and restart
        // with a new view.
        CurrentUserProvider.forFragment(this).observe(getViewLifecycleOwner(), this::onUserLoaded);
    }

    /**
     * Stores the user, who may be null, and rebuilds the overflow menu because item visibility
     * depends on the user's role.
     */
    private void onUserLoaded(@Nullable User user) {
        this.user = user;
        updateMenuItems();
    }

    /**
     * Derives the event from the child back stack depth. A non-empty stack forces fullscreen and
     * an empty one leaves it, and the listener is told afterwards.
     */
    @Override
    public void onBackStackChanged() {
        final MapEvent mapEvent;

        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            mapEvent = MapEvent.DOWNLOAD_HIDE;
        } else {
            mapEvent = MapEvent.DOWNLOAD_SHOW;
        }

        switch (mapEvent) {
            case DOWNLOAD_SHOW:
                if (!isFullscreen()) {
                    toggleFullscreen();
                }
                break;
            case DOWNLOAD_HIDE:
                if (isFullscreen()) {
                    toggleFullscreen();
                }
                break;
        }

        if (listener != null) {
            listener.onMapEvent(this, mapEvent);
        }
    }

    /**
     * Writes every state field under its key; the fullscreen padding is skipped when null. The
     * superclass call comes after the fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_FULLSCREEN, fullscreen);
        outState.putBoolean(STATE_BUTTONS_VISIBLE, buttonsVisible);
        outState.putBoolean(STATE_BOTTOM_BUTTONS_VISIBLE, bottomButtonsVisible);
        outState.putBoolean(STATE_MOVE_TO_CONTENT_BUTTON_ENABLED, moveToContentButtonEnabled);
        outState.putBoolean(STATE_MAP_SCALE_VIEW_ENABLED, mapScaleViewEnabled);
        outState.putBoolean(STATE_OFFLINE_MODE_BUTTON_ENABLED, offlineModeButtonEnabled);
        outState.putInt(STATE_PADDING_START, paddingStart);
        outState.putInt(STATE_PADDING_TOP, paddingTop);
        outState.putInt(STATE_PADDING_END, paddingEnd);
        outState.putInt(STATE_PADDING_BOTTOM, paddingBottom);
        outState.putInt(STATE_ADDITIONAL_MAP_SCALE_PADDING, additionalMapScalePadding);

        if (fullscreenPadding != null) {
            outState.putIntArray(STATE_FULLSCREEN_PADDING, fullscreenPadding);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Receivers are registered in onStart and removed in onStop, so broadcasts only arrive while
     * the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                fragmentVisibilityListener, FragmentVisibilityListener.createIntentFilter());
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                menuSelectionListener, SpeedDialFragment.SpeedDialItemReceiver.createFilter());
        // Registers this fragment, which implements OnSharedPreferenceChangeListener, so that
        // offline mode changes reach onSharedPreferenceChanged.
        OfflineModeManager.registerListener(requireContext(), this);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(
                fragmentVisibilityListener);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(menuSelectionListener);
        OfflineModeManager.unregisterListener(requireContext(), this);

        super.onStop();
    }

    // ---------------------------------------------------------------------------------------------
    // SharedPreferences.OnSharedPreferenceChangeListener
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Any key re-renders the offline button. The key is not filtered, and the last active flag
        // in the button tag is reused.
        updateOfflineModeButton();
    }

    // ---------------------------------------------------------------------------------------------
    // MapBoxFragment
    // ---------------------------------------------------------------------------------------------

    public boolean isFullscreen() {
        // Exposes the flag that toggleFullscreen flips.
        return fullscreen;
    }

    @Override
    public void onContentSelected(MapBoxFragment MapBoxFragment, ContentItem orientation) {
        // The compass turns opposite to the content's rotation and is rounded to whole degrees. A
        // rotation of 45.6 gives -46, and a null item gives 0.
        int rotation = (orientation != null) ? -Math.round(orientation.getRotation()) : 0;
        compassButton.setCompassRotation(rotation);
    }

    @Override
    public boolean onMapClicked(MapBoxFragment mapFragment, LatLng position) {
        // Without a fullscreen host, the click is reported as unhandled (false) so that the map
        // child can handle it.
        if (fullscreenListener == null) {
            return false;
        }

        // Asks the host for the opposite of the current state and reports the click as handled.
        if (isFullscreen()) {
            fullscreenListener.onFullscreenExited();
        } else {
            fullscreenListener.onFullscreenEntered();
        }

        return true;
    }

    @Override
    public boolean onMapLongClicked(MapBoxFragment MapBoxFragment, LatLng position) {
        if (listener != null) {
            // A long click on the map is forwarded to the listener's onMapClicked, and that answer
            // goes back to the map child.
            return listener.onMapClicked(this, position);
        }

        return false;
    }

    @Override
    public void onLocationUpdated(MapBoxFragment MapBoxFragment, Location location) {
        if (listener != null) {
            listener.onLocationUpdated(this, location);
        }
    }

    @Override
    public void onSnippetTapped(MapBoxFragment MapBoxFragment, OoiSnippet snippet) {
        if (listener != null) {
            listener.onSnippetTapped(this, snippet);
        }
    }

    @Override
    public boolean onSnippetLongPressed(MapBoxFragment MapBoxFragment, OoiSnippet snippet,
            LatLng position) {
        if (listener != null) {
            return listener.onSnippetLongPressed(this, snippet, position);
        }

        // True is returned when no listener is set.
        return true;
    }

    @Override
    public void onSnippetDragged(MapBoxFragment MapBoxFragment, OoiSnippet snippet,
            LatLng position, LatLng newPosition) {
        if (listener != null) {
            listener.onSnippetDragged(this, snippet, position, newPosition);
        }
    }

    @Override
    public void onSegmentTapped(MapBoxFragment MapBoxFragment, Segment segment, LatLng latLng) {
        if (listener != null) {
            listener.onSegmentTapped(this, segment, latLng);
        }
    }

    @Override
    public void onMultipleSnippetsTapped(MapBoxFragment MapBoxFragment, LatLng position,
            List<OoiSnippet> snippets) {
        if (listener != null) {
            listener.onMultipleSnippetsTapped(this, position, snippets);
        }
    }

    @Override
    public void onSnippetLongClicked(MapBoxFragment MapBoxFragment, OoiSnippet snippet) {
        if (listener != null) {
            // Forwards to the listener's onSnippetInfoClicked.
            listener.onSnippetInfoClicked(this, snippet);
        }
    }

    @Override
    public void onSegmentLongPressed(MapBoxFragment MapBoxFragment, Segment segment, LatLng latLng) {
        if (listener != null) {
            listener.onSegmentLongPressed(this, segment, latLng);
        }
    }

    @Override
    public void onMultipleSnippetsLongPressed(MapBoxFragment MapBoxFragment, LatLng position,
            List<OoiSnippet> snippets) {
        if (listener != null) {
            listener.onMultipleSnippetsLongPressed(this, position, snippets);
        }
    }

    @Nullable
    @Override
    public View createSnippetInfoWindow(MapBoxFragment MapBoxFragment, OoiSnippet snippet) {
        // Without a listener, null is returned and no info window is shown for the snippet.
        if (listener != null) {
            return listener.createSnippetInfoWindow(this, snippet);
        }

        return null;
    }

    @Override
    public void onSnippetSelected(MapBoxFragment MapBoxFragment, OoiSnippet snippet) {
        if (listener != null) {
            listener.onSnippetSelected(this, snippet);
        }
    }

    @Override
    public void onSnippetDismissed(MapBoxFragment MapBoxFragment, OoiSnippet snippet) {
        if (listener != null) {
            listener.onSnippetDismissed(this, snippet);
        }
    }

    @Override
    public void onMarkerInfoClicked(MapBoxFragment MapBoxFragment, String type, Marker id) {
        if (listener != null) {
            listener.onMarkerInfoClicked(this, type, id);
        }
    }

    @Nullable
    @Override
    public View createInfoWindow(MapBoxFragment MapBoxFragment, String type, Marker id) {
        // Same pattern for marker info windows: the listener's view, or null.
        if (listener != null) {
            return listener.createInfoWindow(this, type, id);
        }

        return null;
    }

    @Override
    public void onMarkerDeselected(MapBoxFragment MapBoxFragment, String type, Marker id) {
        if (listener != null) {
            // Forwards to the listener's onMarkerLongClicked with the same type and marker.
            listener.onMarkerLongClicked(this, type, id);
        }
    }

    @Override
    public void onMarkerClicked(MapBoxFragment MapBoxFragment, String type, Marker id) {
        if (listener != null) {
            listener.onMarkerClicked(this, type, id);
        }
    }

    /**
     * Re-renders the button from the last active flag that setOfflineModeButtonState stored in the
     * view's tag. A missing tag or missing button counts as inactive.
     */
    private void updateOfflineModeButton() {
        Boolean isActive = null;
        if (offlineModeButton != null && offlineModeButton.getTag() != null) {
            isActive = (Boolean) offlineModeButton.getTag();
        }
        setOfflineModeButtonState(isActive != null && isActive);
    }

    /**
     * Renders the offline button in one of three looks. The active flag is stored in the tag
     * first, so later refreshes can replay it.
     */
    private void setOfflineModeButtonState(boolean active) {
        if (offlineModeButton == null) {
            return;
        }

        offlineModeButton.setTag(Boolean.valueOf(active));
        // When the feature is disabled through applyViewState, the button and badge are hidden
        // whatever the state is.
        if (offlineModeButtonEnabled) {
            offlineModeButton.setImageResource(R.drawable.ic_checkmark_24dp);
            offlineModeButton.setVisibility(View.VISIBLE);

            // Offline mode on and no save running: dark tint, badge shown, and "activated" as the
            // description.
            if (!SaveOfflineService.isRunning() && offlineModeManager.isActive()) {
                offlineModeButton.setImageResource(R.drawable.ic_checkmark_white_24dp);
                offlineModeButton.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), R.color.oa_gray_3f));
                offlineModeButton.setVisibility(View.VISIBLE);
                offlineModeBadge.setVisibility(View.VISIBLE);
                offlineModeButton.setContentDescription(getString(com.zendelix.showcase.R.string.alert_offline_mode_activated));
            } else if (!SaveOfflineService.isRunning() && active) {
                offlineModeButton.setImageResource(R.drawable.ic_checkmark_24dp);
                offlineModeButton.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), com.zendelix.showcase.R.color.oa_white));
                offlineModeButton.setVisibility(View.VISIBLE);
                offlineModeBadge.setVisibility(View.GONE);
                offlineModeButton.setContentDescription(getString(com.zendelix.showcase.R.string.alert_offline_mode_deactivated));
            } else {
                offlineModeButton.setVisibility(View.GONE);
                offlineModeBadge.setVisibility(View.GONE);
            }
        } else {
            offlineModeButton.setVisibility(View.GONE);
            offlineModeBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the whole button layout in or out. Clickability is set per button because a view at
     * alpha 0 still receives touches. The move to content button also needs its feature flag, and
     * the bottom buttons also need the bottom visibility flag.
     */
    private void setButtonsVisible(boolean visible, boolean animate) {
        buttonsVisible = visible;
        float alpha = visible ? 1 : 0;

        if (animate) {
            buttonLayout.animate().alpha(alpha).start();
        } else {
            buttonLayout.setAlpha(alpha);
        }

        moveToContentButton.setClickable(visible && moveToContentButtonEnabled);
        compassButton.setClickable(visible);
        tourPlannerButton.setClickable(visible);
        mapLayerButton.setClickable(visible && bottomButtonsVisible);
        overflowButton.setClickable(visible && bottomButtonsVisible);
        locationButton.setClickable(visible && bottomButtonsVisible);
    }

    /**
     * Ignored while fullscreen, and does nothing when the value does not change. Otherwise it
     * fades the three bottom buttons and sets their clickability to match.
     */
    public void setBottomButtonsVisible(boolean visible, boolean animate) {
        if (fullscreen) {
            return;
        }

        if (bottomButtonsVisible != visible) {
            bottomButtonsVisible = visible;
            float alpha = visible ? 1 : 0;

            if (animate) {
                locationButton.animate().alpha(alpha).start();
                mapLayerButton.animate().alpha(alpha).start();
                overflowButton.animate().alpha(alpha).start();
            } else {
                locationButton.setAlpha(alpha);
                mapLayerButton.setAlpha(alpha);
                overflowButton.setAlpha(alpha);
            }

            locationButton.setClickable(visible);
            mapLayerButton.setClickable(visible);
            overflowButton.setClickable(visible);
        }
    }

    /**
     * Flips fullscreen, fades the buttons, moves the padding and updates the scale, then reports
     * the new state. It does nothing while the fragment has no activity.
     */
    public void toggleFullscreen() {
        if (getActivity() == null) {
            return;
        }

        fullscreen = !fullscreen;

        if (fullscreen) {
            setButtonsVisible(false, true);

            // Pushes the buttons 90dp out at the top and bottom, for example -180 px at density 2.
            // updateFields is false, so the saved padding survives for the way back.
            int margin = -DisplayUtils.dpToPx(requireContext(), 90);
            applyPadding(0, margin, 0, margin,
                    additionalMapScalePadding, false);
            // In fullscreen the scale follows only its feature flag.
            setMapScaleViewVisible(mapScaleViewEnabled);
        } else {
            setButtonsVisible(true, true);
            // Restores the stored non-fullscreen padding. The scale is hidden when the move to
            // content button is showing, which matches the rule in applyMapBounds.
            applyPadding(paddingStart, paddingTop, paddingEnd, paddingBottom,
                    additionalMapScalePadding, false);
            if (moveToContentButton.getVisibility() == View.VISIBLE) {
                setMapScaleViewVisible(false);
            }
        }

        if (listener != null) {
            listener.onMapEvent(this, fullscreen ? MapEvent.FULLSCREEN_ENABLED
                    : MapEvent.FULLSCREEN_DISABLED);
        }
    }

    /**
     * Builds the overflow menu from menuResId, decides each item's visibility from the user role,
     * connectivity and feature flags, and then configures the overflow button for zero, one or
     * several visible items.
     */
    private void updateMenuItems() {
        Menu menu = null;
        if (menuResId != null) {
            menu = new SpeedDialMenuBuilder(requireContext()).setMenuResId(menuResId).build();
        }
        if (menu == null) {
            overflowButton.setVisibility(View.GONE);
            return;
        }

        // These role checks receive the current user, which may still be null.
        final boolean isBasic = FragmentLauncher.isBasic(user);
        final boolean isPro = FragmentLauncher.isPro(user);
        final boolean isAdmin = FragmentLauncher.isAdmin(user);
        final boolean isOnline = ConnectivityHelper.isConnected(requireContext());
        final boolean isFlightVisible = getResources().getBoolean(com.zendelix.showcase.R.bool.flight_3d__enabled);
        final boolean isSkylineVisible = getResources().getBoolean(com.zendelix.showcase.R.bool.skyline__enabled);
        final boolean isBuddyBeaconVisible = getResources().getBoolean(com.zendelix.showcase.R.bool.buddy_beacon__enabled);
        final boolean isDestinationApp = getResources().getBoolean(com.zendelix.showcase.R.bool.destination_app__enabled);
        final boolean isAudioGuideVisible = getResources().getBoolean(com.zendelix.showcase.R.bool.audioguide__enabled);

        // evaluate which items to show
        final List<MenuItem> availableItems = new ArrayList<>();
        final List<MenuItem> disabledItems = new ArrayList<>();
        final List<MenuItem> overflowVisibleItems = new ArrayList<>();

        final List<MenuItem> bottomVisibleItems = new ArrayList<>();
        MenuItem flight = menu.findItem(R.id.map_3d_flight);
        if (flight != null) {
            // The 3D flight item needs its feature flag plus a pro user, a connection or the
            // destination app. It is added to overflowVisibleItems unless this is the destination
            // app.
            flight.setVisible((isPro || isOnline || isDestinationApp) && isFlightVisible);
            if (!isDestinationApp) {
                overflowVisibleItems.add(flight);
            }
        }

        MenuItem skyline = menu.findItem(R.id.map_skyline);
        if (skyline != null) {
            // Skyline follows the same rule as flight, but with a basic user instead of a pro
            // user.
            skyline.setVisible((isBasic || isOnline || isDestinationApp) && isSkylineVisible);

            if (!isDestinationApp) {
                overflowVisibleItems.add(skyline);
            }
        }

        MenuItem myMap = menu.findItem(R.id.map_my_map);
        if (myMap != null) {
            // My map is visible for admins or when online, and is added to overflowVisibleItems
            // for basic users or when online. It is a bottom-button candidate in every case.
            myMap.setVisible(isAdmin || isOnline);
            if (isBasic || isOnline) {
                overflowVisibleItems.add(myMap);
            }

            bottomVisibleItems.add(myMap);
        }

        MenuItem buddyBeacon = menu.findItem(R.id.map_buddybeacon);
        if (buddyBeacon != null) {
            buddyBeacon.setVisible(isBuddyBeaconVisible);
            bottomVisibleItems.add(buddyBeacon);
        }

        MenuItem audioGuide = menu.findItem(R.id.map_audioguide);
        if (audioGuide != null) {
            audioGuide.setVisible(isAudioGuideVisible);
            bottomVisibleItems.add(audioGuide);
        }

        // Each item is partitioned by the visibility set above. Items this method did not touch
        // keep the visibility the built menu gave them.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);

            if (menuItem.isVisible()) {
                availableItems.add(menuItem);
            } else {
                disabledItems.add(menuItem);
            }
        }

        // No visible item hides the button. One visible item turns the button into that item with
        // its icon and a direct click. Two or more open the speed dial.
        if (availableItems.size() == 0) {
            overflowButton.setVisibility(View.GONE);
        } else if (availableItems.size() == 1) {
            overflowButton.setVisibility(View.VISIBLE);
            MenuItem singleItem = availableItems.get(0);
            @IdRes final int id = singleItem.getItemId();
            overflowButton.setImageDrawable(singleItem.getIcon());
            overflowButton.setColorFilter(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.customer_colors__group_a_text));
            // The single item's click skips the speed dial and goes straight to the menu selection
            // handler.
            overflowButton.setOnClickListener(view -> onOverflowMenuItem(id, view));
        } else {
            final MenuItem myMapMenuItem = myMap;
            final MenuItem buddyMenuItem = buddyBeacon;
            final MenuItem audioGuideMenuItem = audioGuide;

            overflowButton.setVisibility(View.VISIBLE);
            overflowButton.setImageResource(R.drawable.ic_overflow_group_a_24dp);
            // The click captures the lists as they were built here, so it uses them until
            // updateMenuItems runs again.
            overflowButton.setOnClickListener(view -> showOverflowMenu(disabledItems, overflowVisibleItems, bottomVisibleItems, myMapMenuItem, buddyMenuItem, audioGuideMenuItem, view));
        }

    }

    /**
     * The view argument is not used; only the item id is passed on.
     */
    private void onOverflowMenuItem(@IdRes int menuId, View view) {
        menuSelectionListener.onItemSelected(menuId);
    }

    /**
     * Turns the item lists into id arrays and computes on-screen margins, then opens the speed
     * dial as a module.
     */
    private void showOverflowMenu(List hideItems, List overflowVisibleItems, List bottomVisibleItems, MenuItem myMap, MenuItem buddyBeacon, MenuItem audioGuide, View view) {
        int[] disabledList = new int[hideItems.size()];
        for (int i = 0; i < disabledList.length; i++) {
            MenuItem entry = (MenuItem) hideItems.get(i);
            disabledList[i] = entry.getItemId();
        }

        int[] bottomButtonsDisabledList = new int[overflowVisibleItems.size()];
        for (int i = 0; i < overflowVisibleItems.size(); i++) {
            bottomButtonsDisabledList[i] = ((MenuItem) overflowVisibleItems.get(i)).getItemId();
        }

        // if map and/or beacon are available, add them to the items that should be enabled
        final List<MenuItem> bottomMenuItemsEnabled = new ArrayList<>();
        for (int i = 0; i < bottomVisibleItems.size(); i++) {
            // A bottom candidate is enabled in these cases: my map when the offline manager is
            // available, buddy beacon when a beacon is active or offline is enabled, and the audio
            // guide while it is playing.
            if (bottomVisibleItems.get(i) == myMap && OfflineManagerProvider.get((Application) requireContext().getApplicationContext()).isAvailable()) {
                bottomMenuItemsEnabled.add((MenuItem) bottomVisibleItems.get(i));
            }

            if (bottomVisibleItems.get(i) == buddyBeacon &&
                    (BuddyBeaconManager.Companion.getInstance(requireContext()).isActive() ||
                    OfflineManagerProvider.get((Application) requireContext().getApplicationContext()).isEnabled())
            ) {
                bottomMenuItemsEnabled.add((MenuItem) bottomVisibleItems.get(i));
            }

            if (bottomVisibleItems.get(i) == audioGuide &&
                    com.zendelix.showcase.content.audioguide.player.AudioGuideFragment.Companion.getInstance(requireContext()).isPlaying()
            ) {
                bottomMenuItemsEnabled.add((MenuItem) bottomVisibleItems.get(i));
            }
        }

        int[] bottomButtonsEnabledList = new int[bottomMenuItemsEnabled.size()];
        for (int i = 0; i < bottomMenuItemsEnabled.size(); i++) {
            bottomButtonsEnabledList[i] = ((MenuItem) bottomMenuItemsEnabled.get(i)).getItemId();
        }

        // The speed dial is anchored to the overflow button. The bottom margin is the distance
        // from the button's bottom edge to the screen bottom plus 18dp. For example, a 2000 px
        // screen, button top 1700, height 150 and density 3 give 2000 - 1700 - 150 + 54 = 204.
        int screenHeight = requireContext().getResources().getDisplayMetrics().heightPixels;
        int[] locations = new int[2];
        overflowButton.getLocationOnScreen(locations);

        // distance from margin right, distance from the bottom of the screen
        int[] margins = {0, 0, DisplayUtils.dpToPx(requireContext(), 12), screenHeight - locations[1] - overflowButton.getHeight() + DisplayUtils.dpToPx(requireContext(), 18)};

        SpeedDialFragment overflowFragment = SpeedDialFragment.newInstance(false, menuResId, disabledList, R.drawable.ic_clear_group_a_24dp,
                margins, bottomButtonsDisabledList, bottomButtonsEnabledList);

        getNavigationDelegate().onAddModule(overflowFragment);
    }

    // ---------------------------------------------------------------------------------------------
    // AlertDialogFragment.ButtonClickListener
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onButtonClick(AlertDialogFragment alertDialogFragment, int id) {
        // For each offline dialog, the positive button switches offline mode and refreshes the
        // button. A ticked checkbox marks the hint as seen, which onOfflineMapAvailabilityChanged
        // checks with shouldShow. Other buttons only apply the checkbox.
        if (DIALOG_OFFLINE_MODE_ACTIVATE.equals(alertDialogFragment.getTag())) {
            OfflineModeManager offlineModeManager = new OfflineModeManager(requireContext());

            if (id == DialogInterface.BUTTON_POSITIVE) {
                offlineModeManager.setEnabled(true);
                updateOfflineModeButton();
            }

            if (alertDialogFragment.isCheckBoxChecked()) {
                SettingsStore settingsStore = new SettingsStore(requireContext());
                settingsStore.markSeen("offline_mode_activation_hint_dialog");
            }
        }

        // The deactivation dialog mirrors the activation one, with its own "seen" key.
        if (DIALOG_OFFLINE_MODE_DEACTIVATE.equals(alertDialogFragment.getTag())) {
            OfflineModeManager offlineModeManager = new OfflineModeManager(requireContext());

            if (id == DialogInterface.BUTTON_POSITIVE) {
                offlineModeManager.setEnabled(false);
                updateOfflineModeButton();
            }

            if (alertDialogFragment.isCheckBoxChecked()) {
                SettingsStore settingsStore = new SettingsStore(requireContext());
                settingsStore.markSeen("offline_mode_deactivation_hint_dialog");
            }
        }
    }

    @Override
    public void onMapStyleChanged(MapBoxFragment MapBoxFragment, MapStyleUrl selection) {
        // change map components according to the style of the map
        if (LayoutHelper.isDarkMode(requireContext())) {
            boolean mapStyleIsDark = selection.isDarkStyle(requireContext());

            for (View button : Arrays.asList(locationButton, mapLayerButton, compassButton)) {
                if (button == null) {
                    continue;
                }
                button.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        mapStyleIsDark ? R.color.oa_gray_3f : com.zendelix.showcase.R.color.oa_white));
            }

            if (listener != null) {
                listener.onMapStyleChanged(this, mapStyleIsDark);
            }
        }
    }

    @Override
    public void onTrackingModeChanged(MapBoxFragment MapBoxFragment, FollowMode followMode) {
        // The location button is updated before the listener hears about the new mode.
        updateLocationButton(followMode);

        if (listener != null) {
            listener.onTrackingModeChanged(this, followMode);
        }
    }

    @Override
    public void onMapLoaded(MapBoxFragment MapBoxFragment) {
        if (listener != null) {
            // The map having loaded is reported as CAMERA_IDLE.
            listener.onMapEvent(this, MapEvent.CAMERA_IDLE);
        }
    }

    @Override
    public void onCameraChanged(MapBoxFragment mapBoxFragment, CameraPosition position,
            LatLngBounds bounds) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.CAMERA_CHANGED);
        }

        // The compass rotates against the camera bearing, rounded to whole degrees. A bearing of
        // 30.4 gives -30.
        int rotation = (int) Math.round(-position.bearing);
        compassButton.setMapRotation(rotation);

        // The visible bounds are converted to the SDK bounding box, and the move to content and
        // scale visibility are recomputed with animation.
        BoundingBox bbox = BoundingBoxConverter.toBoundingBox(bounds);
        applyMapBounds(position.zoom, bbox, true);
    }

    @Override
    public void onSaveOfflineAvailabilityChanged(MapBoxFragment MapBoxFragment,
            boolean offlineDownloadIsPossible) {
        if (listener != null) {
            listener.onMapEvent(this, offlineDownloadIsPossible ? MapEvent.OFFLINE_SAVING_AVAILABLE
                    : MapEvent.OFFLINE_SAVING_UNAVAILABLE);
        }
    }

    /**
     * Stores the availability as the button's active flag. Then, only while the map is user
     * visible and no offline save is running, it prompts when offline mode does not match the zoom
     * state.
     */
    @Override
    public void onOfflineMapAvailabilityChanged(MapBoxFragment MapBoxFragment, boolean isMaxZoom) {
        setOfflineModeButtonState(isMaxZoom);

        if (mapBoxFragment != null && mapBoxFragment.isUserVisibleHint()) {
            OfflineModeManager offlineModeManager = new OfflineModeManager(requireContext());
            SettingsStore settingsStore = new SettingsStore(requireContext());

            // Offline mode is on but the map is not at max zoom: show the deactivation dialog, or
            // a long toast 125dp from the top once the user has opted out of that dialog.
            if (!SaveOfflineService.isRunning() && offlineModeManager.isActive() && !isMaxZoom) {
                if (settingsStore.shouldShow("offline_mode_deactivation_hint_dialog")) {
                    AlertDialogFragment alertDialogFragment = AlertDialogFragment.builder()
                            .setMessage(getString(com.zendelix.showcase.R.string.alert_offlinemode_textandroid))
                            .setPositiveButton(getString(com.zendelix.showcase.R.string.offline_mode_deactivate))
                            .setNeutralButton(getString(com.zendelix.showcase.R.string.alert_okay_got_it))
                            .setTitle(getString(com.zendelix.showcase.R.string.alert_offline_mode_activated))
                            .setCheckbox(true)
                            .setCheckBoxChecked(false)
                            .setCheckBoxText(getString(com.zendelix.showcase.R.string.notShowAnymore))
                            .build();

                    showDialog(alertDialogFragment, DIALOG_OFFLINE_MODE_DEACTIVATE);
                } else {
                    Toast offlineModeDeactivateToast = Toast.makeText(requireContext(),
                            com.zendelix.showcase.R.string.alert_offlinemode_notification,
                            Toast.LENGTH_LONG);

                    offlineModeDeactivateToast.setGravity(Gravity.TOP, 0,
                            DisplayUtils.dpToPx(requireContext(), 125));
                    offlineModeDeactivateToast.show();
                }
            } else if (!SaveOfflineService.isRunning() && !offlineModeManager.isActive() && isMaxZoom) {
                if (settingsStore.shouldShow("offline_mode_activation_hint_dialog")) {
                    AlertDialogFragment alertDialogFragment = AlertDialogFragment.builder()
                            .setMessage(getString(com.zendelix.showcase.R.string.alert_map_downloaded_text))
                            .setPositiveButton(getString(com.zendelix.showcase.R.string.activate))
                            .setNeutralButton(getString(com.zendelix.showcase.R.string.alert_okay_got_it))
                            .setTitle(getString(com.zendelix.showcase.R.string.offline_mode_offline_maps_available))
                            .setCheckbox(true)
                            .setCheckBoxChecked(false)
                            .setCheckBoxText(getString(com.zendelix.showcase.R.string.notShowAnymore))
                            .build();

                    showDialog(alertDialogFragment, DIALOG_OFFLINE_MODE_ACTIVATE);
                } else {
                    NotificationHelper.showNotification(getContext());
                }
            }
        }
    }

    /**
     * Waits for the map so the current zoom and visible bounds can be read.
     */
    private void requestOnMapBounds(boolean animated) {
        requestMapBoxFragment((mapInteraction) -> applyMapBoundsForState(animated, mapInteraction));
    }

    private void applyMapBoundsForState(boolean animated, MapBoxFragment.MapInteraction mapInteraction) {
        applyMapBounds(mapInteraction.getCameraZoom(), mapInteraction.getVisibleBounds(), animated);
    }

    /**
     * Shows the move to content button only when it is enabled, an initial zoom box exists and the
     * visible bounds are not inside it. Otherwise the content counts as on screen. The scale is
     * then shown if enabled and either fullscreen or the content is on screen.
     */
    private void applyMapBounds(double zoomLevel, BoundingBox bounds, boolean animated) {
        boolean contentOfMap = false;
        BoundingBox zoomBbox = null;
        if (mapBoxFragment != null) {
            zoomBbox = mapBoxFragment.getInitialZoomedBbox();
        }

        if (moveToContentButtonEnabled && zoomBbox != null && !BoundingBoxUtils.isInside(bounds, zoomBbox)) {
            // setVisibleAnimated receives 1 or 0 for the animation and the visibility as its
            // second argument.
            moveToContentButton.setVisibleAnimated(animated ? 1 : 0, true);
        } else {
            moveToContentButton.setVisibleAnimated(animated ? 1 : 0, false);
            contentOfMap = true;
        }

        setMapScaleViewVisible(mapScaleViewEnabled && (fullscreen || contentOfMap));
    }

    /**
     * Deferred until the map is ready. It does nothing without a map child.
     */
    private void setMapScaleViewVisible(boolean visible) {
        requestMapBoxFragment(mi -> setScaleVisibleOn(visible, mi));
    }

    private static void setScaleVisibleOn(boolean visible, MapBoxFragment.MapInteraction mi) {
        mi.setScaleVisible(visible);
    }

    @Override
    public void onMapMoveStarted(MapBoxFragment MapBoxFragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCROLL_BEGIN);
        }
    }

    @Override
    public void onMapMoved(MapBoxFragment MapBoxFragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCROLL);
        }
    }

    @Override
    public void onMapMoveEnded(MapBoxFragment MapBoxFragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCROLL_END);
        }
    }

    @Override
    public void onMapRotateStarted(MapBoxFragment MapBoxFragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCALE_BEGIN);
        }
    }

    @Override
    public void onMapRotated(MapBoxFragment MapBoxFragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCALE);
        }
    }

    @Override
    public void onMapRotateEnded(MapBoxFragment MapBoxFragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCALE_END);
        }
    }

    /**
     * Hands the callback to the map child's whenMapReady. With no child, the callback is dropped
     * and never runs.
     */
    public void requestMapBoxFragment(@NonNull ResultListener<MapBoxFragment.MapInteraction> callback) {
        if (mapBoxFragment != null) {
            mapBoxFragment.whenMapReady(callback);
        }
    }

    /**
     * Applies a host-supplied configuration. Each nullable config field changes its part only when
     * it is set. The map bounds are then recomputed, the margins adjusted and applied, and the
     * menu rebuilt if its resource changed.
     */
    public void applyViewState(SpeedDialConfig config, NavigationSettings settings) {
        // Dereferences the map child directly, so this needs the child created in onCreateView.
        setMapInteractionEnabled(config.enabled);

        if (config.expanded != null) {
            // Animated, and ignored while fullscreen by setBottomButtonsVisible.
            setBottomButtonsVisible(config.expanded, true);
        }

        if (config.labelResId != null) {
            // The labelResId value is passed to the compass as a visibility.
            compassButton.setVisibility(config.labelResId);
        }

        if (config.visibility != null) {
            tourPlannerButton.setVisibility(config.visibility);

            // Treated as a tablet layout when in landscape and not in split screen.
            final boolean isTablet = LayoutHelper.isLandscape(requireContext()) && !LayoutHelper.isSplitScreen(requireActivity());

            // Places the offline button container next to the tour planner. On a tablet it is
            // aligned to the top with an end margin of the planner width minus 8dp. On a phone it
            // sits below the planner with a -16dp top margin and an 8dp end margin.
            if (tourPlannerButton.getVisibility() != View.GONE) {

                FrameLayout layout = (FrameLayout) offlineModeButton.getParent();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                layout.setLayoutParams(params);

                if (isTablet) {
                    params.topMargin = 0;
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.removeRule(RelativeLayout.BELOW);

                    // 8dp padding to fit nicely
                    params.setMarginEnd(tourPlannerButton.getMeasuredWidth() - DisplayUtils.dpToPx(requireContext(), 8));
                } else {
                    // 16dp negative margin from the top + 8dp padding
                    params.topMargin = -(DisplayUtils.dpToPx(requireContext(), 16));
                    params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.setMarginEnd(DisplayUtils.dpToPx(requireContext(), 8));

                    params.addRule(RelativeLayout.BELOW, tourPlannerButton.getId());
                }

            } else {

                // With the tour planner gone, the offline container moves to the top of the parent
                // with no margins.
                FrameLayout layout = (FrameLayout) offlineModeButton.getParent();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();

                // relative to top of the map
                params.topMargin = 0;
                layout.setLayoutParams(params);
                params.removeRule(RelativeLayout.BELOW);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.setMarginEnd(0);
            }
        }

        if (config.animated != null) {
            // The animated value becomes the scale feature flag and is applied at once.
            mapScaleViewEnabled = config.animated;
            setMapScaleViewVisible(mapScaleViewEnabled);
        }

        if (config.clickable != null) {
            // The clickable value becomes the offline button flag, and the button is re-rendered
            // with it.
            offlineModeButtonEnabled = config.clickable;
            updateOfflineModeButton();
        }

        if (config.closeOnClick != null) {
            // The closeOnClick value becomes the move to content flag. The bounds check just below
            // uses it.
            moveToContentButtonEnabled = config.closeOnClick;
        }

        requestOnMapBounds(true);

        // This is the config's own array, so the adjustment below is written back into it.
        int[] margins = config.margins;

        if (settings.adjustMargins) {
            // Adds the navigation bottom offset, or uses the offset alone when the bottom size is
            // unknown. With an offset of 200, -1 becomes 200 and 40 becomes 240.
            margins[MARGIN_BOTTOM] = ((margins[MARGIN_BOTTOM] == VIEW_SIZE_UNKNOWN)
                    ? settings.bottomOffset
                    : (margins[MARGIN_BOTTOM] + settings.bottomOffset));
        }

        // Assigned before setPadding so the new fullscreen overrides already apply.
        fullscreenPadding = config.offsets;
        setPadding(margins[0], margins[1], margins[2], margins[3], config.anchorId);

        // Objects.equals treats two nulls as equal, so the menu is rebuilt only on a real change
        // of resource.
        if (!Objects.equals(config.menuResId, menuResId)) {
            menuResId = config.menuResId;
            updateMenuItems();
        }
    }

    private void setMapInteractionEnabled(boolean enabled) {
        mapBoxFragment.setInteractive(enabled);
    }

    /**
     * In fullscreen it only stores the new values, where -1 keeps the old one, and updates the map
     * padding when overrides exist. The button layout keeps its fullscreen offset. Outside
     * fullscreen it applies and stores them through applyPadding.
     */
    private void setPadding(int start, int top, int end, int bot, int activeButtonId) {
        if (fullscreen) {
            paddingStart = start == -1 ? paddingStart : start;
            paddingTop = top == -1 ? paddingTop : top;
            paddingEnd = end == -1 ? paddingEnd : end;
            paddingBottom = bot == -1 ? paddingBottom : bot;
            additionalMapScalePadding = activeButtonId == -1 ? additionalMapScalePadding : activeButtonId;

            if (fullscreenPadding != null) {
                // Each override replaces its side unless it is -1. For example, overrides {-1, 50,
                // -1, -1} with start 10, top 20, end 10, bottom 100 and activeButtonId 0 give map
                // padding 10, 50, 10, 100.
                int startPadding = fullscreenPadding[0] != -1 ? fullscreenPadding[0] : start;
                int topPadding = fullscreenPadding[1] != -1 ? fullscreenPadding[1] : top;
                int endPadding = fullscreenPadding[2] != -1 ? fullscreenPadding[2] : end;
                int bottomPadding = fullscreenPadding[3] != -1 ? fullscreenPadding[3] : bot;

                mapBoxFragment.setMapPadding(startPadding, topPadding + activeButtonId, endPadding, bottomPadding);
            }
        } else {
            applyPadding(start, top, end, bot, activeButtonId, true);
        }
    }

    /**
     * Animates the button layout to the given padding and sets the map padding. Stored fields
     * change only when updateFields is true, so that toggleFullscreen's temporary offset is not
     * kept.
     */
    private void applyPadding(int start, int top, int end, int bottom,
            int activeButtonId, boolean updateFields) {
        if (updateFields) {
            paddingStart = start == -1 ? paddingStart : start;
            paddingTop = top == -1 ? paddingTop : top;
            paddingEnd = end == -1 ? paddingEnd : end;
            paddingBottom = bottom == -1 ? paddingBottom : bottom;
            additionalMapScalePadding = activeButtonId == -1 ? additionalMapScalePadding : activeButtonId;
        }

        PaddingAnimator.animatePadding(buttonLayout, start, top, end, bottom);

        // The fullscreen overrides apply only when fullscreen and present. Otherwise the map gets
        // the same values as the buttons, with activeButtonId added to the top.
        if (fullscreen && fullscreenPadding != null) {

            int startPadding = fullscreenPadding[0] != -1 ? fullscreenPadding[0] : start;
            int topPadding = fullscreenPadding[1] != -1 ? fullscreenPadding[1] : top;
            int endPadding = fullscreenPadding[2] != -1 ? fullscreenPadding[2] : end;
            int bottomPadding = fullscreenPadding[3] != -1 ? fullscreenPadding[3] : bottom;

            mapBoxFragment.setMapPadding(startPadding, topPadding + activeButtonId, endPadding, bottomPadding);
        } else {
            mapBoxFragment.setMapPadding(start, top + activeButtonId, end, bottom);
        }
    }

    private static void setMapDraggableOn(boolean draggable, MapBoxFragment.MapInteraction mi) {
        mi.setInteractive(draggable);
    }

    /**
     * Deferred until the map is ready, because the interactive state is set on the map interaction
     * object.
     */
    private void setMapDraggableDeferred(boolean draggable) {
        requestMapBoxFragment((mapInteraction) -> setMapDraggableOn(draggable, mapInteraction));
    }

    /**
     * The icon follows the mode. The tint is applied only for an active mode while attached, and
     * is cleared otherwise. Nothing happens before the view exists.
     */
    private void updateLocationButton(FollowMode followMode) {
        if (locationButton != null) {
            locationButton.setImageResource(followMode.getIconRes());

            if (followMode.isActive() && getContext() != null) {
                locationButton.setColorFilter(ContextCompat.getColor(getContext(), followMode.getColorRes()));
            } else {
                locationButton.clearColorFilter();
            }
        }
    }

    /**
     * Called by the host of dialogs that we show. If we showed the skyline onboarding we
     * need to mark it as "seen".
     *
     * @param dialogFragment The dialog fragment that was just closed.
     */
    @Override
    public void onDialogClosed(KnowledgePageSliderFragment dialogFragment) {
        // Closing the skyline onboarding marks it as seen, the buddy beacon pages mark their key
        // as seen, and closing the audio guide onboarding already enables the player.
        if (DIALOG_SKYLINE_ONBOARDING.equals(dialogFragment.getTag())) {
            appSettings.setSkylineOnboardingSeen(true);
        } else if (DIALOG_BUDDY_BEACON_SENDING_KNOWLEDGEPAGES.equals(dialogFragment.getTag())
                || DIALOG_BUDDY_BEACON_WATCHING_KNOWLEDGEPAGES.equals(dialogFragment.getTag())) {
            SettingsStore settingsStore = new SettingsStore(requireContext());
            settingsStore.markSeen("buddybeacon_knowledgepages");
        } else if (DIALOG_AUDIOGUIDE_ONBOARDING.equals(dialogFragment.getTag())) {
            audioGuidePlayer.setEnabled(true);
        }
    }

    /**
     * Called by the host of dialogs that we show. If we showed the skyline onboarding we
     * continue with the feature.
     *
     * @param dialogFragment The dialog fragment that requests the feature.
     */
    @Override
    public void onFeatureRequested(KnowledgePageSliderFragment dialogFragment) {
        // Starts the feature behind each dialog. The skyline intent gets an analytics flag that is
        // true only when the activity exists, the firebase resource flag is on and tracking is
        // enabled.
        if (DIALOG_SKYLINE_ONBOARDING.equals(dialogFragment.getTag())) {
            appSettings.setSkylineOnboardingSeen(true);

            startActivity(IntentFactory.createSkylineIntent(requireContext(), (getActivity() != null
                    && getResources().getBoolean(com.zendelix.showcase.R.bool.firebase__enabled)
                    && AnalyticsTracker.isEnabled(getActivity().getApplication()))));
        } else if (DIALOG_BUDDY_BEACON_SENDING_KNOWLEDGEPAGES.equals(dialogFragment.getTag())) {
            BuddyBeaconController.openBeaconMap(this, null, true);
        } else if (DIALOG_BUDDY_BEACON_WATCHING_KNOWLEDGEPAGES.equals(dialogFragment.getTag())) {
            BuddyBeaconController.openBeaconMap(this, true);
        } else if (DIALOG_AUDIOGUIDE_ONBOARDING.equals(dialogFragment.getTag())) {
            audioGuidePlayer.setEnabled(true);
            getNavigationDelegate().onAddModule(AudioGuideFragment.create(), null);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Skyline
    // ---------------------------------------------------------------------------------------------

    private void onSkylineClick() {
        // Skyline needs device support. With support, it starts only when both camera and location
        // permissions are already granted; onRequestPermissionsResult starts it after a grant.
        // Without support, a dialog lists the missing sensors.
        if (VECompatibilityCheck.isVirtualEyeSupported(requireContext())) {
            if (LocationUtils.hasCameraPermission(this) && LocationUtils.hasLocationPermission(this)) {
                startSkyline();
            }
        } else {
            AlertDialogFragment fragment = AlertDialogFragment.builder()
                    .setTitle(getString(com.zendelix.showcase.R.string.skyline_onboarding_notcompatible_message))
                    .setMessage(VECompatibilityCheck.getMissingSensorsMessage(requireContext(),
                            getString(com.zendelix.showcase.R.string.skyline_onboarding_notcompatible_description)))
                    .setPositiveButton(getString(com.zendelix.showcase.R.string.close))
                    .setCancelable2(true)
                    .build();

            showDialog(fragment, DIALOG_SKYLINE_NOT_COMPATIBLE);
        }
    }

    /**
     * Show a skyline onboarding screen if necessary and start it afterwards.
     */
    private void startSkyline() {
        // Does nothing while location is disabled. With no last known location it shows a toast,
        // outside the project region it shows a dialog, and otherwise it continues to the
        // permission request.
        if (LocationUtils.isLocationEnabled(requireContext())) {
            Location location = LocationUtils.getLastKnownLocation(requireContext());

            if (location == null) {
                Toast.makeText(requireContext(), getString(com.zendelix.showcase.R.string.error_geolocationFailed), Toast.LENGTH_SHORT).show();
            } else if (BoundingBoxUtils.isOutsideProjectRegion(requireContext(), LocationConverter.toApiLocation(location))) {
                showDialog(AlertDialogFragment.builder()
                                .setMessage(getString(com.zendelix.showcase.R.string.alert_not_in_project_region))
                                .setPositiveButton(getString(com.zendelix.showcase.R.string.close))
                                .build(),
                        DIALOG_SKYLINE_OUTSIDE_BOUNDS);
            } else {
                requestLocationForSkyline();
            }
        }
    }

    private void requestLocationForSkyline() {
        FragmentLauncher.withPermission(this, this::onSkylineReady);
    }

    /**
     * Continues when location was granted or this is the destination app: it launches skyline
     * directly once onboarding has been seen, or shows the onboarding pages tagged so that
     * onFeatureRequested launches it. Otherwise it shows the default pages and tracks that skyline
     * is unavailable. It returns null as the Unit result.
     */
    private Unit onSkylineReady(@NonNull Boolean hasLocation) {
        if (hasLocation || getResources().getBoolean(com.zendelix.showcase.R.bool.destination_app__enabled)) {
            if (appSettings.isSkylineOnboardingSeen()) {
                startActivity(IntentFactory.createSkylineIntent(requireContext(), (getActivity() != null
                        && getResources().getBoolean(com.zendelix.showcase.R.bool.firebase__enabled)
                        && AnalyticsTracker.isEnabled(getActivity().getApplication()))));
            } else {
                NavigationActions.showKnowledgePages(this,
                        Arrays.asList(
                                new KnowledgePageFragment.Config(NavigationActions.HelpPage.SKYLINE),
                                new KnowledgePageFragment.Config(
                                        NavigationActions.HelpPage.SKYLINE_OFFLINE,
                                        KnowledgePageFragment.PageAction.OPEN_FEATURE)),
                        DIALOG_SKYLINE_ONBOARDING);
            }
        } else {
            NavigationActions.showKnowledgePagesDefault(this,
                    Arrays.asList(
                            new KnowledgePageFragment.Config(NavigationActions.HelpPage.SKYLINE),
                            new KnowledgePageFragment.Config(NavigationActions.HelpPage.SKYLINE_OFFLINE)));
            AnalyticsTracker.trackSkylineUnavailable();
        }

        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The first check uses the camera description and must also find camera permission. Only
        // if that fails is the plain location check tried, which needs location permission. Either
        // success restarts startSkyline.
        if ((LocationUtils.handlePermissionResult(requireContext(), requestCode, permissions,
                grantResults, com.zendelix.showcase.R.string.skyline_no_camera_permission_description)
                && LocationUtils.hasCameraPermission(this))
                || (LocationUtils.handlePermissionResult(requireContext(), requestCode, permissions, grantResults)
                && LocationUtils.hasLocationPermission(this))) {
            startSkyline();
        }
    }
}
