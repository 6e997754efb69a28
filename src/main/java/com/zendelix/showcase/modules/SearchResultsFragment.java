/*
 * Runs a combined map and list search screen. A search bar and a suggestion list live in as child
 * fragments, and a floating button, a start/end search chip, an optional region chip and an
 * empty-state view are laid over the map. Typed text, chosen suggestions, incoming intents and
 * finished map gestures become filter or repository queries, and these reach the list through
 * applyFilter or applyRepositoryQuery and then showList. getMapConfig runs on each layout pass and
 * recomputes the alpha, offsets and clickability of every overlay. Region lookups run through a
 * RegionsRequester, and their results reach selectedRegion through onUpdate and onError.
 * onCreateView must create the overlays and child fragments before getMapConfig or
 * updateLayoutState run, because those methods use them without null checks.
 */
package com.zendelix.showcase.modules;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.utils.NetworkUtils;
import com.zendelix.framework.util.ScreenMetrics;
import com.zendelix.geometry.AreaCalculator;
import com.zendelix.showcase.R;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.search.RegionsQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.TranslationPreference;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.ContinuousRequester;
import com.zendelix.sdk.utils.RegionsRequester;
import com.zendelix.showcase.AnalyticsTracker;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.dialogs.FragmentLauncher;
import com.zendelix.showcase.data.paging.PagedResult;
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder;
import com.zendelix.showcase.viewmodel.TrackRecordingData;
import com.zendelix.showcase.billing.ConnectivityHelper;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource;
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource;
import com.zendelix.showcase.content.snippet.datasource.RepositoryDataSource;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.framework.FragmentBackStackListener;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.framework.Logger2;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.geo.FragmentUtils;
import com.zendelix.showcase.framework.geo.ImageUtils;
import com.zendelix.showcase.framework.ModuleFragment.MapHost;
import com.zendelix.showcase.framework.ModuleFragment.NavigationHost;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.views.AutoSizeFloatingActionbutton;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.framework.views.EmptyStateView;
import com.zendelix.showcase.geo.BoundingBoxConverter;
import com.zendelix.showcase.map.marker.BoundingBoxUtils;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapSnippetFragment;
import com.zendelix.showcase.map.SpeedDialConfig;
import com.zendelix.showcase.map.coordinates.CoordinatesPaywall;
import com.zendelix.showcase.offline.OfflineMapSavingFragment;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.showcase.search.FilterStore;
import com.zendelix.showcase.search.SearchBarFragment;
import com.zendelix.showcase.search.SuggestionListFragment;
import com.zendelix.showcase.search.filter.FilterItem;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.Unit;

/**
 * Gets region results as a ContinuousRequester listener, alert clicks as a dialog listener, and
 * bar and suggestion events from the two child fragments it adds to itself.
 */
