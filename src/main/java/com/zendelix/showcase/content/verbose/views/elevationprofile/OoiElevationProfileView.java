/*
 * Shows a route's distance, duration, ascent and descent in a header above a sliding drawer whose
 * pager holds an elevation profile plus any pages added later. Of the many handle overloads, only
 * those for tours and tracks act: they make the view visible, fill the header metrics and, unless
 * a progress template is set, hand the object to the profile. Profile touches and selections,
 * drawer opening and closing, page changes and detaching are forwarded to registered
 * ProfileListeners. The default listener keeps one map marker in step and refreshes the navigation
 * host. With a template set, update turns the route course's covered distance into a fraction that
 * the profile draws as the user's progress.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.format.AltitudeFormatter;
import com.zendelix.format.DistanceFormatter;
import com.zendelix.format.DurationFormatter;
import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.views.SlidingDrawer;
import com.zendelix.navigation.RouteCourse;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.content.verbose.ActionListener;
import com.zendelix.showcase.content.verbose.views.OoiDetailedView;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.views.LockableViewPager;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.marker.MarkerFactory;
import com.zendelix.showcase.navigation.crossing.OoiViewTarget;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * bind and the handle overloads take detailed objects, while update takes route-course progress;
 * the view starts GONE at runtime and only handle(Tour) or handle(Track) shows it.
 */