public class SearchResultsFragment extends ListMapModuleFragment implements ContinuousRequester.Listener,
        AlertDialogFragment.ButtonClickListener, SearchBarFragment.SearchBarListener,
        SuggestionListFragment.SuggestionListener {

    /**
     * Added in onCreateView. The pro-state observer sets its visibility and getMapConfig sets its
     * alpha and offset.
     */
    private AutoSizeFloatingActionbutton fab;
    /**
     * Toolbar of the end app bar. Menus go into it only when hasMultipleModules() is true;
     * otherwise they go into the search bar.
     */
    private Toolbar appBarToolbar;

    /**
     * Found again by the tag "search_fragment" after recreation, so one instance survives
     * configuration changes.
     */
    private SearchBarFragment searchFragment;
    /**
     * Tagged "suggest_fragment". It starts hidden, the OPEN bar event shows it and puts it on the
     * back stack, and its visibility feeds isBottomBarItem and getMapConfig.
     */
    private SuggestionListFragment suggestFragment;

    /**
     * One chip that means "start search" with no filter active and "end search" with one;
     * updateLayoutState swaps its look and openSearchFromMap picks the action.
     */
    private CardTextView startSearchButton;
    /**
     * Stays null unless the travel_guide__enabled resource is true, so every use checks for null
     * first.
     */
    private CardTextView travelGuideButton;
    /**
     * Shown for empty results. getMapConfig hides it again whenever the floating button is
     * invisible or it has no content.
     */
    private EmptyStateView emptyStateView;

    /**
     * First region from the latest region lookup, or null. It is kept across recreation and
     * cleared on lookup errors or once a list is shown.
     */
    private GeoRegion selectedRegion;

    /**
     * Created lazily by updateRegions, then cancelled and dropped once a list fragment exists, so
     * a later lookup builds a fresh one.
     */
    private RegionsRequester regionsRequester;

    /**
     * Read from the map view model when a snippet is selected or hidden, and set false when one is
     * shown. While true, getMapConfig fades out the floating button.
     */
    private boolean offlineEnabled;
    /**
     * Rounded camera zoom, or -1 before the first reading. getMapConfig leaves the travel guide
     * chip alone while it is negative.
     */
    private int zoomLevel;
    /**
     * Set by scroll-end and scale-end map events and cleared by the next CAMERA_IDLE. This way
     * only those gestures cause a refilter or a region lookup, not every camera change.
     */
    private boolean mapMoved;
    /**
     * Shared store whose filter seeds a new search and is updated when a filter comes in from an
     * intent or action mode.
     */
    private FilterStore filterStore;

    /**
     * Top-level screen with bottom bar item 0 and no view modes, like the two overloads that
     * follow.
     */
    public static SearchResultsFragment newInstance(String savedQuery) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.setArguments(buildArguments(savedQuery, true, 0, null, null));
        return fragment;
    }

    public static SearchResultsFragment newInstance(String savedQuery, SnippetListFragment.Builder builder) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.setArguments(buildArguments(savedQuery, true, 0, null, builder));
        return fragment;
    }

    public static SearchResultsFragment newInstance(String savedQuery, ViewMode[] viewModes, SnippetListFragment.Builder listBuilder) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.setArguments(buildArguments(savedQuery, true, 0, viewModes, listBuilder));
        return fragment;
    }

    /**
     * Takes the header, the top-level flag and the bottom bar item from the caller and passes no
     * view modes.
     */
    public static SearchResultsFragment newInstance(String header, boolean isTopLevel,
                                                    int bottomBarItem,
                                                    SnippetListFragment.Builder builder) {
        return createWithArguments(header, isTopLevel, bottomBarItem, null, builder);
    }

    public static SearchResultsFragment newInstance(String header, boolean isTopLevel,
                                                    SnippetListFragment.Builder builder) {
        return createWithArguments(header, isTopLevel, 0, null, builder);
    }

    /**
     * Every factory ends in buildArguments, so the restore logic can rely on all screens having
     * the same argument layout.
     */
    public static SearchResultsFragment createWithArguments(String header, boolean isTopLevel,
                                                             int bottomBarItem,
                                                             ViewMode[] viewModes, SnippetListFragment.Builder builder) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.setArguments(buildArguments(header, isTopLevel, bottomBarItem, viewModes, builder));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These fields are reset on each create, so zoomLevel reads as unknown (-1) until
        // storeZoom or a camera idle event sets it.
        this.zoomLevel = -1;
        this.offlineEnabled = false;
        // Uses the same key that onSaveInstanceState writes. On a fresh start there is no saved
        // state and no region.
        this.selectedRegion = savedInstanceState != null ? BundleUtils.getGeoRegion(savedInstanceState, "state_visible_region") : null;
        this.filterStore = FilterStore.getInstance(requireContext());
        this.mapMoved = false;

        // If a visible box was saved before recreation, the map is fitted back to it once map
        // interaction is available.
        BoundingBox boundingBox = savedInstanceState != null ? BundleUtils.getBoundingBox(savedInstanceState, "state_visible_bbox") : null;
        if (boundingBox != null) {
            withMapInteraction(inter -> fitMapToBox(boundingBox, inter));
        }

        // Refresh the search bar whenever the back stack changes.
        getChildFragmentManager().addOnBackStackChangedListener(this::refreshSearchEnabled);
    }

    /**
     * Passes zero padding on all four sides.
     */
    private static void fitMapToBox(BoundingBox boundingBox, MapBoxFragment.MapInteraction inter) {
        inter.showBoundingBox(boundingBox, false, new int[]{0, 0, 0, 0}, -1d, null);
    }

    /**
     * The search bar shows only a back arrow when the screen is not a bottom bar item. Since
     * isBottomBarItem depends on whether the suggestion list is visible, this is checked again on
     * every back stack change.
     */
    private void refreshSearchEnabled() {
        if (searchFragment != null) {
            searchFragment.setArrowOnly2(!isBottomBarItem());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = super.onCreateView(inflater, container, savedInstanceState);

        // With no root view, nothing is added and the overlay fields stay null.
        if (result == null) {
            return null;
        }

        // A repository-query source marks the personal region page: the bar gets a different
        // placeholder, the suggestion list is set up for it, and both chips are hidden further
        // down.
        final OoiDataSource currentDataSource = getCurrentDataSource();
        final boolean isMyRegion = currentDataSource != null &&
                currentDataSource.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY;

        ViewGroup root = (ViewGroup) result;

        // Placed 12dp from the start edge and 95dp from the bottom, and kept GONE until
        // updateFabVisibility decides.
        fab = new AutoSizeFloatingActionbutton(requireContext());
        ViewGroup.MarginLayoutParams lp = createLayoutParams(
                Gravity.START | Gravity.BOTTOM,
                new int[]{DisplayUtils.dpToPx(requireContext(), 12), 0, 0, DisplayUtils.dpToPx(requireContext(), 95)});

        fab.setImageResource(com.zendelix.showcase.R.drawable.ic_pro);
        fab.setColorFilter(ContextCompat.getColor(requireContext(), R.color.oa_white));
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.pro_blue_mid)));
        fab.setVisibility(View.GONE);
        root.addView(fab, lp);
        fab.setOnClickListener(this::onFabClicked);

        // Hide the toolbar of the start app bar
        Toolbar startAppBar = result.findViewById(com.zendelix.showcase.R.id.app_bar_start).findViewById(com.zendelix.showcase.R.id.toolbar);
        startAppBar.setVisibility(View.GONE);
        // Later menu code uses this end toolbar; the start toolbar was just hidden.
        appBarToolbar = result.findViewById(com.zendelix.showcase.R.id.app_bar_end).findViewById(com.zendelix.showcase.R.id.toolbar);

        // The child fragments are created only when none exists yet under the tag; after
        // recreation the existing ones are reused, which avoids adding a second copy of each.
        searchFragment = (SearchBarFragment) getChildFragmentManager().findFragmentByTag("search_fragment");
        if (searchFragment == null) {
            // The suggestion list is added in the same transaction as the bar but hidden, so it is
            // in place before the first OPEN event shows it.
            suggestFragment = SuggestionListFragment.newInstance(null, isMyRegion, false, false);

            searchFragment = SearchBarFragment.newInstance(
                    isMyRegion ? getString(R.string.where_placeholder_MyPage) : getString(R.string.search_placeholder),
                    getTitle(), !isBottomBarItem(), false, isMyRegion);

            // The commit is skipped when not attached, leaving both fragments created but not
            // added.
            if (FragmentUtils.isAttached(this)) {
                getChildFragmentManager().beginTransaction()
                        .add(com.zendelix.showcase.R.id.fragment_container_app_bar_start, searchFragment, "search_fragment")
                        .add(com.zendelix.showcase.R.id.fragment_container_suggest, suggestFragment, "suggest_fragment")
                        .hide(suggestFragment)
                        .commit();
            }
        } else {
            // On recreation, the suggestion list is fetched by its tag so both fields point to
            // live fragments.
            suggestFragment = (SuggestionListFragment) getChildFragmentManager().findFragmentByTag("suggest_fragment");
        }

        // Listens for changes named "suggest_fragment". When the stack empties on a screen without
        // filter arguments, the search resets: the bar collapses and takes focus, and the empty
        // state is hidden.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentBackStackListener(this) {
            @Override
            protected void onBackStackChanged(String name, String id, int count, int action) {
                if (count == 0 && !hasFilterArguments()) {
                    onSearchReset();
                    searchFragment.collapseSearch();
                    searchFragment.requestSearchFocus();
                    emptyStateView.hide();
                    emptyStateView.setVisibility(View.GONE);
                }

                // Runs on every change, not only when the stack empties, so the toolbar menus
                // follow the map's hybrid-view state.
                withMapInteraction(inter -> updateFromMap(inter));
            }

            private void updateFromMap(MapBoxFragment.MapInteraction inter) {
                setListFragmentFlag(inter.isHybridView());
            }
        }.register("suggest_fragment"));

        // createChip returns it fully transparent and not clickable; getMapConfig fades it in
        // later.
        startSearchButton = createChip(R.string.StartSearch,
                R.color.customer_colors__group_b,
                R.color.customer_colors__group_b_text,
                com.zendelix.showcase.R.drawable.ic_eye_group_b_24dp);

        // Disable force dark for this button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startSearchButton.setForceDarkAllowed(false);
        }

        // Centred at the top with a 16dp top margin; getMapConfig shifts it further down by the
        // top inset.
        ViewGroup.MarginLayoutParams lp2 = createLayoutParams(
                Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                new int[]{0, DisplayUtils.dpToPx(requireContext(), 16), 0, 0});

        root.addView(startSearchButton, lp2);
        startSearchButton.setOnClickListener(this::onStartSearchClicked);

        // Starts hidden. onItemsLoaded fills and shows it.
        emptyStateView = new EmptyStateView(requireContext());
        emptyStateView.setAlpha(0.9f);
        emptyStateView.setVisibility(View.GONE);

        ViewGroup.MarginLayoutParams emptyViewLayoutParams = createLayoutParams(
                Gravity.CENTER,
                new int[]{0, 0, 0, 0});

        root.addView(emptyStateView, emptyViewLayoutParams);

        // The region chip exists only when the resource flag enables it; otherwise the field stays
        // null.
        if (getResources().getBoolean(R.bool.travel_guide__enabled)) {
            travelGuideButton = createChip(0, R.color.oa_white, R.color.oa_black, com.zendelix.showcase.R.drawable.ic_book_black_24dp);

            // Caps the text at the screen width minus four times 56dp. For example, a 1080px wide
            // screen at density 3 has 56dp = 168px, and 1080 − 672 leaves 408px for the title.
            int contentWidthPx = DisplayUtils.dpToPx(requireContext(), 56);
            float reservedWidthX = 4f;
            travelGuideButton.setTextMaxWidth(getResources().getDisplayMetrics().widthPixels - Math.round(contentWidthPx * reservedWidthX));

            ViewGroup.MarginLayoutParams lp3 = createLayoutParams(
                    Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                    new int[]{0, 0, 0, DisplayUtils.dpToPx(requireContext(), 28)});

            // Sits at the bottom centre, 28dp up; getMapConfig lifts it further by the computed
            // bottom margin.
            root.addView(travelGuideButton, lp3);
            travelGuideButton.setOnClickListener(this::onSuggestRegion);
        }

        // The personal region page never shows either chip.
        if (isMyRegion) {
            if (startSearchButton != null) {
                startSearchButton.setVisibility(View.GONE);
            }
            if (travelGuideButton != null) {
                travelGuideButton.setVisibility(View.GONE);
            }
        }

        // A screen opened with a data source in its arguments is already a result list, so both
        // chips are hidden.
        if (hasListFragment() && getArguments() != null) {
            if (SnippetListFragment.builderFromArguments(getArguments()).getDataSource() != null) {
                if (startSearchButton != null) {
                    startSearchButton.setVisibility(View.GONE);
                }
                if (travelGuideButton != null) {
                    travelGuideButton.setVisibility(View.GONE);
                }
            }
        }

        return result;
    }

    /**
     * Logs the click and then opens the paywall or carousel.
     */
    private void onFabClicked(View view) {
        AnalyticsTracker.trackPaywallClick();
        NavigationActions.showPaywallOrCarouselDefault(this);
    }

    private void onStartSearchClicked(View view) {
        withMapInteraction(inter -> openSearchFromMap(inter));
    }

    /**
     * When a filter is active the chip means "end search": it clears the selection and pops every
     * child back stack entry, list included. Otherwise it starts a search from the stored filter,
     * or shows an alert when offline.
     */
    private void openSearchFromMap(MapBoxFragment.MapInteraction inter) {
        @Nullable OoiDataSource dataSource = getCurrentDataSource();

        if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            resetSelection();
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        } else {
            if (NetworkUtils.isOnline(requireContext())) {
                AnalyticsTracker.trackScreen(null);
                // Exactly one side is set: the selected region id when a region snippet is
                // selected, otherwise the map's visible bounds.
                Pair<String, BoundingBox> pair = regionAndBoundingBox(inter);

                // true applies the user's translation preference to the stored filter, and the map
                // tab becomes the active one.
                applyFilter(filterStore.getFilter()
                                .newBuilder()
                                .region(pair.getFirst())
                                .boundingBox(pair.getSecond())
                                .build(),
                        "navigation_item_map",
                        true);
            } else {
                BaseDialogFragment alert = (BaseDialogFragment) AlertDialogFragment.builder()
                        .message(getString(R.string.alert_offline_text))
                        .title(getString(R.string.alert_offline_head))
                        .positiveButton(getString(R.string.ok))
                        .cancelable(true).cancelableOnTouchOutside(true)
                        .build();
                showDialog(alert, null);
            }
        }
    }

    /**
     * Does nothing until a region lookup has filled selectedRegion. The suggestion's point is the
     * centre of the region box, or null when the region has no box.
     */
    private void onSuggestRegion(View view) {
        if (selectedRegion == null) {
            return;
        }

        getMapViewModel().setSuggestion(((OoiSuggestion.Builder) OoiSuggestion.builder()
                .id(selectedRegion.getId())
                .title(selectedRegion.getTitle()))
                .point(selectedRegion.getBbox() != null ? selectedRegion.getBbox().getCenter() : null)
                .bbox(selectedRegion.getBbox())
                .build());
    }

    /**
     * When a region is chosen, the bounding box is left null so the filter searches by region
     * instead of by the visible area.
     */
    private Pair<String, BoundingBox> regionAndBoundingBox(MapBoxFragment.MapInteraction inter) {
        String regionId = getSelectedRegionId();
        if (regionId != null) {
            return new Pair<>(regionId, null);
        }
        return new Pair<>(null, inter.getVisibleBounds());
    }

    /**
     * Returns an id only when the current snippet's type is REGION.
     */
    private String getSelectedRegionId() {
        final OoiSnippet currentSnippet = getCurrentSnippet();
        return currentSnippet != null && currentSnippet.getType() == OoiType.REGION
                ? currentSnippet.getId()
                : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getMapViewModel().getLoadingState().observe(getViewLifecycleOwner(), this::onLoadingStateChanged);

        withMapInteraction(inter -> storeZoom(inter));
    }

    private void onLoadingStateChanged(TrackRecordingData.LoadingState loadingState) {
        refreshMapButton();
    }

    /**
     * Rounds to the nearest whole level; for example, zoom 12.6 is stored as 13.
     */
    private void storeZoom(MapBoxFragment.MapInteraction inter) {
        zoomLevel = (int) Math.round(inter.getCameraZoom());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        BundleUtils.put(outState, "state_visible_region", selectedRegion);

        AtomicReference<BoundingBox> boundingBox = new AtomicReference<>();
        withMapInteraction(inter -> captureBoundingBox(boundingBox, inter));

        if (boundingBox.get() != null) {
            BundleUtils.put(outState, "state_visible_bbox", boundingBox.get());
        }
    }

    private static void captureBoundingBox(AtomicReference<BoundingBox> boundingBox, MapBoxFragment.MapInteraction inter) {
        boundingBox.set(inter.getVisibleBounds());
    }

    @Override
    public void onStart() {
        super.onStart();
        withMapInteraction(inter -> onMapStarted(inter));
    }

    private void onMapStarted(MapBoxFragment.MapInteraction inter) {
        setListFragmentFlag(inter.isHybridView());
    }

    @Override
    public boolean handleIntentData(Bundle data) {
        final String action = data.getString("intent_action");

        if ("com.google.android.gms.actions.SEARCH_ACTION".equals(action)) {
            final String query = data.getString("query");
            // An empty or missing query is ignored. A valid one is posted to the handler, not run
            // inline.
            if (query != null && !query.isEmpty()) {
                getHandler().post(() -> setSearchQuery(query));
            }

            return true;

        } else if ("com.zendelix.FORWARDED_TO_BOTTOM_BAR_MENU_ITEM".equals(action)) {
            // The data source comes from the intent bundle, not from this fragment's arguments.
            @Nullable final OoiDataSource dataSource = SnippetListFragment.builderFromArguments(data).getDataSource();

            if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
                final FilterQueryX filterQuery = ((FilterDataSource) dataSource).getFilterQuery();

                final List<ViewMode> navItems = readNavigationItems(data, "navigation_view_items");
                // The first listed view mode decides the tab; with no list, the current tab is
                // kept.
                String selectedTag = navItems != null && !navItems.isEmpty() ? navItems.get(0).getTag() : getNavigationState().getCurrent();

                // The store is updated only with a non-null filter, so a null query leaves the
                // saved filter as it was.
                if (filterQuery != null) {
                    filterStore.setFilter(filterQuery);
                }

                applyFilter(filterQuery, selectedTag,
                        true);
            }

            return true;

        } else if ("com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION".equals(action)) {
            // Clears the selection and pops the whole child back stack, then closes the keyboard
            // so the screen goes back to the plain map.
            resetSelection();
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            searchFragment.dismissKeyboard();
            return true;
        }

        return super.handleIntentData(data);
    }

    @Override
    public void onButtonClick(AlertDialogFragment dialog, int which) {
        // The alerts of this screen (offline, no results) only inform: any button just closes them.
    }

    /**
     * Sends the query through the same path as a submitted search bar text.
     */
    private void setSearchQuery(final String query) {
        submitQuery(searchFragment, query);
    }

    @Override
    public void hideMapSheet() {
        if (searchFragment != null && searchFragment.isSearchExpanded()) {
            setSearchVisible(false);

        } else if (!hasListFragment()) {
            setSearchVisible(true);

        } else {
            super.hideMapSheet();
        }
    }

    @Override
    protected void updateIfAttached(boolean hide) {
        super.updateIfAttached(hide);

        int importance = hide ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;

        // The local variable shadows the field; here the fragment is looked up by tag, and one
        // without a view is skipped.
        Fragment searchFragment = getChildFragmentManager().findFragmentByTag("search_fragment");
        if (searchFragment != null && searchFragment.getView() != null) {
            searchFragment.getView().setImportantForAccessibility(importance);
        }

        Fragment suggestFragment = getChildFragmentManager().findFragmentByTag("suggest_fragment");
        if (suggestFragment != null && suggestFragment.getView() != null) {
            suggestFragment.getView().setImportantForAccessibility(importance);
        }
    }

    @Override
    protected void setTitle2(String title) {
        super.setTitle2(title);

        if (searchFragment != null) {
            searchFragment.setTitle(title);
        }
    }

    @Override
    protected void setSubtitle(String subtitle) {
        super.setSubtitle(subtitle);

        if (searchFragment != null) {
            searchFragment.setSubtitle(subtitle);
        }
    }

    @Override
    public boolean isBottomBarItem() {
        return super.isBottomBarItem()
                && (hasMultipleModules() || suggestFragment == null || !suggestFragment.isVisible());
    }

    @Override
    public SpeedDialConfig getMapConfig() {
        SpeedDialConfig config = super.getMapConfig();
        SpeedDialConfig.SpeedDialConfigBuilder builder = config.toBuilder();
        // The main map shows the offline-mode button over saved areas; list screens turn it off.
        builder.setClickable(true);
        MapHost mapHost = getMapHost();
        boolean hasMapSheet = mapHost != null && mapHost.hasMapSheet();

        // A fourth margin of -1 counts as 0, and a bottom bar item adds 56dp. For example, at
        // density 2 with a margin of -1 this gives 112px.
        int marginBottom = (builder.getFourthMargin() != -1 ? builder.getFourthMargin() : 0)
                + (isBottomBarItem() ? DisplayUtils.dpToPx(requireContext(), 56) : 0);
        int peekHeight = 0;
        // With a snippet shown and several modules, the peek height is added. For example, 112px
        // plus a 200px peek gives 312px. The config's fourth margin becomes the peek height only
        // when there is no list or a map sheet exists.
        if (isMapSnippetShown() && hasMultipleModules()) {
            peekHeight = MapSnippetFragment.getPeekHeight(getContext());
            marginBottom += peekHeight;
            if (!hasListFragment() || hasMapSheet) {
                builder.setFourthMargin(peekHeight);
            }
        }

        // Hide travel guide button if searching or preview open.
        if (travelGuideButton != null && zoomLevel >= 0) {
            boolean areLanguagesAvailable = selectedRegion != null && !hasMapSheet && !hasListFragment() && !suggestFragment.isVisible()
                    && !isMapSnippetShown();
            if (areLanguagesAvailable) {
                String title = selectedRegion.getTitle();
                travelGuideButton.setText(title);
            }

            // Cancelling first stops a running fade from overriding the new target. A negative
            // translation moves the chip up by the bottom margin.
            travelGuideButton.animate().cancel();
            travelGuideButton.setClickable(areLanguagesAvailable);
            travelGuideButton.animate().alpha(areLanguagesAvailable ? 1f : 0f).translationY(-marginBottom)
                    .start();
        }

        // With no list and suggestions hidden, the second offset is zeroed.
        if (!hasListFragment() && suggestFragment.isHidden()) {
            builder.setSecondOffset(0);
        }

        // The pro-state observer is registered again on each call and decides the button's
        // visibility.
        FragmentLauncher.observeProState(this, this::updateFabVisibility);

        // A first margin of -1 counts as 0. The search chip moves by half of this and the floating
        // button by all of it.
        final float translationX = builder.getFirstMargin() != -1 ? builder.getFirstMargin() : 0;
        // Overlays hide while suggestions are visible, while the list tab "item_list" is current,
        // while a map sheet exists, or on a single-module screen with a sub-module shown.
        boolean hidden = !(!suggestFragment.isVisible() && !"item_list".equals(getNavigationState().getCurrent()) && !hasMapSheet &&
                (hasMultipleModules() || (!isSubModuleShown())));
        final boolean opaque = isMapSnippetShown() || offlineEnabled;

        final float fabAlpha = !hidden && !opaque ? 1f : 0f;
        // The search chip stays visible under a snippet or offline state when a region is
        // selected, so end search stays reachable; the floating button does not.
        final float searchAlpha = !hidden && (!opaque || getSelectedRegionId() != null) ? 1f : 0f;
        // With a map sheet the chip sits at the top, otherwise it moves down by the top inset for
        // the activity.
        final float marginTop = hasMapSheet ? 0 : builder.computeTopInset(getActivity());

        // Clickability follows the target alpha, so an invisible chip never takes taps.
        startSearchButton.animate().cancel();
        startSearchButton.setClickable(searchAlpha > 0f);
        startSearchButton.animate().alpha(searchAlpha).translationY(marginTop).translationX(translationX / 2f)
                .start();

        // The floating button's lift starts at the config's fourth margin. In landscape it drops
        // by 50px, and on a bottom bar screen without a sheet it rises by the bottom navigation
        // height.
        float marginBottomFab = hasMapSheet ? 0 : builder.getFourthMargin();

        int ret = getResources().getConfiguration().orientation;
        if (ret == Configuration.ORIENTATION_LANDSCAPE) {
            marginBottomFab -= 50f;
        }

        if (!hasMapSheet && isBottomBarItem()) {
            marginBottomFab += DisplayUtils.getBottomNavigationHeight(requireContext());
        }

        fab.animate().cancel();
        fab.setClickable(fabAlpha > 0f);
        fab.animate().alpha(fabAlpha).translationX(translationX).translationY(-marginBottomFab).start();

        // While the floating button is visible, the config gets a 32dp fab offset.
        if (fabAlpha > 0f) {
            builder.setFabOffset(DisplayUtils.dpToPx(requireContext(), 32));
        }

        // The empty state view shows only alongside a visible FAB, and only when it has a message.
        emptyStateView.setVisibility(fabAlpha > 0f && emptyStateView.isShowingContent() ? View.VISIBLE : View.GONE);

        return builder.build();
    }

    /**
     * Hides the button when the observed value is true or the device is offline, and shows it
     * otherwise.
     */
    private kotlin.Unit updateFabVisibility(Boolean hasIos) {
        if (hasIos || !ConnectivityHelper.isConnected(requireContext())) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }

        return null;
    }

    /**
     * Only a filter source can forbid the map tab; any other source, or none, allows it.
     */
    private boolean isMapSearchAllowed() {
        @Nullable final OoiDataSource dataSource = getCurrentDataSource();

        boolean isAllowed;
        if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            FilterQueryX filterQuery = ((FilterDataSource) dataSource).getFilterQuery();
            isAllowed = allowsMapSearch(filterQuery);
        } else {
            isAllowed = true;
        }

        return isAllowed;
    }

    /**
     * Only a filter with exactly one type forbids map search, and only when that type is user,
     * basket, organization, guide or region. For example, {REGION} gives false, {TOUR} gives true
     * and {USER, TOUR} gives true.
     */
    public static boolean allowsMapSearch(@Nullable FilterQueryX filterQuery) {
        if (filterQuery != null) {
            final Set<SearchType> types = filterQuery.getTypes();
            if (types != null && types.size() == 1) {
                final SearchType searchType = types.iterator().next();
                return !(searchType == SearchType.USER
                        || searchType == SearchType.BASKET
                        || searchType == SearchType.ORGANIZATION
                        || searchType == SearchType.GUIDE
                        || searchType == SearchType.REGION);
            }
        }

        return true;
    }

    /**
     * True when the fragment's arguments carry a data source, meaning a result screen rather than
     * the plain map.
     */
    private boolean hasFilterArguments() {
        return SnippetListFragment.builderFromArguments(getArguments()).getDataSource() != null;
    }

    /**
     * Compares the live source with the one in the arguments. Both repository queries match; both
     * filters match when their type sets are equal or both null; any other pairing does not.
     */
    private boolean isSameFilterType() {
        @Nullable final OoiDataSource dataSource1 = getCurrentDataSource();
        @Nullable final OoiDataSource dataSource2 = SnippetListFragment.builderFromArguments(getArguments()).getDataSource();

        if (dataSource1 != null && dataSource1.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY &&
                dataSource2 != null && dataSource2.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
            return true;
        }

        if (dataSource1 == null || dataSource1.getType() != OoiDataSource.OoiDataSourceType.FILTER ||
                dataSource2 == null || dataSource2.getType() != OoiDataSource.OoiDataSourceType.FILTER) {
            return false;
        }

        // filter1 belongs to the argument source and filter2 to the live one.
        final FilterQueryX filter1 = ((FilterDataSource) dataSource2).getFilterQuery();
        final FilterQueryX filter2 = ((FilterDataSource) dataSource1).getFilterQuery();
        if (filter1 == null || filter2 == null) {
            return false;
        }
        final Set<SearchType> set1 = filter1.getTypes();
        final Set<SearchType> set2 = filter2.getTypes();
        if (set1 == null && set2 == null) {
            return true;
        }
        // Set equality ignores order; a null set on one side with a non-null set on the other does
        // not match.
        if (set1 != null && set1.equals(set2)) {
            return true;
        }
        return false;
    }

    /**
     * True when the live filter's box equals the box in the arguments' filter, or both filters
     * have no box. Boxes are compared by their flat coordinate arrays.
     */
    private boolean hasSameBoundingBox() {
        @Nullable final OoiDataSource dataSource1 = getCurrentDataSource();
        @Nullable final OoiDataSource dataSource2 = SnippetListFragment.builderFromArguments(getArguments()).getDataSource();

        if (dataSource1 == null || dataSource1.getType() != OoiDataSource.OoiDataSourceType.FILTER ||
                dataSource2 == null || dataSource2.getType() != OoiDataSource.OoiDataSourceType.FILTER) {
            return false;
        }

        final FilterQueryX filter1 = ((FilterDataSource) dataSource2).getFilterQuery();
        final FilterQueryX filter2 = ((FilterDataSource) dataSource1).getFilterQuery();
        if (filter1 == null || filter2 == null) {
            return false;
        }
        final BoundingBox box1 = filter1.getBoundingBox();
        final BoundingBox box2 = filter2.getBoundingBox();
        if (box1 == null && box2 == null) {
            return true;
        }
        if (box1 != null && box2 != null && Arrays.equals(box1.asFlatArray(), box2.asFlatArray())) {
            return true;
        }
        return false;
    }

    /**
     * True only for a filter source whose query has a bounding box; it picks the no-result
     * message.
     */
    private boolean hasBoundingBox() {
        @Nullable final OoiDataSource dataSource = getCurrentDataSource();

        if (dataSource == null || dataSource.getType() != OoiDataSource.OoiDataSourceType.FILTER) {
            return false;
        }

        final FilterQueryX filter = ((FilterDataSource) dataSource).getFilterQuery();

        return filter != null && filter.getBoundingBox() != null;
    }

    @Override
    protected ViewMode[] getNavigationItems() {
        if (isSameFilterType()) {
            return super.getNavigationItems();
        }
        return isMapSearchAllowed() ? new ViewMode[]{ViewMode.MAP, ViewMode.LIST} : new ViewMode[]{ViewMode.LIST};
    }

    @Override
    protected boolean isBackToListEnabled() {
        return super.isBackToListEnabled() && suggestFragment.isHidden();
    }

    @Override
    protected void updateLayoutState(boolean animate) {
        super.updateLayoutState(animate);

        refreshMapButton();

        final @Nullable OoiDataSource dataSource = getCurrentDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            // Update button appearance
            startSearchButton.setText(R.string.EndSearch);
            startSearchButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white));
            startSearchButton.setImageResource(com.zendelix.showcase.R.drawable.ic_eye_closed_white_24dp);
            startSearchButton.setCardBackgroundColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_gray_3f));
        } else {
            // Update button appearance
            startSearchButton.setText(R.string.StartSearch);
            startSearchButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__group_b_text));
            startSearchButton.setImageResource(com.zendelix.showcase.R.drawable.ic_eye_group_b_24dp);
            startSearchButton.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__group_b));
        }
    }

    @Override
    public void onActionModeCreated(FilterItem filterItem) {
        super.onActionModeCreated(filterItem);

        if (searchFragment != null) {
            searchFragment.collapseSearch();
        }

        refreshMapButton();
        final @Nullable OoiDataSource dataSource = getCurrentDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            final FilterQueryX filterQuery = ((FilterDataSource) dataSource).getFilterQuery();
            if (filterQuery != null) {
                filterStore.setFilter(filterQuery);
            }
        }
    }

    @Override
    public void onFilterApplied(FilterModuleFragment filterModuleFragment, OoiDataSource dataSource) {
        if (dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            final FilterQueryX filter = ((FilterDataSource) dataSource).getFilterQuery();
            if (!allowsMapSearch(filter)) {
                final FilterQueryX newQuery = filter.newBuilder().region(null).boundingBox(null).build();
                final FilterDataSource newDataSource = new FilterDataSource(newQuery);
                newDataSource.setExtraParams(dataSource.getExtraParams());
                newDataSource.setOptions(dataSource.getOptions());
                super.onFilterApplied(filterModuleFragment, newDataSource);
                return;
            }
        }

        super.onFilterApplied(filterModuleFragment, dataSource);
    }

    /**
     * Shows or hides the search bar's progress indicator according to shouldShowBusy.
     */
    private void refreshMapButton() {
        if (searchFragment != null) {
            searchFragment.setProgressShown(shouldShowBusy());
        }
    }

    /**
     * Busy when a single-module screen is on the map tab with visible list items, or when the map
     * view model reports BUSY.
     */
    private boolean shouldShowBusy() {
        SnippetListFragment fragment = getListFragment();
        boolean showBusy = !hasMultipleModules() && getNavigationState().isActive("navigation_item_map") &&
                fragment != null && fragment.hasVisibleItems();
        showBusy = showBusy || TrackRecordingData.LoadingState.BUSY == getMapViewModel().getLoadingState().getValue();
        return showBusy;
    }

    @Override
    protected void updateToolbarPadding(@Nullable Menu menu) {
        super.updateToolbarPadding(menu);

        if (!hasMultipleModules() && searchFragment != null) {
            if (LayoutHelper.isLandscape(requireContext())) {
                if (searchFragment.isSearchExpanded() || !searchFragment.isSearchFocused()) {
                    searchFragment.setEditWidth(LayoutHelper.getFractionWidth(requireContext()) - DisplayUtils.dpToPx(requireContext(), 16));
                } else {
                    int collapseWidth = DisplayUtils.dpToPx(requireContext(), 144);

                    int margin = calculateToolbarHeight(menu);
                    setFilterPanelMargins(collapseWidth, 0, margin, 0);
                }
            } else {
                searchFragment.setEditWidth(ScreenMetrics.from(requireContext()).width() - calculateToolbarHeight(menu) - DisplayUtils.dpToPx(requireContext(), 48));
            }
        }
    }

    /**
     * Rebuilds the toolbar menus. locked is true for the hybrid view or offline saving available,
     * and selects the active download menu. The menu is cleared first because inflateMenu adds
     * items to the existing menu instead of replacing it.
     */
    private void setListFragmentFlag(boolean locked) {
        if (!isAdded() || isDetached()) {
            return; // Fragment is already gone or not yet fully initialized.
        }

        if (appBarToolbar.getMenu() != null) {
            appBarToolbar.getMenu().clear();
        }

        updateToolbarPadding(null);

        // Without a list only the download menu is set. Locked shows the active item; otherwise
        // the map decides whether the inactive one appears.
        if (!hasListFragment()) {
            if (hasMultipleModules()) {
                if (locked) {
                    appBarToolbar.inflateMenu(com.zendelix.showcase.R.menu.map_download_menu);
                    appBarToolbar.setOnMenuItemClickListener(this::onMenuItemSelected);
                } else {
                    withMapInteraction(inter -> updateOfflineMenu(inter));
                }
            } else {
                if (locked) {
                    searchFragment.setMenuResource(com.zendelix.showcase.R.menu.map_download_menu);
                    updateToolbarPadding(searchFragment.isSearchExpanded() ? null : searchFragment.getActionMenu2());
                } else {
                    withMapInteraction(inter -> updateOfflineButton(inter));
                }
            }
        }

        @Nullable final OoiDataSource dataSource = getCurrentDataSource();

        // A filter source clears the bar text. A create menu is offered only when the dms flag is
        // on and the filter has exactly one type that maps to an object type.
        if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            searchFragment.clearQuery();

            if (!getResources().getBoolean(R.bool.dms__enabled)) {
                return;
            }

            FilterQueryX filterQueryX = ((FilterDataSource) dataSource).getFilterQuery();
            if (filterQueryX == null || filterQueryX.getTypes() == null || filterQueryX.getTypes().size() != 1) {
                return;
            }

            final Set<SearchType> types = filterQueryX.getTypes();
            final SearchType searchType = types.iterator().next();
            final OoiType ooiType = searchType.asOoiType();
            if (ooiType == null) {
                return;
            }

            // The menu is added from the user callback, so it appears only once the current user
            // is known.
            FragmentLauncher.observeUser(this, user -> addCreateMenu(ooiType, user));
        } else if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
            // A repository source takes its menu from the "module_toolbar_menu_id" argument; 0 or
            // no arguments means no menu.
            int menuId = 0;
            if (getArguments() != null) {
                menuId = getArguments().getInt("module_toolbar_menu_id", 0);
            }
            if (menuId == 0) {
                return;
            }

            if (hasMultipleModules()) {
                appBarToolbar.inflateMenu(menuId);
                appBarToolbar.setOnMenuItemClickListener(this::onMenuItemSelected);
            } else {
                searchFragment.setMenuResource(menuId);
                updateToolbarPadding(searchFragment.isSearchExpanded() ? null : searchFragment.getActionMenu2());
            }
        }
    }

    /**
     * The inactive download item appears for a raster tile provider with offline enabled, and also
     * needs a connection, the destination app flag or a map provider. Otherwise the menu is
     * cleared.
     */
    private void updateOfflineMenu(MapBoxFragment.MapInteraction inter) {
        boolean offlineEnabled = inter.isTileProviderRaster()
                && getResources().getBoolean(R.bool.offline__enabled)
                && (ConnectivityHelper.isConnected(requireContext()) || getResources().getBoolean(R.bool.destination_app__enabled)
                        || inter.hasMapProvider());

        if (offlineEnabled) {
            appBarToolbar.inflateMenu(com.zendelix.showcase.R.menu.map_download_menu_inactive);
            appBarToolbar.setOnMenuItemClickListener(this::onMenuItemSelected);
        } else {
            appBarToolbar.getMenu().clear();
        }
    }

    /**
     * Same conditions as updateOfflineMenu, but the menu goes into the search bar and its padding
     * is recomputed.
     */
    private void updateOfflineButton(MapBoxFragment.MapInteraction inter) {
        boolean offlineEnabled = inter.isTileProviderRaster()
                && getResources().getBoolean(R.bool.offline__enabled)
                && (ConnectivityHelper.isConnected(requireContext()) || getResources().getBoolean(R.bool.destination_app__enabled)
                        || inter.hasMapProvider());

        if (offlineEnabled) {
            searchFragment.setMenuResource(com.zendelix.showcase.R.menu.map_download_menu_inactive);
            updateToolbarPadding(searchFragment.isSearchExpanded() ? null : searchFragment.getActionMenu2());
        } else {
            searchFragment.clearQuery();
        }
    }

    /**
     * A menu is added only if the user has CREATE_OF permission for the type. Tours, conditions
     * and facilities always have one, while baskets also need a pro membership; any other type
     * leaves resource at 0 and nothing is added.
     */
    private kotlin.Unit addCreateMenu(OoiType ooiType, @Nullable User user) {
        if (user != null && ImageUtils.getPermissions(user, ooiType).contains(Permission.CREATE_OF)) {
            int resource = 0;
            switch (ooiType) {
                case TOUR:
                    resource = com.zendelix.showcase.R.menu.create_route_menu;
                    break;
                case CONDITION:
                    resource = com.zendelix.showcase.R.menu.create_condition_menu;
                    break;

                case BASKET:
                    if (user.getMembership() != null && user.getMembership().isProUser()) {
                        resource = com.zendelix.showcase.R.menu.create_basket_menu;
                    }
                    break;
                case FACILITY:
                    resource = com.zendelix.showcase.R.menu.create_facility_menu;
                    break;
            }

            if (resource == 0) {
                return null;
            }

            if (hasMultipleModules()) {
                appBarToolbar.inflateMenu(resource);
                appBarToolbar.setOnMenuItemClickListener(this::onMenuItemSelected);
            } else {
                searchFragment.setMenuResource(resource);
                updateToolbarPadding(searchFragment.isSearchExpanded() ? null : searchFragment.getActionMenu2());
            }
        }

        return null;
    }

    @Override
    public void onItemsLoaded(SnippetListFragment module, PagedResult<OoiSnippet> result) {
        emptyStateView.setVisibility(View.GONE);
        emptyStateView.hide();
        // isRegionsSearchEmpty is called first, and it can re-apply a wider filter. When it does,
        // no alert is shown, since a new load is already on its way.
        if (result.getItems().isEmpty() && result.getError() != null) {
            if (!isRegionsSearchEmpty() && getNavigationState().isActive("navigation_item_map")) {
                BaseDialogFragment alert = (BaseDialogFragment) AlertDialogFragment.builder()
                        .title(getString(R.string.no_results))
                        .message(getString(R.string.no_server_connect))
                        .positiveButton(getString(R.string.ok))
                        .build();
                showDialog(alert, null);
            }

        } else if (result.getItems().isEmpty() && !isRegionsSearchEmpty()) {
            @Nullable final OoiDataSource dataSource = getCurrentDataSource();
            boolean showNoResults = getNavigationState().isActive("navigation_item_map");

            boolean showNoResultsWithFilteredLanguages;
            if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
                final FilterQueryX filterQueryX = ((FilterDataSource) dataSource).getFilterQuery();
                // When the filter is limited to exactly one fully translated language, the empty
                // state offers to show all languages, not the plain message.
                final Set<String> fullyTranslated = filterQueryX.getFullyTranslatedLanguages();
                showNoResultsWithFilteredLanguages = fullyTranslated != null && fullyTranslated.size() == 1;
            } else {
                showNoResultsWithFilteredLanguages = false;
            }

            if (showNoResultsWithFilteredLanguages) {
                emptyStateView.getText().setText(R.string.no_results);
                emptyStateView.getAction().setText(R.string.filter_allLanguages);
                emptyStateView.getAction().setVisibility(View.VISIBLE);
                emptyStateView.getAction().setOnClickListener(this::onShowAllLanguages);
                emptyStateView.setVisibility(View.VISIBLE);

                showNoResults = false;
            }

            if (showNoResults) {
                // A filter with a bounding box gets the map-specific message; any other gets the
                // plain "no results" text.
                final int errorTextRes = hasBoundingBox() ? R.string.map_generic_option_no_result_message : R.string.no_results;
                emptyStateView.getText().setText(errorTextRes);
                emptyStateView.getAction().setVisibility(View.GONE);
                emptyStateView.setVisibility(View.VISIBLE);
            }
        }

        // Runs the reset for every loaded result, so a forbidden map tab falls back to the list.
        onSearchReset();

        super.onItemsLoaded(module, result);
    }

    /**
     * Removes the language limit and applies the filter with the two-argument call, which does not
     * re-apply the user's translation preference.
     */
    private void onShowAllLanguages(View view) {
        final @Nullable OoiDataSource dataSource = getCurrentDataSource();

        if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            final FilterQueryX existingFilter = ((FilterDataSource) dataSource).getFilterQuery();
            final FilterQueryX newFilter = existingFilter.newBuilder()
                    .fullyTranslatedLanguage(null)
                    .build();

            applyFilter(newFilter, getNavigationState().getCurrent());
            emptyStateView.setVisibility(View.GONE);
        }
    }

    /**
     * When the live filter still has the same box as in the arguments, the search is widened and
     * re-applied, and true is returned. A box whose diagonal is under 50 (as getDiagonalKm
     * reports) gets a padding of 10000; a larger one is dropped. For example, a diagonal of 20 is
     * padded and one of 80 drops the box.
     */
    private boolean isRegionsSearchEmpty() {
        final @Nullable OoiDataSource dataSource = getCurrentDataSource();

        if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            final FilterQueryX existingFilter = ((FilterDataSource) dataSource).getFilterQuery();
            final BoundingBox boundingBox = existingFilter.getBoundingBox();
            if (boundingBox != null && hasSameBoundingBox()) {
                final BoundingBox paddedBoundingBox = BoundingBoxUtils.getDiagonalKm(boundingBox) < 50
                        ? boundingBox.newBuilder().padding(10000L).build()
                        : null;

                final FilterQueryX newFilter = existingFilter.newBuilder()
                        .boundingBox(paddedBoundingBox)
                        .build();

                applyFilter(newFilter, getNavigationState().getCurrent());

                return true;
            }
        }
        return false;
    }

    @Override
    protected int getDefaultSnippetIndex() {
        final @Nullable OoiDataSource dataSource = getCurrentDataSource();

        if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
            return super.getDefaultSnippetIndex();
        } else {
            return 25;
        }
    }

    @Override
    protected BoundingBox computeBoundingBox(PagedResult<OoiSnippet> result) {
        final @Nullable OoiDataSource dataSource = getCurrentDataSource();

        if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            final FilterQueryX filterQueryX = ((FilterDataSource) dataSource).getFilterQuery();
            boolean isInsideBoundingBox = filterQueryX.getQuery() == null &&
                    (filterQueryX.getBoundingBox() != null || (filterQueryX.getRegions() != null && !filterQueryX.getRegions().isEmpty()));
            if (isInsideBoundingBox) {
                return null;
            }
        }

        return super.computeBoundingBox(result);
    }

    @Override
    protected void onSearchReset() {
        if (!isMapSearchAllowed()) {
            getNavigationState().setActive("item_list", true);
        }

        super.onSearchReset();
    }

    @Override
    protected void onVisibilityUpdated(boolean changed) {
        super.onVisibilityUpdated(changed);

        if (LayoutHelper.isDarkMode(requireContext()) && travelGuideButton != null) {
            travelGuideButton.setCardBackgroundColor(ContextCompat.getColor(requireContext(), changed ? com.zendelix.showcase.R.color.oa_gray_3f : R.color.oa_white));
        }
    }

    @Override
    public void onMapEvent(MapFragment fragment, MapFragment.MapEvent event) {
        super.onMapEvent(fragment, event);

        switch (event) {
            case OFFLINE_SAVING_AVAILABLE:
                setListFragmentFlag(true);
                break;
            case OFFLINE_SAVING_UNAVAILABLE:
                setListFragmentFlag(false);
                break;
            case FULLSCREEN_ENABLED:
            case DOWNLOAD_SHOW:
                searchFragment.collapseSearch();
                break;
            case CAMERA_IDLE:
                withMapInteraction(inter -> onCameraChanged(inter));
                break;

            case MAP_SCROLL_END:
            case MAP_SCALE_END:
                mapMoved = true;
                break;
        }
    }

    /**
     * Navigation settings refresh only when the rounded zoom changes. For example, with 11 stored,
     * 11.4 leaves it at 11 and 11.6 makes it 12. Bounds work runs only after a gesture.
     */
    private void onCameraChanged(MapBoxFragment.MapInteraction inter) {
        boolean callListener = (int) Math.round(inter.getCameraZoom()) != zoomLevel;
        zoomLevel = (int) Math.round(inter.getCameraZoom());

        final NavigationHost host = getNavigationHost();
        if (callListener && host != null) {
            host.invalidateNavigationSettings();
        }

        if (mapMoved) {
            BoundingBox boundingBox = inter.getVisibleBounds();
            // Cleared before use, so each gesture causes at most one refilter.
            mapMoved = false;

            OoiDataSource dataSource = getCurrentDataSource();
            // Refilters to the visible bounds only on the map tab, with no snippet shown and a
            // filter source active.
            if ("navigation_item_map".equals(getNavigationState().getCurrent()) && !isMapSnippetShown() && dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
                FilterQueryX filterQuery = ((FilterDataSource) dataSource).getFilterQuery();
                FilterQueryX newFilterQuery = filterQuery.newBuilder()
                        .boundingBox(boundingBox)
                        .build();

                applyFilter(newFilterQuery, getNavigationState().getCurrent());
            }

            if (updateRegions(boundingBox) && !callListener && host != null) {
                // Refresh navigation when the travel guide button state changes.
                host.invalidateNavigationSettings();
            }
        }
    }

    /**
     * Without a list, a valid box starts a region lookup, creating the requester if needed; the
     * result comes back through onUpdate or onError. With a list, any lookup is cancelled and the
     * region cleared. Returns false when the region chip does not exist.
     */
    private boolean updateRegions(BoundingBox boundingBox) {
        if (travelGuideButton == null) {
            return false;
        }

        boolean wasShowingLanguages = travelGuideButton.isClickable();
        boolean showingLanguages;
        if (!hasListFragment()) {
            if (boundingBox != null && boundingBox.isValid()) {
                if (regionsRequester == null) {
                    regionsRequester = new RegionsRequester(oa().search());
                }

                final RegionsQuery regionsQuery = RegionsQuery.builder().boundingBox(boundingBox).build();
                // isRegionCovered compares each new query with the previous one; the requester
                // decides from its answer how to handle the new query.
                regionsRequester.query(regionsQuery, result -> isRegionCovered(regionsQuery, result), this);
            }
            showingLanguages = wasShowingLanguages != true;
        } else {
            showingLanguages = wasShowingLanguages;
            if (regionsRequester != null) {
                regionsRequester.cancel();
                regionsRequester = null;
            }
            selectedRegion = null;
        }
        return showingLanguages;
    }

    /**
     * Returns true when either query has no box or the boxes do not meet. Otherwise it divides the
     * intersection area by the area of newQuery's box. For example, 100/100 gives true, 80/100
     * (0.8) gives false and 60/100 (0.6) gives true.
     */
    private static boolean isRegionCovered(RegionsQuery oldQuery, RegionsQuery newQuery) {
        boolean oldBboxCoveredByNew = true;

        if (newQuery != null && newQuery.getBoundingBox() != null && oldQuery.getBoundingBox() != null) {
            final BoundingBox intersection = newQuery.getBoundingBox().intersect(oldQuery.getBoundingBox());

            if (intersection == null) {
                return true;
            }

            final double intersectionArea = AreaCalculator.calculateArea(BoundingBoxConverter.toGeometry(BoundingBoxConverter.toPolygon(intersection)));
            final double oldArea = AreaCalculator.calculateArea(BoundingBoxConverter.toGeometry(BoundingBoxConverter.toPolygon(newQuery.getBoundingBox())));

            oldBboxCoveredByNew = intersectionArea >= oldArea || intersectionArea / oldArea < 0.7;
        }

        return oldBboxCoveredByNew;
    }

    @Override
    public void onSearchBarEvent(SearchBarFragment fragment, SearchBarFragment.SearchBarEvent event) {
        if (!FragmentUtils.isAttached(this)) {
            return;
        }

        switch (event) {
            case OPEN:
                // An empty back stack means suggestions are opening for the first time since the
                // last reset, so the list reloads. The suggestion list is then shown as a back
                // stack entry named "suggest_fragment", which the back stack listener watches.
                boolean noQuery = getChildFragmentManager().getBackStackEntryCount() == 0;
                if (noQuery) {
                    suggestFragment.reload();
                }
                getChildFragmentManager().beginTransaction()
                        .show(suggestFragment)
                        .addToBackStack("suggest_fragment")
                        .commit();

                hideMapSheet();
                break;
            case CLOSE:
                OoiDataSource dataSource = getCurrentDataSource();
                // Closing with an empty bar removes a leftover text query from the filter or
                // repository query and re-applies it on the current tab.
                if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER &&
                        ((FilterDataSource) dataSource).getFilterQuery() != null && ((FilterDataSource) dataSource).getFilterQuery().getQuery() != null && !searchFragment.hasText()) {
                    applyFilter(((FilterDataSource) dataSource).getFilterQuery().newBuilder().query(null).build(), getNavigationState().getCurrent());
                } else if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
                    RepositoryQuery repositoryQuery = ((RepositoryDataSource) dataSource).getRepositoryQuery();
                    if (repositoryQuery.mFilterQuery != null && repositoryQuery.mFilterQuery.getQuery() != null && !searchFragment.hasText()) {
                        applyRepositoryQuery(repositoryQuery.newBuilder().filterQuery(repositoryQuery.mFilterQuery.newBuilder().query(null).build()).build(), getNavigationState().getCurrent());
                    }
                }
                hideFragment(suggestFragment, "suggest_fragment");
                hideMapSheet();
                break;
            case EXPANDED:
            case COLLAPSED:
                // The action menu counts toward padding only while the bar is collapsed.
                updateToolbarPadding(fragment.isSearchExpanded() ? null : fragment.getActionMenu2());
                break;
            case MENU:
                // A bottom bar item opens the drawer. Otherwise the button acts as back: it leaves
                // the screen when nothing is stacked and pops one entry when something is.
                if (isBottomBarItem()) {
                    NavigationHost navigationHost = getNavigationHost();
                    if (navigationHost != null) {
                        navigationHost.openDrawer();
                    }
                } else {
                    if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                        navigateBack();
                    } else {
                        getChildFragmentManager().popBackStack();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == com.zendelix.showcase.R.id.item_download_inactive) {
            withMapInteraction(inter -> requestOfflineSave(inter));
            return true;

        } else if (item.getItemId() == com.zendelix.showcase.R.id.item_download) {
            withMapInteraction(inter -> requestDownload(inter));
            return true;

        } else {
            return super.handleMenuItem(item);
        }
    }

    private void requestOfflineSave(MapBoxFragment.MapInteraction inter) {
        FragmentLauncher.requireMembership(this, confirmation -> onOfflineDownloadResult(inter, confirmation));
    }

    /**
     * With membership, the destination app flag or a map provider, a toast 80dp below the top says
     * to zoom. Online users without these get the save-offline help page, and anyone else only
     * triggers a warning log.
     */
    private kotlin.Unit onOfflineDownloadResult(MapBoxFragment.MapInteraction inter, Boolean confirmation) {
        if (confirmation || getResources().getBoolean(R.bool.destination_app__enabled) || inter.hasMapProvider()) {
            Toast toast = Toast.makeText(getContext(), R.string.alert_offline_download_zoom, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, DisplayUtils.dpToPx(requireContext(), 80));
            toast.show();
        } else if (ConnectivityHelper.isConnected(requireContext())) {
            NavigationActions.showKnowledgePageDefault(this, new KnowledgePageFragment.Config(NavigationActions.HelpPage.SAVE_OFFLINE));
        } else {
            Logger2.warn(getClass().getName(), "Users should not have the UI option to download items, please check this!");
        }
        return kotlin.Unit.INSTANCE;
    }

    private void requestDownload(MapBoxFragment.MapInteraction inter) {
        FragmentLauncher.requireMembership(this, confirmation -> onSaveOfflineResult(inter, confirmation));
    }

    /**
     * When allowed, this opens the offline saving screen or, while the save service runs, its
     * progress dialog. Otherwise the outcomes match onOfflineDownloadResult.
     */
    private kotlin.Unit onSaveOfflineResult(MapBoxFragment.MapInteraction inter, Boolean confirmation) {
        if (confirmation || getResources().getBoolean(R.bool.destination_app__enabled) || inter.hasMapProvider()) {
            if (!SaveOfflineService.isRunning()) {
                getNavigationDelegate().navigateTo(OfflineMapSavingFragment.onAddClicked());
            } else if (getContext() != null) {
                getContext().startActivity(IntentFactory.createOfflineDialogIntent(getContext()));
            }
        } else if (ConnectivityHelper.isConnected(requireContext())) {
            NavigationActions.showKnowledgePageDefault(this, new KnowledgePageFragment.Config(NavigationActions.HelpPage.SAVE_OFFLINE));
        } else {
            Logger2.warn(getClass().getName(), "Users should not have the UI option to download items, please check this!");
        }

        return kotlin.Unit.INSTANCE;
    }

    /**
     * Puts the text into the live filter or repository query and keeps the current tab. With
     * neither, a new text-only filter opens on the list tab with the user's translation
     * preference.
     */
    public void submitQuery(SearchBarFragment fragment, String query) {
        @Nullable OoiDataSource dataSource = getCurrentDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            applyFilter(((FilterDataSource) dataSource).getFilterQuery().newBuilder().query(query).build(), getNavigationState().getCurrent());
        } else if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
            RepositoryQuery repositoryQuery = ((RepositoryDataSource) dataSource).getRepositoryQuery();
            // A repository query without a filter gets a fresh one that carries only the text.
            FilterQueryX.Builder filterBuilder = repositoryQuery.mFilterQuery != null
                    ? repositoryQuery.mFilterQuery.newBuilder()
                    : FilterQueryX.builder();
            applyRepositoryQuery(repositoryQuery.newBuilder().filterQuery(filterBuilder.query(query).build()).build(), getNavigationState().getCurrent());
        } else {
            applyFilter(FilterQueryX.builder().query(query).build(), "item_list", true);
        }
    }

    @Override
    public void onSearchTextSubmitted(SearchBarFragment fragment, String query) {
        if (suggestFragment != null) {
            suggestFragment.onQueryChanged(query);
        }
    }

    @Override
    public void onCoordinateSuggestionSelected(SuggestionListFragment fragment, CoordinateSuggestion suggestion) {
        resetSelection();
        searchFragment.collapseSearch();
        getNavigationState().setActive("navigation_item_map", true);
        getMapViewModel().setSuggestion(suggestion);
    }

    @Override
    public void onLocationSuggestionSelected(SuggestionListFragment fragment, LocationSuggestion suggestion) {
        resetSelection();
        searchFragment.collapseSearch();
        getNavigationState().setActive("navigation_item_map", true);
        getMapViewModel().setSuggestion(suggestion);
    }

    @Override
    public void onSearchSuggestionSelected(SuggestionListFragment fragment, SearchSuggestion suggestion) {
        // Runs a text search with the suggestion title, the same way typed text is submitted.
        resetSelection();
        submitQuery(searchFragment, suggestion.getTitle());
    }

    @Override
    public void onOoiSuggestionSelected(SuggestionListFragment fragment, OoiSuggestion suggestion) {
        // Restrict the list to the selected region when a filter is active.
        @Nullable OoiDataSource dataSource = getCurrentDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER && suggestion.getType() == Suggestion.Type.REGION) {
            final SnippetListFragment listFragment = getListFragment();
            Bundle arguments = listFragment != null ? listFragment.getArguments() : null;
            SnippetListFragment.Builder listBuilder = arguments != null ? SnippetListFragment.builderFromArguments(arguments) : null;
            if (listBuilder != null) {
                FilterDataSource filterDataSource = (FilterDataSource) dataSource;
                FilterQueryX filterQueryX = filterDataSource.getFilterQuery();
                FilterQueryX newRegionFilterQuery = filterQueryX.newBuilder().region(suggestion.getId()).boundingBox(null).build();
                // Merges the region-only filter into the list's existing argument bundle, then
                // reloads so the new filter takes effect.
                arguments.putAll(listBuilder.setFilterQuery(newRegionFilterQuery).build());
                listFragment.setArguments(arguments);
                listFragment.reload();
            }
        }

        resetSelection();
        searchFragment.collapseSearch();
        getNavigationState().setActive("navigation_item_map", true);
        getMapViewModel().setSuggestion(suggestion);
    }

    @Override
    public void onEnterCoordinatesSelected(SuggestionListFragment fragment, EnterCoordinatesSuggestion suggestion) {
        FragmentLauncher.observeUser(fragment, user -> onCoordinatesUser(fragment, user));
    }

    /**
     * With no user, this opens the community screen. A pro member goes to coordinate entry for
     * showing on the map, and anyone else sees the coordinates paywall. Dialogs and the selection
     * are cleared first.
     */
    private kotlin.Unit onCoordinatesUser(SuggestionListFragment fragment, @Nullable User user) {
        closeOpenDialogs();
        resetSelection();
        searchFragment.collapseSearch();

        if (user == null) {
            NavigationActions.showCommunityDefault(fragment);
        } else if (user.getMembership() != null && user.getMembership().isProUser()) {
            getNavigationDelegate().navigateTo(CoordinatesEntryFragment.create(CoordinatesEntryFragment.Type.SHOW_ON_MAP, null), null);
        } else {
            showDialog((BaseDialogFragment) CoordinatesPaywall.create(), null);
        }

        return null;
    }

    @Override
    public void onLoadingChanged(SuggestionListFragment fragment, boolean loading) {
        searchFragment.setProgressShown((loading && !fragment.isHidden()) || shouldShowBusy());
    }

    /**
     * Applies the filter exactly as given, without the user's translation preference.
     */
    private void applyFilter(FilterQueryX filterQuery, String tag) {
        applyFilter(filterQuery, tag, false);
    }

    private void applyFilter(FilterQueryX filterQuery, String tag, boolean usePreferredTranslation) {
        if (usePreferredTranslation) {
            filterQuery = withTranslationPreference(filterQuery);
        }

        // The new source keeps the options and extra params of the current one, so only the query
        // changes.
        OoiDataSource currentDataSource = getCurrentDataSource();
        OoiDataSource newDataSource = new FilterDataSource(filterQuery);
        if (currentDataSource != null) {
            newDataSource.setOptions(currentDataSource.getOptions());
            newDataSource.setExtraParams(currentDataSource.getExtraParams());
        }
        showList(newDataSource, tag);
        // The bar text always shows the applied query.
        searchFragment.setQuery(filterQuery.getQuery());
    }

    private void applyRepositoryQuery(RepositoryQuery repositoryQuery, String tag) {
        OoiDataSource currentDataSource = getCurrentDataSource();
        OoiDataSource newDataSource = new RepositoryDataSource(repositoryQuery);
        if (currentDataSource != null) {
            newDataSource.setOptions(currentDataSource.getOptions());
            newDataSource.setExtraParams(currentDataSource.getExtraParams());
        }
        showList(newDataSource, tag);
        // Without a filter query the bar text is set to an empty string.
        searchFragment.setQuery(
                repositoryQuery.mFilterQuery != null
                        ? repositoryQuery.mFilterQuery.getQuery()
                        : ""
        );
    }

    /**
     * Does nothing when detached. The first list is added as an unnamed back stack entry, so back
     * removes it. After that, the same list gets new arguments and reloads; this is skipped when
     * its state is already saved, because setArguments cannot be called then.
     */
    private void showList(final OoiDataSource dataSource, String tag) {
        if (!FragmentUtils.isAttached(this)) {
            return;
        }

        searchFragment.collapseSearch();
        searchFragment.requestSearchFocus();
        SnippetListFragment listFragment = getListFragment();
        if (listFragment == null) {
            listFragment = SnippetListFragment.builder()
                    .setDataSource(dataSource)
                    .createFragment();

            listFragment.setEnterTransition(new Fade());

            updateEmptyView(listFragment);

            getChildFragmentManager().beginTransaction()
                    .add(com.zendelix.showcase.R.id.fragment_container_list, listFragment, "ooi_list_fragment")
                    .addToBackStack((String) null)
                    .commit();
        } else {
            Bundle arguments = listFragment.getArguments();
            if (arguments != null && !listFragment.isStateSaved()) {
                arguments.putAll(SnippetListFragment.builder()
                        .setDataSource(dataSource)
                        .build());
                listFragment.setArguments(arguments);
                updateEmptyView(listFragment);
                listFragment.reload();
            }
        }

        // The tag is activated only if it is not active yet, and the layout and navigation
        // settings are refreshed afterwards.
        if (!getNavigationState().isActive(tag)) {
            getNavigationState().setActive(tag, true);
        }
        updateLayoutState(true);
        final NavigationHost host = getNavigationHost();
        if (host != null) {
            host.invalidateNavigationSettings();
        }
    }

    /**
     * Users whose translation preference is HIDE_UNTRANSLATED get the app's system language code
     * as the fully translated language; every other user gets an empty string there.
     */
    private FilterQueryX withTranslationPreference(FilterQueryX filterQuery) {
        User user = CurrentUserHolder.Companion.getInstance(requireActivity().getApplication()).getValue();

        if (user != null && user.getAccountSettings() != null && user.getAccountSettings().getTranslationPreference() == TranslationPreference.HIDE_UNTRANSLATED) {
            String systemLanguageCode = requireContext().getResources().getString(com.zendelix.showcase.R.string.app__system_language_code);
            filterQuery = filterQuery.newBuilder().fullyTranslatedLanguage(systemLanguageCode).build();
        } else {
            filterQuery = filterQuery.newBuilder().fullyTranslatedLanguage("").build();
        }
        return filterQuery;
    }

    @Override
    public void onSnippetSelected(MapSnippetFragment fragment, OoiSnippet snippet) {
        // Each snippet selection or hide reads the offline state from the map view model again,
        // and showing a snippet resets it to false.
        offlineEnabled = getMapViewModel().isOfflineAvailable();
        super.onSnippetSelected(fragment, snippet);
    }

    @Override
    public void onSnippetHidden(MapSnippetFragment fragment, OoiSnippet snippet) {
        offlineEnabled = getMapViewModel().isOfflineAvailable();
        super.onSnippetHidden(fragment, snippet);
    }

    @Override
    public void onSnippetShown(MapSnippetFragment fragment, OoiSnippet snippet, boolean isCombined) {
        offlineEnabled = false;
        super.onSnippetShown(fragment, snippet, isCombined);
    }

    /**
     * A card chip with medium sans-serif text, 4dp elevation and a 16dp radius. It starts
     * transparent and not clickable until getMapConfig fades it in. textId 0 leaves the text empty
     * and iconResId 0 leaves out the icon, which switches to 2dp vertical padding instead of
     * 0.75dp.
     */
    private CardTextView createChip(
            final int textId,
            final int backgroundColorId,
            final int textColorId,
            final int iconResId) {

        CardTextView textView = new CardTextView(getContext());
        textView.getTextView().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        if (textId != 0) {
            textView.setText(this.getString(textId));
        }

        textView.setCardBackgroundColor(ContextCompat.getColor(requireContext(), backgroundColorId));
        textView.setTextColor(ContextCompat.getColor(requireContext(), textColorId));
        textView.setUseCompatPadding(true);
        textView.setCardElevation(DisplayUtils.dpToPx(requireContext(), 4));
        textView.setRadius(DisplayUtils.dpToPx(requireContext(), 16));

        if (iconResId != 0) {
            textView.setImageResource(iconResId);
            textView.setTextPadding(
                    0,
                    DisplayUtils.dpToPx(requireContext(), 0.75f),
                    0,
                    DisplayUtils.dpToPx(requireContext(), 0.75f));
        } else {
            textView.setTextPadding(
                    0,
                    DisplayUtils.dpToPx(requireContext(), 2),
                    0,
                    DisplayUtils.dpToPx(requireContext(), 2));
        }

        textView.setAlpha(0f);
        textView.setClickable(false);

        return textView;
    }

    /**
     * margin holds left, top, right and bottom in pixels and must have at least four entries. The
     * params are CoordinatorLayout params so gravity works.
     */
    private ViewGroup.MarginLayoutParams createLayoutParams(final int gravity,
                                                            final int[] margin) {

        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = gravity;

        layoutParams.setMargins(
                margin[0],
                margin[1],
                margin[2],
                margin[3]);

        return layoutParams;
    }

    /**
     * Ignored while detached, after state is saved, or without a navigation host. Only the first
     * region is kept, and an empty or null list clears it.
     */
    public void updateSelectedRegion(List<GeoRegion> geoRegions) {
        if (isDetached() || isStateSaved() || getNavigationHost() == null) {
            return;
        }

        selectedRegion = geoRegions != null && !geoRegions.isEmpty() ? geoRegions.get(0) : null;
        getNavigationHost().invalidateNavigationSettings();
    }

    @Override
    public void onUpdate(Object t) {
        updateSelectedRegion((List<GeoRegion>) t);
    }

    @Override
    public void onError() {
        if (isDetached() || isStateSaved() || getNavigationHost() == null) {
            return;
        }

        selectedRegion = null;
        getNavigationHost().invalidateNavigationSettings();
    }
}