public class OoiElevationProfileView extends LinearLayout
    implements OoiDetailedAction, OoiDetailedView, OoiViewTarget {


    /**
     * Callbacks raised by the view. The shown flag tells whether the profile was the visible pager
     * page when the position was selected.
     */
    public interface ProfileListener {

        void onDrawerOpened();

        void onPositionSelected(@NonNull ApiLocation position, @Nullable String waytypeLabel, boolean shown);

        void onDrawerClosed();

        /**
         * Raised when the pager moves off the profile page, when the view is detached, and when
         * setHighlightedPoint gets a null point with notify set.
         */
        void onHidden();

    }

    /**
     * Mirrors the profile's selected position as one map marker under the key
     * "elevation_profile_marker" and refreshes the navigation host on drawer changes. The hosts
     * and context are read once at construction; each of them may be null, and any step that needs
     * a null one is skipped.
     */
    public static class ElevationMapListener implements ProfileListener {

        @Nullable
        private final ModuleFragment.NavigationHost navigationHost;

        @Nullable
        private final ModuleFragment.MapHost mapHost;

        @Nullable
        private final Context context;

        public ElevationMapListener(ModuleFragment moduleFragment) {
            navigationHost = moduleFragment.getNavigationHost();
            mapHost = moduleFragment.getMapHost();
            context = moduleFragment.getContext();
        }

        @Override
        public void onDrawerOpened() {
            if (navigationHost != null) {
                navigationHost.refresh();
            }
        }

        @Override
        public void onDrawerClosed() {
            // Closing goes through onHidden first, so the marker removal is requested before the
            // navigation host refreshes.
            onHidden();
            if (navigationHost != null) {
                navigationHost.refresh();
            }
        }

        @Override
        public void onPositionSelected(@NonNull ApiLocation location, @Nullable String waytypeLabel, boolean shown) {
            // A position picked while another pager page is current removes the marker instead of
            // moving it.
            if (!shown) {
                onHidden();
                return;
            }
            if (mapHost != null) {
                // The marker work is queued through whenMapReady, so it runs against a ready map
                // rather than at selection time.
                mapHost.whenMapReady(mapInteraction -> setMarker(mapInteraction, location, waytypeLabel));
            }
        }

        @Override
        public void onHidden() {
            if (mapHost != null) {
                mapHost.whenMapReady(ElevationMapListener::removeMarker);
            }
        }

        private static void removeMarker(MapBoxFragment.MapInteraction mapInteraction) {
            mapInteraction.removeMarker("elevation_profile_marker");
        }

        /**
         * Reuses the marker under the fixed key by updating its snippet and position, so repeated
         * selections move one marker instead of stacking new ones. A new circle-icon marker is
         * added only when none exists and a context is available.
         */
        private void setMarker(MapBoxFragment.MapInteraction mapInteraction,
            @NonNull ApiLocation location, @Nullable String waytypeLabel) {
            Marker marker = mapInteraction.getMarker("elevation_profile_marker");

            if (marker != null) {
                marker.setSnippet(waytypeLabel);
                marker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            } else if (context != null) {
                mapInteraction.addMarker("elevation_profile_marker",
                    new MarkerOptions()
                        .snippet(waytypeLabel)
                        .position(new LatLng(location.getLatitude(), location.getLongitude()))
                        .icon(IconFactory.getInstance(context)
                            .fromBitmap(MarkerFactory.createCircleBitmap(context))));
            }
        }
    }

    /**
     * The map-side listener of a fragment that also hears the drawer expand and collapse as
     * {@link #onExpanded()} and {@link #onCollapsed()}; subclasses add to those and call super.
     */
    public static class FragmentVisibilityListener extends ElevationMapListener {

        public FragmentVisibilityListener(ModuleFragment moduleFragment) {
            super(moduleFragment);
        }

        /**
         * Final, so subclasses hook in through onExpanded; the base navigation refresh happens
         * only if that override calls super.
         */
        @Override
        public final void onDrawerOpened() {
            onExpanded();
        }

        /**
         * Final for the same reason; an onCollapsed override that skips super also leaves the map
         * marker in place.
         */
        @Override
        public final void onDrawerClosed() {
            onCollapsed();
        }

        /** The drawer was opened: the navigation host refreshes. */
        public void onExpanded() {
            super.onDrawerOpened();
        }

        /** The drawer was closed: the marker goes and the navigation host refreshes. */
        public void onCollapsed() {
            super.onDrawerClosed();
        }
    }

    private ViewGroup headerLayout;
    private TextView clockText;
    private TextView descentText;
    private TextView ascentText;
    private TextView distanceText;
    private SlidingDrawer slidingDrawer;
    private RelativeLayout handlerLayout;
    private ImageView toggleImage;
    private ImageView clockImage;
    private LockableViewPager viewPager;
    private TabLayout pagerDots;
    private View pagerDotsDivider;
    /**
     * Replaced with a new adapter each time pages are added or removed. Its list order is the
     * pager order, and the adapter constructor rejects an empty list.
     */
    private PageViewAdapter pageAdapter;
    /**
     * Wraps profileView and is the first page; isProfileShown looks up this object's index among
     * the pages.
     */
    private ElevationProfileContainer profileContainer;
    private ElevationProfileView profileView;
    private DistanceFormatter distanceFormatter;
    private AltitudeFormatter altitudeFormatter;
    private DurationFormatter durationFormatter;
    /**
     * Read only by updateMetrics, so a change shows at the next metrics update.
     */
    private boolean timeFormatWithSeconds;

    /**
     * Notified in registration order; addListener skips entries already present, and null entries
     * are skipped when notifying.
     */
    private List<ProfileListener> listeners;

    // Template for the active route's progress tracking. If this
    //  is not null, the profile view is set up with this data
    //  and tracks the covered distance.
    private GeoJsonFeatureCollection template;

    public OoiElevationProfileView(Context context) {
        super(context);
        init(context, null);
    }

    public OoiElevationProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Helper-method that creates a proper elevation map listener for use with a module fragment.
     *
     * @param moduleFragment The module fragment containing the view.
     * @return An object instance implementing the proper logic.
     */

    public static ProfileListener createMapListener(ModuleFragment moduleFragment) {
        return new ElevationMapListener(moduleFragment);
    }

    /**
     * Builds the view tree and wiring, starting with the profile as the only page. The order
     * matters: the listener list must exist before any callback can fire, and pageAdapter must be
     * set before updatePagerVisibility and isProfileShown read it.
     */
    private void init(Context context, AttributeSet attrs) {
        listeners = new ArrayList<>();

        OoiFormatter ooiFormatter = OoiFormatter.create(context);
        distanceFormatter = ooiFormatter.getDistanceFormatter();
        altitudeFormatter = ooiFormatter.getAltitudeFormatter();
        durationFormatter = ooiFormatter.getDurationFormatter();

        // Durations are formatted without seconds until setTimeFormatWithSecondsEnabled(true) is
        // called.
        timeFormatWithSeconds = false;

        inflate(context, R.layout.ooi_details_module_elevation_profile_view, this);

        setOrientation(VERTICAL);

        // Animates child visibility changes, such as the pager dots appearing when a second page
        // is added.
        setLayoutTransition(new LayoutTransition());

        headerLayout = findViewById(R.id.elevation_profile_header_layout);
        headerLayout.setOnClickListener(this::onHeaderRotateClick);

        clockText = findViewById(R.id.elevation_clock_text);
        descentText = findViewById(R.id.elevation_descent_text);
        ascentText = findViewById(R.id.elevation_ascent_text);
        distanceText = findViewById(R.id.elevation_distance_text);
        slidingDrawer = findViewById(R.id.elevation_profile_sliding_drawer);
        handlerLayout = findViewById(R.id.elevation_profile_handler);
        clockImage = findViewById(R.id.elevation_clock_image);

        // A header tap toggles the drawer with animation via setDrawerExpanded(true).
        headerLayout.setOnClickListener(this::onHeaderToggleClick);

        slidingDrawer.setOnDrawerOpenListener(this::handleDrawerOpened);
        slidingDrawer.setOnDrawerCloseListener(this::handleDrawerClosed);

        // Drawer width changes are relayed to the profile; see onDrawerLayoutChange.
        slidingDrawer.addOnLayoutChangeListener(this::onDrawerLayoutChange);

        toggleImage = findViewById(R.id.elevation_profile_image_toggle);

        viewPager = findViewById(R.id.view_pager);
        // Keeps up to two pages on each side of the current one instantiated, so the profile
        // container is not torn down when the user swipes to a nearby page.
        viewPager.setOffscreenPageLimit(2);

        profileContainer = new ElevationProfileContainer(getContext());
        profileView = profileContainer.getElevationProfileView();

        profileView.setWithWayInfo(true);
        profileView.setWithPois(true);
        profileView.setWithWaypoints(true);
        // Locks the drawer and pager while a finger is on the profile, and forwards every selected
        // position to all listeners.
        profileView.addListener(new ElevationProfileView.ElevationProfileListener() {
            @Override
            public void onTouchDown() {
                // If the user has touched to initiate a move,
                //  make sure that the slider is not capturing
                //  move events.
                slidingDrawer.lock();
                // The pager is locked as well, so a horizontal drag stays with the profile instead
                // of changing pages.
                viewPager.setLocked(true);
            }
            @Override
            public void onTouchUp() {
                slidingDrawer.unlock();
                viewPager.setLocked(false);
            }
            @Override
            public void onPositionSelected(ApiLocation location, String waytypeLabel) {
                // Computed once per selection. Example: with pages [profile, extra] and the pager
                // on item 1, shown is false, and the default listener removes its marker instead
                // of moving it.
                boolean shown = isProfileShown();
                for (ProfileListener listener : OoiElevationProfileView.this.listeners) {
                    if (listener != null) {
                        listener.onPositionSelected(location, waytypeLabel, shown);
                    }
                }
            }
        });

        // When the profile is laid out again, the drawer is invalidated so it redraws around it.
        profileView.addOnLayoutChangeListener(this::onProfileLayoutChange);

        pageAdapter = new PageViewAdapter(CollectionUtils.wrap(profileContainer));
        viewPager.setAdapter(pageAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Leaving the profile page hides the marker so it does not linger; with a single
                // page isProfileShown is always true, so this never fires.
                if (!isProfileShown()) {

                    for (ProfileListener listener : listeners) {
                        if (listener != null) {
                            listener.onHidden();
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int status) {

            }
        });

        pagerDots = findViewById(R.id.elevation_profile_pager_dots);
        pagerDotsDivider = findViewById(R.id.elevation_profile_pager_dots_divider);
        // With auto-refresh on, the dots follow the pager's adapter, including the new adapters
        // set by addPage and removePage.
        pagerDots.setupWithViewPager(viewPager, true);

        updatePagerVisibility();

        // Outside the layout editor the view stays GONE until a tour or track is handled; in the
        // editor it remains visible for preview.
        if (!isInEditMode()) {
            setVisibility(GONE);
        }
    }

    private void onHeaderRotateClick(View view) {
        rotateToggleImage();
    }

    private void onHeaderToggleClick(View view) {
        setDrawerExpanded(true);
    }

    /**
     * Flips the toggle arrow and tells every listener that the drawer opened.
     */
    private void handleDrawerOpened() {
        rotateToggleImage();

        for (ProfileListener listener : listeners) {
            if (listener != null) {
                listener.onDrawerOpened();
            }
        }
    }

    /**
     * The profile selection is cleared before listeners hear of the close, so no highlighted point
     * survives a closed drawer.
     */
    private void handleDrawerClosed() {
        rotateToggleImage();

        profileView.resetSelection();
        for (ProfileListener listener : listeners) {
            if (listener != null) {
                listener.onDrawerClosed();
            }
        }
    }

    /**
     * Only a change of width asks the profile for a new layout. Example: bounds 0..1080 becoming
     * 0..720 changes the width from 1080 to 720 and triggers it; a shift to 100..1180 keeps the
     * width at 1080 and does nothing.
     */
    private void onDrawerLayoutChange(
        View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
        int oldBottom) {
        if (Math.abs(left - right) != Math.abs(oldLeft - oldRight)) {
            profileView.requestLayout();
        }
    }

    private void onProfileLayoutChange(
        View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
        int oldBottom) {
        slidingDrawer.invalidate();
    }

    /**
     * Listeners hear onHidden before the view leaves the window, so the default listener removes
     * its map marker.
     */
    @Override
    protected void onDetachedFromWindow() {
        for (ProfileListener listener : listeners) {
            if (listener != null) {
                listener.onHidden();
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * True with a single page, or when the current item equals the container's index among the
     * pages. Example: pages [extra, profile] with current item 1 give true. If the container is no
     * longer a page, indexOf yields -1, which no item matches.
     */
    private boolean isProfileShown() {
        return pageAdapter.getCount() == 1 || viewPager.getCurrentItem() == pageAdapter.getViews().indexOf(profileContainer);
    }

    public void setPois(List<OoiSnippet> pois) {
        profileView.setPois(pois);
    }

    public void setWaypoints(List<Waypoint> waypoints) {
        profileView.setWaypoints(waypoints);
    }

    public int getCurrentPageIndex() {
        return viewPager.getCurrentItem();
    }

    public void setPageIndex(int index) {
        viewPager.setCurrentItem(index);
    }

    public boolean containsView(@NonNull View view) {
        return pageAdapter.getViews().contains(view);
    }

    /**
     * Returns false and changes nothing if the view is already a page. Otherwise it inserts at the
     * index clamped to 0..size and installs a new adapter built from the changed list. Example:
     * with [profile], index 5 puts the view at position 1 and index -3 puts it at 0, ahead of the
     * profile.
     */
    public boolean addPage(int index, @NonNull View view) {
        if (containsView(view)) {
            return false;
        }
        List<View> views = pageAdapter.getViews();
        views.add(Math.min(Math.max(0, index), views.size()), view);

        // One page gets TOUCH_EVERYWHERE and more pages get TOUCH_DOT; removePage applies the same
        // rule after a removal.
        profileView.setInteractionMode((views.size() == 1) ?
                                       ElevationProfileView.InteractionMode.TOUCH_EVERYWHERE :
                                       ElevationProfileView.InteractionMode.TOUCH_DOT);
        profileView.setWithWayInfo(true);

        pageAdapter = new PageViewAdapter(views);
        viewPager.setAdapter(pageAdapter);

        // Dots, divider, pager margin and drawer offset are brought in line with the new page
        // count.
        updatePagerVisibility();

        return true;
    }

    /**
     * Returns false if the view is not a page. Removing the only remaining page makes the
     * PageViewAdapter constructor throw IllegalArgumentException, because it refuses an empty
     * list.
     */
    public boolean removePage(@NonNull View view) {
        List<View> views = pageAdapter.getViews();
        if (views.remove(view)) {
            profileView.setInteractionMode((views.size() == 1) ?
                                           ElevationProfileView.InteractionMode.TOUCH_EVERYWHERE :
                                           ElevationProfileView.InteractionMode.TOUCH_DOT);

            pageAdapter = new PageViewAdapter(views);
            viewPager.setAdapter(pageAdapter);

            updatePagerVisibility();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Passes the padding to the header, the profile container and every page instead of this
     * layout; super is not called, so this LinearLayout's own padding stays unchanged.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        headerLayout.setPadding(left, top, right, bottom);

        profileContainer.setPadding(left, top, right, bottom);

        for (View view : pageAdapter.getViews()) {
            view.setPadding(left, top, right, bottom);
        }
    }

    /**
     * With more than one page this shows the dots and divider, and gives the pager a 25dp bottom
     * margin instead of 1dp. It also sets the drawer's expanded offset to the screen height in
     * pixels minus dpToPx(280) instead of dpToPx(260). Each value is written only when it differs
     * from the current one.
     */
    private void updatePagerVisibility() {
        boolean multiplePages = pageAdapter.getViews().size() > 1;

        int visibility = multiplePages ? View.VISIBLE : View.GONE;

        if (visibility != pagerDots.getVisibility()) {
            pagerDots.setVisibility(visibility);
        }

        if (visibility != pagerDotsDivider.getVisibility()) {
            pagerDotsDivider.setVisibility(visibility);
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();

        int previousBottomMargin = lp.bottomMargin;
        int bottomMargin = DisplayUtils.dpToPx(getContext(), multiplePages ? 25f : 1f);

        if (previousBottomMargin != bottomMargin) {
            lp.bottomMargin = bottomMargin;
            viewPager.setLayoutParams(lp);
        }

        final int heightInDp = getContext().getResources().getDisplayMetrics().heightPixels - DisplayUtils
            .dpToPx(getContext(), multiplePages ? 280f : 260f);

        if (slidingDrawer.getExpandedOffset() != heightInDp) {
            slidingDrawer.setExpandedOffset(heightInDp);
            // refreshOffset follows setExpandedOffset so the drawer applies the new offset to its
            // current state.
            slidingDrawer.refreshOffset();
        }
    }

    /**
     * rotationBy is relative to the current angle, so each open or close flips the arrow half a
     * turn, and two calls bring it back.
     */
    private void rotateToggleImage() {
        toggleImage.animate().rotationBy(180);
    }

    /**
     * Uses the header's measured height, falling back to defaultHeaderHeight while it is still 0,
     * as it is before the first measure pass.
     */
    public int getHeaderHeight() {
        int height = 0;
        if (headerLayout != null) {
            height = headerLayout.getMeasuredHeight();
        }

        if (height == 0) {
            height = defaultHeaderHeight(getContext());
        }
        return height;
    }

    /**
     * Helper-method that will supply a default measurement of the header
     * if the header has not been measured.
     *
     * @param context The context for measurements.
     * @return The header height.
     */

    public static int defaultHeaderHeight(@Nullable Context context) {
        return context != null
               ? DisplayUtils.dpToPx(context, 22f)
               : 0;
    }

    /**
     * Returns 0 unless the view is visible and the drawer is open; then it returns the pager's
     * measured height, which is also 0 before measuring.
     */
    public int getDrawerHeight() {
        if (getVisibility() != VISIBLE ||
            !isDrawerOpen() ||
            viewPager == null) {
            return 0;
        } else {
            return viewPager.getMeasuredHeight();
        }
    }

    /**
     * Returns 0 when the handle view is missing or not yet measured.
     */
    public int getHandlerHeight() {
        return handlerLayout != null ?
               handlerLayout.getMeasuredHeight() :
               0;
    }

    /**
     * Returns the pager dots' measured height, which is 0 before they are measured.
     */
    public int getPagerHeight() {
        return pagerDots != null ?
               pagerDots.getMeasuredHeight() :
               0;
    }

    /**
     * A non-null template loads its GeoJSON into the profile and makes handle(Tour) and
     * handle(Track) skip setData. Null clears the progress with NaN, but the profile keeps the
     * template data until the next tour or track is handled.
     */
    public void setTemplate(@Nullable GeoJsonFeatureCollection ooiTemplate) {
        this.template = ooiTemplate;
        if (ooiTemplate != null) {
            profileView.updateGeoJson(ooiTemplate, null);
        } else {
            profileView.setUserDistance(Double.NaN);
        }
    }

    public GeoJsonFeatureCollection getTemplate() {
        return this.template;
    }

    /**
     * Applied only when both values are numbers and 0 <= start < end <= 1; anything else is
     * ignored. Example: (0.2, 0.6) is applied, while (0.5, 0.5) and (0.0, 1.2) change nothing.
     */
    public void setRange(double start, double end) {
        if (!Double.isNaN(start) && !Double.isNaN(end) &&
            start < 1.0 && end <= 1.0 &&
            start >= 0.0 && end > 0.0 &&
            end > start) {
            profileView.setRange(start, end);
        }
    }

    /**
     * Hands this view to the object as its OoiDetailedAction; among the handle overloads here,
     * only those for Tour and Track have an effect.
     */
    @Override
    public void bind(OAX oaxContext, GlideRequests glideRequests, OoiFormatter ooiFormatter, OoiDetailed ooi) {
        ooi.apply(this);
    }

    public void setSimplificationEnabled(boolean enabled) {
        profileView.setSimplificationEnabled(enabled);
    }

    /**
     * Takes effect at the next updateMetrics call, not on the text already shown.
     */
    public void setTimeFormatWithSecondsEnabled(boolean useSeconds) {
        timeFormatWithSeconds = useSeconds;
    }

    public void setInteractionMode(ElevationProfileView.InteractionMode interactionMode) {
        profileView.setInteractionMode(interactionMode);
    }

    public void setStaticEnabled(boolean enabled) {
        profileView.setStatic(enabled);
    }

    public boolean isDrawerOpen() {
        return slidingDrawer.isOpened();
    }

    // Toggles the drawer; when the flag is set, the transition is animated.
    public void setDrawerExpanded(boolean expanded) {
        // The flag selects animation, not direction. Example: on an open drawer, true runs
        // animateClose and false calls close directly; on a closed one, they call animateOpen and
        // open.
        if (slidingDrawer.isOpened()) {
            if (expanded) {
                slidingDrawer.animateClose();
            } else {
                slidingDrawer.close();
            }
        } else {
            if (expanded) {
                slidingDrawer.animateOpen();
            } else {
                slidingDrawer.open();
            }
        }
    }

    @Override
    public void setListener(ActionListener actionListener) {

    }

    /**
     * This and every following handle overload through Story ignore their object, so binding such
     * a type leaves the view as it was, GONE if it was never shown.
     */
    @Override
    public void handle(AccessibilityReport report) {
        // no op
    }

    @Override
    public void handle(AvalancheReport report) {
        // no op
    }

    @Override
    public void handle(Basket basket) {
        // no op
    }

    @Override
    public void handle(Challenge challenge) {
        // no op
    }

    @Override
    public void handle(Comment comment) {
        // no op
    }

    @Override
    public void handle(Condition condition) {
        // no op
    }

    @Override
    public void handle(Document document) {
        // no op
    }

    @Override
    public void handle(Event event) {
        // no op
    }

    @Override
    public void handle(Image image) {
        // no op
    }

    @Override
    public void handle(KnowledgePage page) {
        // no op
    }

    @Override
    public void handle(LandingPage page) {
        // no op
    }

    @Override
    public void handle(Offer offer) {
        // no op
    }

    @Override
    public void handle(Organization organization) {
        // no op
    }

    @Override
    public void handle(Region region) {
        // no op
    }

    @Override
    public void handle(Task task) {
        // no op
    }

    @Override
    public void handle(User user) {
        // no op
    }

    @Override
    public void handle(Webcam webcam) {
        // no op
    }

    @Override
    public void handle(SocialGroup socialGroup) {
        // no op
    }

    @Override
    public void handle(CustomPage customPage) {
        // no op
    }

    @Override
    public void handle(Hut page) {
        // no op
    }

    @Override
    public void handle(Facility page) {
        // no op
    }

    @Override
    public void handle(SkiResort page) {
        // no op
    }

    @Override
    public void handle(Poi page) {
        // no op
    }

    @Override
    public void handle(Gastronomy page) {
        // no op
    }

    @Override
    public void handle(Literature page) {
        // no op
    }

    @Override
    public void handle(Guide page) {
        // no op
    }

    @Override
    public void handle(Lodging page) {
        // no op
    }

    @Override
    public void handle(Story page) {
        // no op
    }

    /**
     * Makes the view visible and hides the drawer handle for a tour labelled PREMIUM unless the
     * tour's meta grants user access. Example: a PREMIUM tour with null meta leaves the handle
     * GONE. The header shows the minimal duration, since isMovingTime is false.
     */
    @Override
    public void handle(Tour tour) {
        setVisibility(VISIBLE);

        boolean isPremiumUser = tour.getMeta() != null &&
                                tour.getMeta().getPremium() != null &&
                                tour.getMeta().getPremium().isUserAccess();

        handlerLayout.setVisibility((tour.hasLabel(Label.PREMIUM)) && !isPremiumUser ? GONE : VISIBLE);

        updateMetrics(tour.getMetrics(), false);

        if (template == null) {
            profileView.setData(tour);
        }
    }

    /**
     * The handle is always shown for tracks. The header prefers the moving duration when the
     * metrics carry one.
     */
    @Override
    public void handle(Track track) {
        setVisibility(VISIBLE);
        handlerLayout.setVisibility(VISIBLE);

        updateMetrics(track.getMetrics(), true);

        if (template == null) {
            profileView.setData(track);
        }
    }

    /**
     * With a template, progress is covered distance divided by route distance. Example: 3000
     * covered on a 12000 route gives 0.25. Without a template, route updates are ignored.
     */
    @Override
    public void update(OAX oaxContext, GlideRequests glideRequests, OoiFormatter ooiFormatter, RouteCourse routeCourse) {
        if (template != null) {
            profileView.setUserDistance(routeCourse.getCoveredDistance() / routeCourse.getRouteDistance());
        }
    }

    /**
     * Missing metric parts fall back to 0. Duration is the moving value only when isMovingTime is
     * set and a moving value exists, and the minimal value otherwise. Example: moving 3600 and
     * minimal 4000 show 3600 with the moving-clock icon for a track and 4000 with the plain clock
     * for a tour.
     */
    public void updateMetrics(Metrics metrics, boolean isMovingTime) {
        double duration = 0;
        boolean isMovingDuration = false;

        if (metrics != null && metrics.getDuration() != null) {
            isMovingDuration = isMovingTime && metrics.getDuration().getMoving() != null;
            duration = isMovingDuration ? metrics.getDuration().getMoving() : metrics.getDuration().getMinimal();
        }
        int ascent = metrics != null && metrics.getElevation() != null ? metrics.getElevation().getAscent() : 0;
        int descent = metrics != null && metrics.getElevation() != null ? metrics.getElevation().getDescent() : 0;
        // Length is shown only when the metrics carry no track distance.
        int length = metrics != null ? metrics.getLength() : 0;
        int distance = metrics != null && metrics.getDistance() != null && metrics.getDistance().getTrack() != null ? metrics
            .getDistance().getTrack().intValue() : length;

        distanceText.setText(distanceFormatter.format(distance));

        clockText.setText(durationFormatter.format(duration, timeFormatWithSeconds));
        // The spoken form is set as the content description, so screen readers announce the
        // duration in words rather than the compact text.
        clockText.setContentDescription(durationFormatter.formatSpoken(duration, timeFormatWithSeconds));

        ascentText.setText(altitudeFormatter.format(ascent));
        descentText.setText(altitudeFormatter.format(descent));

        clockImage.setImageResource(isMovingDuration ?
                                    R.drawable.ic_clock_moving_time_16dp :
                                    R.drawable.ic_clock_16dp);
    }

    /**
     * Adds an external listener, giving interested parties the
     * opportunity to learn about particular changes.
     * @param listener Listener to add.
     */

    /**
     * Adds a fragment's listener that hears the drawer expand and collapse (see
     * {@link #addListener(ProfileListener)}).
     */
    public void addVisibilityListener(FragmentVisibilityListener listener) {
        addListener(listener);
    }

    /**
     * Highlights a point of the profile for the listeners (the map shows a marker there), or,
     * with null, clears the profile's selection and the marker. The listeners are told only when
     * notify is set.
     */
    public void setHighlightedPoint(@Nullable ApiLocation point, boolean notify) {
        // A null point clears the profile selection even when notify is false; a non-null point
        // reaches only the listeners and does not move the profile's own selection.
        if (point == null) {
            profileView.resetSelection();
        }
        if (!notify) {
            return;
        }
        for (ProfileListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            if (point != null) {
                // Positions passed this way carry no waytype label and always count as shown,
                // whatever page is current.
                listener.onPositionSelected(point, null, true);
            } else {
                listener.onHidden();
            }
        }
    }

    /**
     * Duplicates by equals are ignored. A null listener can be added once and is then skipped on
     * every notification.
     */
    public void addListener(ProfileListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    // ----------------------------------------------------------------------
    // Page view adapter
    // ----------------------------------------------------------------------

    private static class PageViewAdapter extends androidx.viewpager.widget.PagerAdapter {

        private final List<View> views;

        private PageViewAdapter(@NonNull List<View> views) {
            // A null or empty list is rejected, so every adapter has at least one page.
            if (views == null || views.isEmpty()) {
                throw new IllegalArgumentException("You must not pass an empty list of views");
            }
            this.views = CollectionUtils.safeCopy(views);
        }

        /**
         * addPage and removePage change the list returned here and then build a new adapter from
         * it, rather than changing this adapter in place.
         */
        public List<View> getViews() {
            return CollectionUtils.safeCopy(views);
        }

        @Override
        public boolean isViewFromObject(View view, @NonNull Object o) {
            return view == o;
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);

            if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                // detach from the previous parent before adding
                ((ViewGroup) view.getParent()).removeView(view);
            }

            // Adding a view that still has a parent throws IllegalStateException, so the detach
            // above must come first; this matters when a new adapter reuses page views.
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            // The view is only taken out of the container and stays in the list, so
            // instantiateItem can add it again later.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return views.size();
        }
    }

}
