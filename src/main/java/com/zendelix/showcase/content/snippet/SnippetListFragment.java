/*
 * Shows a paged list of object snippets whose whole setup travels in an arguments Bundle: the
 * nested Builder writes it, and onCreate reads it back, or reads the same keys from saved state
 * after recreation. A SnippetViewModel scoped to the fragment serves as the paged loader.
 * onCreateView connects the adapter to this fragment's click, selection and action callbacks, adds
 * decorations chosen by the list mode, and applies the orientation, which may wrap the
 * RecyclerView in a SwipeRefreshLayout. Menu items in action mode remove, bookmark, download or
 * watch the selected snippets; removals go through the loader, can be undone from a Snackbar, and
 * are committed when that Snackbar closes any other way. Optional listener fields let a host
 * observe loads, clicks, the settled visible item and action mode, and veto clicks.
 */
package com.zendelix.showcase.content.snippet;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zendelix.showcase.R;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.buddybeacon.Buddy;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.dialogs.FragmentLauncher;
import com.zendelix.showcase.data.paging.PagedResult;
import com.zendelix.showcase.architecture.repository.SnippetRemovalType;
import com.zendelix.showcase.viewmodel.PagedSource;
import com.zendelix.showcase.viewmodel.SharedChallengeSignUpViewModel;
import com.zendelix.showcase.viewmodel.SnippetViewModel;
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings;
import com.zendelix.showcase.content.EmptyViewConfiguration;
import com.zendelix.showcase.content.PagerListFragment;
import com.zendelix.showcase.content.SelectableListAdapter;
import com.zendelix.showcase.content.SnippetHelper;
import com.zendelix.showcase.content.gallery.ImageDownloadDialogFragment;
import com.zendelix.showcase.content.snippet.datasource.AvalancheReportDataSource;
import com.zendelix.showcase.content.snippet.datasource.BasketDataSource;
import com.zendelix.showcase.content.snippet.datasource.ContentDataSource;
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource;
import com.zendelix.showcase.content.snippet.datasource.FlagDataSource;
import com.zendelix.showcase.content.snippet.datasource.IdListDataSource;
import com.zendelix.showcase.content.snippet.datasource.ImageDataSource;
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource;
import com.zendelix.showcase.content.snippet.datasource.ProjectBasketsDataSource;
import com.zendelix.showcase.content.snippet.datasource.RelatedDataSource;
import com.zendelix.showcase.content.snippet.datasource.RepositoryDataSource;
import com.zendelix.showcase.content.snippet.datasource.SearchDataSource;
import com.zendelix.showcase.content.verbose.BookmarkBottomSheetDialog;
import com.zendelix.showcase.content.verbose.VerboseDetailAction;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DividerConfig;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.framework.animation.TransitionNames;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.geo.SnippetExtensionsKt;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.header.ScrollRequest;
import com.zendelix.showcase.framework.header.DividerItemDecoration;
import com.zendelix.showcase.framework.header.PagingAdapter.HeaderGenerator;
import com.zendelix.showcase.offline.OfflineUtils;
import com.zendelix.text.TextBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/**
 * Shows a list of snippets.
 */
public class SnippetListFragment extends PagerListFragment
        implements SnippetAdapter.ClickableItemListener, SnippetAdapter.LongClickableItemListener, SnippetAdapter.ItemActionListener,
        ItemSelectionListener, BookmarkBottomSheetDialog.BookmarkListener, TransitionNames.SharedElementProvider, AlertDialogFragment.ButtonClickListener {

    /**
     * Created in onCreate and observed from onActivityCreated. It drives the terms dialog and
     * takes challenge sign-ups from handleSocialAction, and onButtonClick reports the user's
     * answer back to it.
     */
    private SharedChallengeSignUpViewModel termsViewModel;

    /**
     * onResultApplied calls this after each applied page result, once the refresh spinner has been
     * stopped and auto-hide has been applied.
     */
    @SuppressWarnings("unused")
    public interface LoadListener {

        void onItemsLoaded(@NonNull SnippetListFragment fragment, @Nullable PagedResult<OoiSnippet> result);

    }

    /**
     * onItemSelected forwards each selected snippet here unchanged, together with this fragment.
     */
    @SuppressWarnings("unused")
    public interface ItemClickListener {

        void onItemClicked(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet snippet);

    }

    /**
     * onActionItemClicked offers every menu item to onActionItemSelected first; returning true
     * there makes the fragment skip its own handling of that item.
     */
    public interface ActionModeCallback {

        void onActionModeCreated(@NonNull ActionMode mode);

        void onActionModeDestroyed(@NonNull ActionMode mode);

        boolean onActionItemSelected(@NonNull SnippetListFragment fragment, @NonNull ActionMode mode, @NonNull MenuItem item);

    }

    /**
     * Fires only while item snapping is enabled, because scrollListener is registered only then.
     * It reports the first visible snippet and its adapter position each time scrolling comes to
     * rest.
     */
    public interface VisibleItemListener {

        void onItemVisible(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet snippet, int index);

    }

    /**
     * canClickItem and canLongClickItem consult the guard only when the matching itemsClickable or
     * itemsLongClickable flag is true. With no guard attached, every snippet is allowed.
     */
    public interface ItemClickGuard {
        boolean allowClick(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet snippet);

        boolean allowLongClick(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet snippet);
    }

    /**
     * The same keys serve as argument keys written by Builder.build and as saved-state keys
     * written by onSaveInstanceState, so both paths in onCreate read identical names.
     */
    @SuppressWarnings("WeakerAccess")
    protected static final String ARG_ACTION_MENUS = "action_menus";
    private static final String ARG_ADS_ENABLED = "enable_ads";
    private static final String ARG_AUTO_HIDE_IF_EMPTY = "auto_hide_if_empty";
    public static final String ARG_BACKGROUND_COLOR = "background_color";
    protected static final String ARG_DATA_SOURCE = "ooi_data_source";
    private static final String ARG_EMPTY_VIEW_CONFIGURATION = "empty_view_configuration";
    /**
     * Four values handed to SnippetAdapter; when the key is absent,
     * SnippetHelper.getSnippetPadding supplies a default for the mode.
     */
    protected static final String ARG_ITEM_PADDING = "item_padding";
    public static final String ARG_ITEMS_CLICKABLE = "items_clickable";
    public static final String ARG_ITEMS_LONG_CLICKABLE = "items_long_clickable";
    public static final String ARG_MAX_VISIBLE_ITEMS = "max_visible_items";
    public static final String ARG_ITEM_SNAPPING_ENABLED = "item_snapping_enabled";
    public static final String ARG_MODE = "mode";
    public static final String ARG_NESTED_SCROLLING_ENABLED = "nested_scrolling_enabled";
    protected static final String ARG_ORIENTATION = "orientation";
    /**
     * Four values applied through setPaddingRelative in start, top, end, bottom order; when
     * absent, the mode's snippet margins are used.
     */
    protected static final String ARG_RECYCLERVIEW_PADDING = "recyclerview_padding";
    protected static final String ARG_SHOW_AUDIO_GUIDE_ICON = "show_audio_guide";
    protected static final String ARG_SHOW_SNIPPET_TITLES = "show_snippet_titles";
    protected static final String ARG_SHOW_SNIPPET_COPYRIGHTS = "show_snippet_copyrights";
    public static final String ARG_SWIPE_TO_REFRESH = "swipe_to_refresh";
    /**
     * In mode 2, a non-empty array selects CheckedSnippetDecoration in place of the offline badge
     * decoration.
     */
    protected static final String ARG_CHECKMARK_OVERLAY_SNIPPET_IDS = "snippet_ids_with_checkmark_overlay";
    /**
     * Builder.build writes these six keys and the Builder(Bundle) constructor reads them back.
     */
    public static final String ARG_COMPACT = "compact";
    public static final String ARG_CATEGORY_IDS = "category_ids";
    public static final String ARG_EXCLUDED_TYPES = "excluded_types";
    public static final String ARG_START_INDEX = "start_index";
    public static final String ARG_HAS_HEADER = "has_header";
    public static final String ARG_IDS_ONLY = "ids_only";

    /**
     * Scroll position is stored per orientation, each entry being a layout manager state
     * Parcelable.
     */
    protected static final String STATE_RECYCLER_VIEW_VERTICAL = "state_recycler_view_vertical";
    public static final String STATE_RECYCLER_VIEW_HORIZONTAL = "state_recycler_view_horizontal";

    /**
     * Always passes through SnippetHelper.normalizeMode before use. It picks the default paddings,
     * the layout manager in createLayoutManager and the decorations in onCreateView.
     */
    private int mode;
    private SnippetViewModel snippetViewModel;
    /**
     * LinearLayoutManager.VERTICAL or HORIZONTAL. saveScrollState treats 0 as horizontal and any
     * other value as vertical.
     */
    private int orientation;
    /**
     * A color resource id resolved through ContextCompat.getColor; 0 means the recycler background
     * is left as it is.
     */
    private int backgroundColor;
    private boolean autoHideIfEmpty;
    private boolean itemSnappingEnabled;
    private boolean nestedScrollingEnabled;
    private boolean itemsClickable;
    private boolean itemsLongClickable;
    private boolean swipeToRefresh;

    /**
     * showsAds also requires vertical orientation. onCreate reads this from the arguments every
     * time, because onSaveInstanceState does not store it.
     */
    private boolean adsEnabled;
    private boolean showCopyrights;
    private boolean showTitles;
    private boolean showAudioGuide;
    /**
     * A null value means the mode-dependent default is used at the point where the padding is
     * applied.
     */
    private int[] itemPadding;
    private int[] recyclerPadding;
    private int[] actionMenus;
    private String[] checkmarkSnippetIds;

    /**
     * Both slots persist across recreation. restoreScrollState applies only the slot that matches
     * the current orientation.
     */
    private Parcelable horizontalState;
    private Parcelable verticalState;

    /**
     * At most one Snackbar is tracked. Each new one first dismisses the previous one, which fires
     * its dismiss callback, so a pending removal is committed or applied before a new removal
     * starts.
     */
    private Snackbar snackbar;

    /**
     * Reads fields set in onCreate, so it only works once onCreate has run. Subclasses can
     * override it to supply another adapter.
     */
    protected SnippetAdapter createSnippetAdapter() {
        int[] padding = itemPadding;
        if (padding == null) {
            // default item padding depends on the list mode
            padding = SnippetHelper.getSnippetPadding(requireContext(), mode);
        }

        SnippetAdapter adapter = new SnippetAdapter(this, mode, showCopyrights, showTitles, padding, actionMenus, showAudioGuide);

        // optionally limit the number of visible items
        int maxVisibleItems = -1;
        // The limit comes only from the arguments, which the fragment keeps across recreation. Any
        // negative value, including the -1 default, skips setMaxItemCount, while 0 is passed on.
        if (getArguments() != null) {
            maxVisibleItems = getArguments().getInt(ARG_MAX_VISIBLE_ITEMS, -1);
        }
        if (maxVisibleItems >= 0) {
            adapter.setMaxItemCount(maxVisibleItems);
        }

        return adapter;
    }

    /**
     * Every call site copies the field or null-checks it first, so each listener may be left
     * unattached.
     */
    @BaseFragment.Listener
    private LoadListener loadListener;
    @BaseFragment.Listener
    private ItemClickListener itemClickListener;
    @BaseFragment.Listener
    private ActionModeCallback actionModeCallback;
    @BaseFragment.Listener
    private VisibleItemListener visibleItemListener;
    @BaseFragment.Listener
    private ItemClickGuard itemClickGuard;

    /**
     * The base class asks for its adapter here. Delegating to createSnippetAdapter keeps one place
     * for subclasses to override.
     */
    @Override
    protected SelectableListAdapter createAdapter() {
        return createSnippetAdapter();
    }

    /**
     * newBuilder, builder and addAdView each return a fresh Builder holding the defaults of its
     * no-argument constructor.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder builder() {
        return newBuilder();
    }

    public static Builder addAdView() {
        return newBuilder();
    }

    /**
     * Starts from an existing arguments Bundle so a caller can change a few settings and build
     * again; the Bundle must not be null.
     */
    public static Builder builderFromArguments(Bundle arguments) {
        return new Builder(arguments);
    }

    /**
     * Field defaults are set first. Saved state then wins over arguments, and with neither present
     * those defaults stand together with mode 2.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because setItemSnappingEnabled, called from onCreateView, attaches or
        // detaches it and needs it to be non-null.
        snapHelper = new LinearSnapHelper();
        orientation = LinearLayoutManager.VERTICAL;

        nestedScrollingEnabled = true;
        itemsClickable = true;
        itemsLongClickable = true;
        showTitles = true;
        showCopyrights = true;
        backgroundColor = 0;

        Bundle arguments = getArguments();
        // No arguments at all means ads are enabled.
        adsEnabled = arguments == null || arguments.getBoolean(ARG_ADS_ENABLED, true);

        int defaultMode;
        // Restoring after recreation: these keys were written by onSaveInstanceState, and the
        // arrays come back null when they were not saved.
        if (savedInstanceState != null) {
            autoHideIfEmpty = savedInstanceState.getBoolean(ARG_AUTO_HIDE_IF_EMPTY, false);
            orientation = savedInstanceState.getInt(ARG_ORIENTATION, LinearLayoutManager.VERTICAL);
            defaultMode = savedInstanceState.getInt(ARG_MODE, 2);
            backgroundColor = savedInstanceState.getInt(ARG_BACKGROUND_COLOR, 0);
            itemSnappingEnabled = savedInstanceState.getBoolean(ARG_ITEM_SNAPPING_ENABLED, false);
            nestedScrollingEnabled = savedInstanceState.getBoolean(ARG_NESTED_SCROLLING_ENABLED, true);
            itemsClickable = savedInstanceState.getBoolean(ARG_ITEMS_CLICKABLE, true);
            itemsLongClickable = savedInstanceState.getBoolean(ARG_ITEMS_LONG_CLICKABLE, true);
            swipeToRefresh = savedInstanceState.getBoolean(ARG_SWIPE_TO_REFRESH, true);

            horizontalState = savedInstanceState.getParcelable(STATE_RECYCLER_VIEW_HORIZONTAL);
            verticalState = savedInstanceState.getParcelable(STATE_RECYCLER_VIEW_VERTICAL);

            itemPadding = savedInstanceState.getIntArray(ARG_ITEM_PADDING);
            recyclerPadding = savedInstanceState.getIntArray(ARG_RECYCLERVIEW_PADDING);
            actionMenus = savedInstanceState.getIntArray(ARG_ACTION_MENUS);

            // These three lack explicit defaults and would read false if missing, but
            // onSaveInstanceState always writes them.
            showCopyrights = savedInstanceState.getBoolean(ARG_SHOW_SNIPPET_COPYRIGHTS);
            showTitles = savedInstanceState.getBoolean(ARG_SHOW_SNIPPET_TITLES);
            showAudioGuide = savedInstanceState.getBoolean(ARG_SHOW_AUDIO_GUIDE_ICON);
            checkmarkSnippetIds = savedInstanceState.getStringArray(ARG_CHECKMARK_OVERLAY_SNIPPET_IDS);
        } else {
            // Fresh start: horizontal and vertical scroll states begin empty and mode falls back
            // to 2 unless the arguments say otherwise.
            defaultMode = 2;
            horizontalState = null;
            verticalState = null;

            if (arguments != null) {
                autoHideIfEmpty = arguments.getBoolean(ARG_AUTO_HIDE_IF_EMPTY, false);
                orientation = arguments.getInt(ARG_ORIENTATION, LinearLayoutManager.VERTICAL);
                defaultMode = arguments.getInt(ARG_MODE, 2);
                backgroundColor = arguments.getInt(ARG_BACKGROUND_COLOR, 0);
                itemSnappingEnabled = arguments.getBoolean(ARG_ITEM_SNAPPING_ENABLED, false);
                nestedScrollingEnabled = arguments.getBoolean(ARG_NESTED_SCROLLING_ENABLED, true);
                itemsClickable = arguments.getBoolean(ARG_ITEMS_CLICKABLE, true);
                itemsLongClickable = arguments.getBoolean(ARG_ITEMS_LONG_CLICKABLE, true);
                swipeToRefresh = arguments.getBoolean(ARG_SWIPE_TO_REFRESH, true);

                itemPadding = arguments.getIntArray(ARG_ITEM_PADDING);
                recyclerPadding = arguments.getIntArray(ARG_RECYCLERVIEW_PADDING);
                actionMenus = arguments.getIntArray(ARG_ACTION_MENUS);

                showCopyrights = arguments.getBoolean(ARG_SHOW_SNIPPET_COPYRIGHTS, true);
                showTitles = arguments.getBoolean(ARG_SHOW_SNIPPET_TITLES, true);
                showAudioGuide = arguments.getBoolean(ARG_SHOW_AUDIO_GUIDE_ICON, false);
                checkmarkSnippetIds = arguments.getStringArray(ARG_CHECKMARK_OVERLAY_SNIPPET_IDS);
            }
        }

        // Whatever source supplied the mode, it is normalized before any other code reads it.
        mode = SnippetHelper.normalizeMode(defaultMode);

        // Scoped to this fragment by ViewModelProvider(this), so the instance survives
        // configuration changes together with its terms state.
        termsViewModel = new ViewModelProvider(this).get(
                SharedChallengeSignUpViewModel.class);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each emitted terms state goes to showTermsDialog, tied to the lifecycle owner so updates
        // stop once that owner is destroyed.
        termsViewModel.termsState().observe(getLifecycleOwner(),
                this::showTermsDialog);
    }

    /**
     * The dialog appears only when the state is non-null, asks for the dialog, and createDialog
     * returns one. The tag set here is what onButtonClick matches on.
     */
    private void showTermsDialog(final SharedChallengeSignUpViewModel.TermsState state) {
        if (state != null && state.shouldShowDialog()) {
            AlertDialogFragment fragment = state.createDialog(requireContext());
            if (fragment != null) {
                showDialog(fragment, "terms_conditions_dialog");
            }
        }
    }

    /**
     * Does nothing when there is no view, no layout manager, or no state saved for the current
     * orientation.
     */
    @Override
    protected void restoreScrollState() {
        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
            if (orientation == RecyclerView.HORIZONTAL && horizontalState != null) {
                getRecyclerView().getLayoutManager().onRestoreInstanceState(horizontalState);
            } else if (orientation == RecyclerView.VERTICAL && verticalState != null) {
                getRecyclerView().getLayoutManager().onRestoreInstanceState(verticalState);
            }
        }
    }

    /**
     * Stops the pull-to-refresh spinner, applies auto-hide, then notifies the load listener. The
     * result itself is expected to be non-null here, since its items are read.
     */
    @Override
    protected void onResultApplied(final PagedResult result) {
        // The recycler's parent is a SwipeRefreshLayout only when setOrientation wrapped it, that
        // is, vertical with refresh enabled.
        if (getRecyclerView() != null && getRecyclerView().getParent() instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) getRecyclerView().getParent()).setRefreshing(false);
        }

        if (getView() != null) {
            // With auto-hide on, an empty result hides the whole fragment view (GONE), and a later
            // non-empty result shows it again.
            if (autoHideIfEmpty) {
                if (result.getItems().isEmpty()) {
                    getView().setVisibility(View.GONE);
                } else {
                    getView().setVisibility(View.VISIBLE);
                }
            }
        }

        LoadListener listener = loadListener;
        if (listener != null) {
            listener.onItemsLoaded(this, result);
        }
    }

    /**
     * The fragment-scoped SnippetViewModel is both the returned paged source and the value kept in
     * snippetViewModel.
     */
    @Override
    protected PagedSource<OoiSnippet> createLoader() {
        snippetViewModel = new ViewModelProvider(this).get(SnippetViewModel.class);
        return snippetViewModel;
    }

    /**
     * Mode 4 with vertical orientation gets a grid with as many columns as fit the screen width;
     * every other combination uses the base layout manager.
     */
    @Override
    protected RecyclerView.LayoutManager createLayoutManager(final Context context) {
        if (mode == 4 && orientation == LinearLayoutManager.VERTICAL) {
            final ViewGroup.LayoutParams layoutParams = SnippetHelper.getSnippetLayoutParams(context, mode);
            final int[] margins = SnippetHelper.getSnippetMargins(context, mode);
            // The margins array is in start, top, end, bottom order, the same order onCreateView
            // passes to setPaddingRelative, so indices 0 and 2 are the horizontal sides.
            final int horizontalItemWidth = margins[0] + margins[2];
            final int totalItemWidth = layoutParams.width + horizontalItemWidth;
            final int availableSpace = getResources().getDisplayMetrics().widthPixels - horizontalItemWidth;
            // Example: screen 1080 px, margins start 16 and end 16, item width 300. Then
            // horizontalItemWidth is 32, totalItemWidth 332, availableSpace 1048, and 1048 / 332 =
            // 3.15 floors to 3 columns.
            final int spanCount = (int) Math.floor(availableSpace / (float) totalItemWidth);
            final GridLayoutManager layoutManager = new GridLayoutManager(context, spanCount);

            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(final int position) {
                    // Negative view types (setSnippetFilter checks -4 at position 0) span the
                    // whole row, while snippets take one cell each.
                    return ((SnippetAdapter) getAdapter()).getItemViewType(position) < 0 ? spanCount : 1;
                }
            });
            return layoutManager;
        } else {
            return super.createLayoutManager(context);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // The base class creates the recycler and adapter here, so every adapter and recycler
        // setting below must come after this call.
        final View result = super.onCreateView(inflater, container, savedInstanceState);

        ((SnippetAdapter) getAdapter()).setItemsClickable(itemsClickable);
        ((SnippetAdapter) getAdapter()).setItemsLongClickable(itemsLongClickable);
        ((SnippetAdapter) getAdapter()).setClickableItemListener((SnippetAdapter.ClickableItemListener) this);
        ((SnippetAdapter) getAdapter()).setLongClickableItemListener((SnippetAdapter.LongClickableItemListener) this);
        ((SnippetAdapter) getAdapter()).setItemSelectionListener((ItemSelectionListener) this);
        ((SnippetAdapter) getAdapter()).setItemActionListener((SnippetAdapter.ItemActionListener) this);
        // The adapter gets the two ad intervals only when showsAds holds, that is, ads are enabled
        // and the list is vertical.
        if (showsAds()) {
            ((SnippetAdapter) getAdapter()).setInlineInterval(6);
            ((SnippetAdapter) getAdapter()).setAdInterval(21);
        }

        final RecyclerView recyclerView = getRecyclerView();
        recyclerView.setNestedScrollingEnabled(nestedScrollingEnabled);


        // Without explicit recycler padding, the mode's snippet margins are used, the same values
        // createLayoutManager subtracts when counting grid columns.
        int[] padding = recyclerPadding;
        if (padding == null) {
            // default recycler view padding depends on the list mode
            padding = SnippetHelper.getSnippetMargins(requireContext(), mode);
        }

        recyclerView.setPaddingRelative(padding[0], padding[1], padding[2], padding[3]);
        // Zero leaves the recycler background untouched; any other value must be a color resource
        // id.
        if (backgroundColor != 0) {
            recyclerView.setBackgroundColor(ContextCompat.getColor(requireContext(), backgroundColor));
        }

        // Modes 7, 8 and 12 get divider lines between items.
        if (getMode() == 7 || getMode() == 8 || getMode() == 12) {
            DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), R.color.customer_colors__group_b, com.zendelix.showcase.R.color.oa_gray_divider);
            getRecyclerView().addItemDecoration(itemDecoration);
        }

        // In mode 2 only one of the two decorations is added: checkmarks when ids were given,
        // otherwise the offline badge in gray.
        if (getMode() == 2) {
            if (checkmarkSnippetIds != null && checkmarkSnippetIds.length > 0) {
                getRecyclerView().addItemDecoration(new CheckedSnippetDecoration(requireContext(), checkmarkSnippetIds));
            } else {
                getRecyclerView().addItemDecoration(new OfflineBadgeDecoration(requireContext(), com.zendelix.showcase.R.color.oa_gray_4b));
            }
        } else if (getMode() == 4) {
            getRecyclerView().addItemDecoration(new OfflineBadgeDecoration(requireContext(), R.color.oa_white));

            // setForceDarkAllowed exists from API 29, hence the version check. It applies only in
            // dark mode and when no explicit background color was set, and then gives the grid a
            // fixed dark gray background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && LayoutHelper.isDarkMode(requireContext()) && backgroundColor == 0) {
                getRecyclerView().setForceDarkAllowed(false);
                getRecyclerView().setBackgroundResource(com.zendelix.showcase.R.color.oa_gray_27);
            }
        } else if (getMode() == 1) {
            // Mode 1 gets item spacing with a 32 px inset and a spacing of 16.
            getRecyclerView().addItemDecoration(new ScrollRequest(
                    DividerConfig.builder().setInsetPx(32).spacing(16).build(getContext())));
        }

        // Orientation comes after padding and decorations because it may move the recycler into a
        // new SwipeRefreshLayout inside the container. Snapping is set up last, on the recycler as
        // it stands after that.
        setOrientation(orientation);
        setItemSnappingEnabled(itemSnappingEnabled);

        return result;
    }

    /**
     * Writes the same keys onCreate reads on restore. Arrays and scroll states are written only
     * when non-null, which matches the null returned on restore for missing keys.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putInt(ARG_ORIENTATION, orientation);
        outState.putInt(ARG_MODE, mode);
        outState.putInt(ARG_BACKGROUND_COLOR, backgroundColor);
        outState.putBoolean(ARG_ITEM_SNAPPING_ENABLED, itemSnappingEnabled);
        outState.putBoolean(ARG_NESTED_SCROLLING_ENABLED, nestedScrollingEnabled);
        outState.putBoolean(ARG_ITEMS_CLICKABLE, itemsClickable);
        outState.putBoolean(ARG_ITEMS_LONG_CLICKABLE, itemsLongClickable);
        outState.putBoolean(ARG_SWIPE_TO_REFRESH, swipeToRefresh);
        outState.putBoolean(ARG_SHOW_SNIPPET_COPYRIGHTS, showCopyrights);
        outState.putBoolean(ARG_SHOW_SNIPPET_TITLES, showTitles);
        outState.putBoolean(ARG_SHOW_AUDIO_GUIDE_ICON, showAudioGuide);
        outState.putBoolean(ARG_AUTO_HIDE_IF_EMPTY, autoHideIfEmpty);

        // Captures the live layout manager position into the orientation's slot before the slots
        // are written below.
        saveScrollState();

        if (horizontalState != null) {
            outState.putParcelable(STATE_RECYCLER_VIEW_HORIZONTAL, horizontalState);
        }

        if (verticalState != null) {
            outState.putParcelable(STATE_RECYCLER_VIEW_VERTICAL, verticalState);
        }

        if (itemPadding != null) {
            outState.putIntArray(ARG_ITEM_PADDING, itemPadding);
        }

        if (recyclerPadding != null) {
            outState.putIntArray(ARG_RECYCLERVIEW_PADDING, recyclerPadding);
        }

        if (actionMenus != null) {
            outState.putIntArray(ARG_ACTION_MENUS, actionMenus);
        }

        if (checkmarkSnippetIds != null) {
            outState.putStringArray(ARG_CHECKMARK_OVERLAY_SNIPPET_IDS, checkmarkSnippetIds);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Overwrites only the slot for the current orientation; the other slot keeps its earlier
     * value. Nothing happens when the view or layout manager is gone.
     */
    private void saveScrollState() {
        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
            Parcelable scrollState = getRecyclerView().getLayoutManager().onSaveInstanceState();
            if (orientation == 0) {
                horizontalState = scrollState;
            } else {
                verticalState = scrollState;
            }
        }
    }

    /**
     * The flag is checked first, so with itemsClickable false the guard is never consulted and the
     * answer is false.
     */
    @Override
    public boolean canClickItem(final OoiSnippet snippet) {
        if (itemsClickable) {
            if (itemClickGuard == null) {
                return true;
            }
            return itemClickGuard.allowClick(this, snippet);
        }
        return false;
    }

    /**
     * Same order as canClickItem: the long-click flag first, then the guard's allowLongClick, and
     * true when no guard is attached.
     */
    @Override
    public boolean canLongClickItem(final OoiSnippet snippet) {
        if (itemsLongClickable) {
            if (itemClickGuard == null) {
                return true;
            }
            return itemClickGuard.allowLongClick(this, snippet);
        }
        return false;
    }

    /**
     * Forwards the selection to the item click listener when one is attached.
     */
    @Override
    public void onItemSelected(final OoiSnippet snippet) {
        ItemClickListener listener = itemClickListener;
        if (listener != null) {
            listener.onItemClicked(this, snippet);
        }
    }

    @Override
    public void onItemAction(OoiSnippet snippet, SnippetAction action) {
        // The action itself runs in the callback handed to FragmentLauncher.requireLogin, with
        // the confirmed flag.
        FragmentLauncher.requireLogin(this, (confirmed) -> {
            // The lambda captures the action and the snippet, so both reach handleSocialAction
            // together with the login outcome.
            return handleSocialAction(action, snippet, confirmed);
        });
    }

    /**
     * When login was not confirmed, every action leads to the community default screen. Otherwise
     * join, request and accept also open the snippet's detail screen, leave stays on the list, and
     * challenge sign-up goes through termsViewModel, whose state may then bring up the terms
     * dialog.
     */
    private Unit handleSocialAction(SnippetAction action, OoiSnippet snippet, Boolean confirmed) {
        if (confirmed) {
            switch (action) {
                case CHALLENGE_SIGNUP:
                    termsViewModel.signUp(snippet.getId());
                    break;
                case SOCIAL_GROUP_JOIN:
                    RepositoryManager.instance(getContext()).getSocialGroups().join(snippet.getId());
                    NavigationActions.showSnippetDetail(this, snippet, null);
                    break;
                case SOCIAL_GROUP_REQUEST:
                    RepositoryManager.instance(getContext()).getSocialGroups().request(snippet.getId());
                    NavigationActions.showSnippetDetail(this, snippet, null);
                    break;
                case SOCIAL_GROUP_LEAVE:
                    RepositoryManager.instance(getContext()).getSocialGroups().leave(snippet.getId());
                    break;
                case SOCIAL_GROUP_ACCEPT:
                    RepositoryManager.instance(getContext()).getSocialGroups().accept(snippet.getId());
                    NavigationActions.showSnippetDetail(this, snippet, null);
                    break;
                default:
                    // Do nothing
            }
        } else {
            NavigationActions.showCommunityDefault(this);
        }

        // The callback is typed to return Kotlin Unit, and Java returns null for it.
        return null;
    }


    /**
     * Entering action mode dismisses any open Snackbar, which runs its dismiss callback and so
     * completes a pending removal, before the host's callback is told.
     */
    @Override
    public void onActionModeStarted(final ActionMode mode) {
        if (snackbar != null) {
            snackbar.dismiss();
        }

        if (actionModeCallback != null) {
            actionModeCallback.onActionModeCreated(mode);
        }
    }

    /**
     * Only the host callback is told; the fragment keeps no action mode state of its own.
     */
    @Override
    public void onActionModeFinished(final ActionMode mode) {
        if (actionModeCallback != null) {
            actionModeCallback.onActionModeDestroyed(mode);
        }
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        if (actionModeCallback != null) {
            // let the callback handle the item first
            if (actionModeCallback.onActionItemSelected(this, mode, item)) {
                return false;
            }
        }

        // Restore takes the selected snippets out of the shown list right away. Undo calls
        // undoRemoval, and any other way the Snackbar closes applies the RESTORE removal through
        // the loader.
        if (item.getItemId() == com.zendelix.showcase.R.id.item_restore) {
            // Closing the previous Snackbar runs its callback, which settles that earlier removal
            // before this one changes the list.
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }

            // Without a view there is no parent for the Snackbar, so the method returns before
            // touching the selection or the list.
            final View parent = getView();
            if (parent == null) {
                return false;
            }
            final List<OoiSnippet> removedSnippets = ((SnippetAdapter) getAdapter()).getSelectedItems();
            final List<OoiSnippet> mutableSnippets = ((SnippetAdapter) getAdapter()).getItems();
            // removeAll runs on the list getItems returned, and replaceItems then hands that
            // reduced list to the loader.
            mutableSnippets.removeAll(removedSnippets);
            ((SnippetAdapter) getAdapter()).clearSelection();

            getLoader().replaceItems(mutableSnippets);

            // The plural message uses the number of selected snippets, for example 3 giving the
            // plural form for three entries.
            snackbar = Snackbar.make(parent,
                    TextBuilder.plural(getContext(),
                            R.plurals.message_restored_entry_quantity,
                            removedSnippets.size()).build(),
                    Snackbar.LENGTH_LONG);
            snackbar
                    .setAction(R.string.action_undo, this::onRestoreUndo)
                    .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(final Snackbar bar, final int event) {
                            super.onDismissed(bar, event);
                            // DISMISS_EVENT_ACTION means undo was pressed, and onRestoreUndo has
                            // already reverted. Timeout, swipe, or a manual dismiss from a later
                            // action all apply the restore.
                            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                getLoader().applyRemoval(SnippetRemovalType.RemovalAction.RESTORE);
                            }
                        }
                    });
            LayoutHelper.setSnackbarTextColors(snackbar, R.color.oa_white, R.color.oa_white);
            snackbar.show();
            return true;
        } else if (item.getItemId() == com.zendelix.showcase.R.id.item_delete) {
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }

            final View parent = getView();
            if (parent == null) {
                return false;
            }
            final List<OoiSnippet> removedSnippets = ((SnippetAdapter) getAdapter()).getSelectedItems();

            // exclude buddy snippets of users that can't be unfollowed
            final List<OoiSnippet> keptSnippets = new ArrayList<>();
            // A buddy-beacon snippet stays selected out of the removal when its buddy exists and
            // cannot be unfollowed; one with a null buddy is removed like any other. Example: 3
            // selected, one such buddy, so 2 are removed and the message counts 2.
            for (OoiSnippet snippet : removedSnippets) {
                if (SnippetExtensionsKt.isOtherOfType(snippet, OtherSnippetData.Type.BUDDY_BEACON)) {
                    Buddy buddyBeaconBuddy = ((BuddyBeaconSnippetData) ((OtherSnippet) snippet).getData()).getBuddyBeacon().getMessage().getBuddy();
                    if (buddyBeaconBuddy != null) {
                        if (!buddyBeaconBuddy.canUnfollowBuddyUser()) {
                            keptSnippets.add(snippet);
                        }
                    }
                }
            }
            // removeAll changes the list returned by getSelectedItems, so the later count and the
            // removal both use the reduced set.
            removedSnippets.removeAll(keptSnippets);

            List<OoiSnippet> mutableSnippets;
            mutableSnippets = ((SnippetAdapter) getAdapter()).getItems();

            // The data source is read from the arguments on each delete. For offline maps the list
            // comes from OfflineUtils.mergeSnippets rather than from a plain removeAll.
            OoiDataSource dataSource = getArguments() != null ? getArguments().getParcelable(ARG_DATA_SOURCE) : null;
            if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.OFFLINE_MAPS) {
                mutableSnippets = OfflineUtils.mergeSnippets(mutableSnippets, removedSnippets);
            } else {
                mutableSnippets.removeAll(removedSnippets);
            }

            ((SnippetAdapter) getAdapter()).clearSelection();
            // The selection is cleared before the loader receives the new list.
            getLoader().replaceItems(mutableSnippets);


            snackbar = Snackbar.make(parent,
                    TextBuilder.plural(getContext(),
                            R.plurals.message_removed_entry_quantity,
                            removedSnippets.size()).build(),
                    Snackbar.LENGTH_LONG);
            snackbar
                    .setAction(R.string.action_undo, this::onDeleteUndo)
                    .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(final Snackbar bar, final int event) {
                            super.onDismissed(bar, event);
                            // Any close other than undo commits the removal through the loader.
                            if (event != DISMISS_EVENT_ACTION) {
                                getLoader().commitRemoval();
                            }
                        }
                    });
            LayoutHelper.setSnackbarTextColors(snackbar, R.color.oa_white, R.color.oa_white);
            snackbar.show();
            return true;
        } else if (item.getItemId() == com.zendelix.showcase.R.id.item_bookmark) {
            final List<OoiSnippet> snippets = ((SnippetAdapter) getAdapter()).getSelectedItems();

            if (snippets == null) {
                return false;
            }

            final List<OoiSnippet> bookmarkSnippets = new ArrayList<>();

            for (final OoiSnippet snippet : snippets) {
                final OoiType type = snippet.getType();
                // Comments, avalanche reports, users, organizations, baskets, tasks, images,
                // challenges and other snippets cannot be bookmarked, so they are dropped from the
                // list.
                if (type != OoiType.COMMENT
                        && type != OoiType.AVALANCHE_REPORT
                        && type != OoiType.USER
                        && type != OoiType.ORGANIZATION
                        && type != OoiType.BASKET
                        && type != OoiType.TASK
                        && type != OoiType.IMAGE
                        && type != OoiType.CHALLENGE
                        && type != OoiType.OTHER) {
                    bookmarkSnippets.add(snippet);
                }
            }

            ((SnippetAdapter) getAdapter()).clearSelection();

            // When nothing qualifies, no login prompt and no dialog appear.
            if (!bookmarkSnippets.isEmpty()) {
                FragmentLauncher.requireLogin(this, (confirmed) -> {
                    return handleBookmarkResult(bookmarkSnippets, confirmed);
                });
            }
        } else if (item.getItemId() == com.zendelix.showcase.R.id.item_download) {
            // Download keeps only snippets of type IMAGE and hands their ids to the download
            // dialog, which is tagged with its class name.
            final List<OoiSnippet> snippets = ((SnippetAdapter) getAdapter()).getSelectedItems();

            if (snippets == null) {
                return false;
            }

            final List<ImageSnippet> imageSnippets = new ArrayList<>();

            for (OoiSnippet snippet : snippets) {
                if (snippet.getType() == OoiType.IMAGE) {
                    imageSnippets.add((ImageSnippet) snippet);
                }
            }

            showDialog(ImageDownloadDialogFragment.newInstance(CollectionUtils.asIdList(imageSnippets)), ImageDownloadDialogFragment.class.getName());

            ((SnippetAdapter) getAdapter()).clearSelection();
            return true;
        } else if (item.getItemId() == com.zendelix.showcase.R.id.item_pause_watching) {
            // Every selected snippet's id goes to BuddyBeaconSettings to pause watching, whatever
            // its type.
            final List<OoiSnippet> snippets = ((SnippetAdapter) getAdapter()).getSelectedItems();

            if (snippets == null) {
                return false;
            }

            final BuddyBeaconSettings buddyBeaconSettings = new BuddyBeaconSettings(requireContext());
            buddyBeaconSettings.pauseWatching(CollectionUtils.asIdList(snippets));
            ((SnippetAdapter) getAdapter()).clearSelection();
            return true;
        } else if (item.getItemId() == com.zendelix.showcase.R.id.item_start_watching) {
            // Same as pause watching, but it starts watching the ids of all selected snippets.
            final List<OoiSnippet> snippets = ((SnippetAdapter) getAdapter()).getSelectedItems();

            if (snippets == null) {
                return false;
            }

            final BuddyBeaconSettings buddyBeaconSettings = new BuddyBeaconSettings(requireContext());
            buddyBeaconSettings.startWatching(CollectionUtils.asIdList(snippets));
            ((SnippetAdapter) getAdapter()).clearSelection();
            return true;
        }
        // Unrecognized menu items are not consumed.
        return false;
    }

    /**
     * Pressing undo closes the Snackbar with DISMISS_EVENT_ACTION, so its callback skips the
     * restore and only this undoRemoval runs.
     */
    private void onRestoreUndo(View view) {
        getLoader().undoRemoval();
    }

    /**
     * As with restore, undo closes with DISMISS_EVENT_ACTION, so commitRemoval is skipped.
     */
    private void onDeleteUndo(View view) {
        getLoader().undoRemoval();
    }


    /**
     * With login confirmed, the bookmark sheet opens for the collected ids under the BOOKMARK tag,
     * and its result arrives in onBasketBookmarked. Without it, the community default screen is
     * shown.
     */
    private Unit handleBookmarkResult(List<OoiSnippet> bookmarkSnippets, Boolean confirmed) {
        if (confirmed) {
            BookmarkBottomSheetDialog fragment = BookmarkBottomSheetDialog.newInstance(CollectionUtils.asIdList(bookmarkSnippets));
            showDialog(fragment, VerboseDetailAction.BOOKMARK.name());
        } else {
            NavigationActions.showCommunityDefault(this);
        }

        return null;
    }

    /**
     * Expects exactly one argument, the snippet id as a String; any other argument shape gives an
     * empty list. The snippet's view is found only while it is laid out, so an off-screen item
     * also gives an empty list.
     */
    @Override
    public List<Pair<View, String>> getSharedElements(final Object... args) {
        final List<Pair<View, String>> result = new ArrayList<>();

        if (getRecyclerView() != null) {
            if (args != null && args.length == 1 && args[0] instanceof String) {
                final String id = (String) args[0];
                final int pos = ((SnippetAdapter) getAdapter()).indexOfId(id);
                if (pos != RecyclerView.NO_POSITION) {
                    final View snippetView = getRecyclerView().getLayoutManager() != null ?
                            getRecyclerView().getLayoutManager().findViewByPosition(pos) : null;
                    if (snippetView != null) {
                        // The image and the category image are each added only when present and
                        // carrying a transition name, so the result holds 0, 1 or 2 pairs.
                        View sharedElement = snippetView.findViewById(com.zendelix.showcase.R.id.image);
                        if (sharedElement != null) {
                            String transitionName = ViewCompat.getTransitionName(sharedElement);
                            if (transitionName != null) {
                                result.add(Pair.create(sharedElement, transitionName));
                            }
                        }

                        sharedElement = snippetView.findViewById(com.zendelix.showcase.R.id.image_category);
                        if (sharedElement != null) {
                            String transitionName = ViewCompat.getTransitionName(sharedElement);
                            if (transitionName != null) {
                                result.add(Pair.create(sharedElement, transitionName));
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onButtonClick(final AlertDialogFragment dialog, final int button) {
        // Only the terms dialog is handled. The positive button accepts the terms, and any other
        // button records them as not accepted.
        if ("terms_conditions_dialog".equals(dialog.getTag())) {
            termsViewModel.setTermsAccepted(button == Dialog.BUTTON_POSITIVE);
        }
    }

    /**
     * Handles only HORIZONTAL and VERTICAL; any other value changes nothing. Horizontal gives a
     * wrap-content height and removes a refresh wrapper if one exists, while vertical gives
     * match-parent and may add one.
     */
    private void setOrientation(@SuppressWarnings("SameParameterValue") final int orientation) {
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            this.orientation = orientation;

            RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();
            // Grid layout managers extend LinearLayoutManager, so they take the first branch as
            // well.
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).setOrientation(orientation);
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) layoutManager).setOrientation(orientation);
            }

            final RecyclerView recyclerView = getRecyclerView();
            final ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            recyclerView.setLayoutParams(layoutParams);

            // Horizontal lists get no pull-to-refresh, so an existing wrapper is taken apart and
            // the recycler goes back into the container at index 0.
            if (recyclerView.getParent() instanceof SwipeRefreshLayout) {
                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) recyclerView.getParent();
                refreshLayout.removeView(recyclerView);
                getContainer().removeView(refreshLayout);
                getContainer().addView(recyclerView, 0, layoutParams);
            }
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            this.orientation = orientation;

            RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).setOrientation(orientation);
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) layoutManager).setOrientation(orientation);
            }

            final RecyclerView recyclerView = getRecyclerView();
            final ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            recyclerView.setLayoutParams(layoutParams);

            // The wrapper is added only when refresh is enabled and the loader says these
            // arguments can be refreshed. A pull calls refreshData, and onResultApplied stops the
            // spinner once new results are applied.
            if (swipeToRefresh && getLoader().canRefresh(getArguments())) {
                final SwipeRefreshLayout refreshLayout = new SwipeRefreshLayout(requireContext());
                // The distance is in pixels: the pull must travel 600 px before a refresh starts.
                refreshLayout.setDistanceToTriggerSync(600);
                refreshLayout.setOnRefreshListener(this::refreshData);

                // The recycler moves into the new wrapper, which goes back at container index 0
                // with the same layout params, so it draws beneath any later children.
                getContainer().removeView(recyclerView);
                refreshLayout.addView(recyclerView, layoutParams);
                getContainer().addView(refreshLayout, 0, layoutParams);
            }
        }
    }

    /**
     * Called by the SwipeRefreshLayout listener; the loader's refresh leads to a new result in
     * onResultApplied.
     */
    private void refreshData() {
        getLoader().refresh();
    }

    /**
     * The snap helper and the scroll listener are attached or detached together, so visible-item
     * reports exist only while snapping is on. It needs the recycler, so it runs only after the
     * view exists.
     */
    @SuppressWarnings("ConstantConditions")
    public void setItemSnappingEnabled(boolean enabled) {
        this.itemSnappingEnabled = enabled;
        if (enabled) {
            snapHelper.attachToRecyclerView(getRecyclerView());
            getRecyclerView().addOnScrollListener(scrollListener);
        } else {
            // Attaching a snap helper to null detaches it from its current RecyclerView.
            snapHelper.attachToRecyclerView((RecyclerView) null);
            getRecyclerView().removeOnScrollListener(scrollListener);
        }
    }

    /**
     * Swaps the adapter's header generator. If the list was at the top (it cannot scroll up,
     * direction -1) and position 0 is then a -4 header, it scrolls to 0 so the header stays in
     * view. Example: a list scrolled down by two rows keeps its position.
     */
    public void setSnippetFilter(final HeaderGenerator<OoiSnippet> headerGenerator) {
        boolean overscroll;
        final RecyclerView recyclerView = getRecyclerView();
        if (!recyclerView.canScrollVertically(-1)) {
            overscroll = false;
        } else {
            overscroll = true;
        }
        final SnippetAdapter adapter = (SnippetAdapter) getAdapter();
        if (adapter != null) {
            adapter.setHeaderGenerator(headerGenerator);
            if (!overscroll && adapter.getItemViewType(0) == -4) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * The normalized mode fixed in onCreate.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Grid layout managers extend LinearLayoutManager, so the cast holds for grids too. Positions
     * whose getSnippet result is null are not reported.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager != null) {
                // Only the settled first visible position is reported, once per transition to
                // idle.
                int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
                if (firstItemPosition != RecyclerView.NO_POSITION) {
                    OoiSnippet snippet = ((SnippetAdapter) getAdapter()).getSnippet(firstItemPosition);
                    if (snippet != null && visibleItemListener != null) {
                        visibleItemListener.onItemVisible(SnippetListFragment.this, snippet, firstItemPosition);
                    }
                }
            }
        }

    };
    /**
     * Created in onCreate and used by setItemSnappingEnabled.
     */
    private LinearSnapHelper snapHelper;

    /**
     * Called by the bookmark sheet once snippets are added to a basket. Any earlier Snackbar is
     * closed first, running its callback, and the new one names the basket and offers to open it.
     */
    @Override
    public void onBasketBookmarked(final BookmarkBottomSheetDialog fragment,
            final Basket basket,
            final Set<String> selectedIds) {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        if (getView() != null) {
            final CharSequence message = TextBuilder.from(requireContext(), R.string.hint_added_to)
                    .append(basket.getTitle())
                    .build();

            snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.list_view, (view) -> openBasket(basket, view));
            LayoutHelper.setSnackbarTextColors(snackbar, R.color.oa_white, R.color.oa_white);
            snackbar.show();
        }
    }

    /**
     * Opens the basket's detail screen by its id with type BASKET through the navigation delegate.
     */
    private void openBasket(final Basket snippet, final View view) {
        getNavigationDelegate().navigateTo(OoiDetailFragment.newInstance(snippet.getId(), OoiType.BASKET), null);
    }

    /**
     * Horizontal lists never show ads, whatever the ads flag says.
     */
    @Override
    protected boolean showsAds() {
        return adsEnabled && orientation == LinearLayoutManager.VERTICAL;
    }

    /**
     * Collects settings and writes them into an arguments Bundle with build(); createFragment
     * attaches that Bundle to a new fragment. Each data source setter replaces the previous one,
     * so the last call wins. Setters return this for chaining, and many are aliases that delegate.
     */
    @SuppressWarnings("WeakerAccess")
    public static class Builder {

        private int orientation;
        private OoiDataSource dataSource;
        private int mode;
        private int backgroundColor;
        private boolean itemSnappingEnabled;
        private boolean nestedScrollingEnabled;
        private boolean itemsClickable;
        private boolean itemsLongClickable;
        private boolean swipeToRefresh;
        private boolean showTitles;
        private boolean showCopyrights;
        private boolean showAudioGuide;
        private int[] itemPadding;
        private int[] recyclerPadding;
        private EmptyViewConfiguration emptyViewConfiguration;
        private int[] actionMenus;
        private boolean adsEnabled;
        private int maxVisibleItems;
        private boolean autoHideIfEmpty;
        private String[] checkmarkSnippetIds;
        private boolean compact;
        private int[] categoryIds;
        private String[] excludedTypes;
        private int startIndex;
        /**
         * Initialized at its declaration, so both constructors start from true; the Bundle
         * constructor then overwrites it.
         */
        private boolean hasHeader = true;
        private boolean idsOnly;

        /**
         * Defaults match onCreate's fallbacks, except that action menus start as the bookmark
         * menu. Compact, category ids, excluded types, start index and ids-only keep their Java
         * defaults.
         */
        public Builder() {
            orientation = LinearLayoutManager.VERTICAL;
            dataSource = null;
            mode = 2;
            backgroundColor = 0;
            itemSnappingEnabled = false;
            nestedScrollingEnabled = true;
            itemsClickable = true;
            itemsLongClickable = true;
            swipeToRefresh = true;
            showTitles = true;
            showCopyrights = true;
            showAudioGuide = false;
            itemPadding = null;
            recyclerPadding = null;
            emptyViewConfiguration = null;
            // clearActionMenus sets this to null, and build then omits the key.
            actionMenus =  new int[] { com.zendelix.showcase.R.menu.bookmark_menu };
            adsEnabled = true;
            maxVisibleItems = -1;
            autoHideIfEmpty = false;
            checkmarkSnippetIds = null;
        }

        /**
         * Reads every key with the same defaults onCreate uses, so a Builder made from built
         * arguments reproduces them. Missing array keys give null, including action menus, unlike
         * the bookmark-menu default of the no-argument constructor.
         */
        public Builder(@NonNull Bundle arguments) {
            orientation = arguments.getInt(ARG_ORIENTATION, LinearLayoutManager.VERTICAL);
            dataSource = arguments.getParcelable(ARG_DATA_SOURCE);
            // The mode is normalized here, whereas setMode stores its value as given.
            mode = SnippetHelper.normalizeMode(arguments.getInt(ARG_MODE, 2));
            backgroundColor = arguments.getInt(ARG_BACKGROUND_COLOR, 0);
            itemSnappingEnabled = arguments.getBoolean(ARG_ITEM_SNAPPING_ENABLED, false);
            nestedScrollingEnabled = arguments.getBoolean(ARG_NESTED_SCROLLING_ENABLED, true);
            itemsClickable = arguments.getBoolean(ARG_ITEMS_CLICKABLE, true);
            itemsLongClickable = arguments.getBoolean(ARG_ITEMS_LONG_CLICKABLE, true);
            swipeToRefresh = arguments.getBoolean(ARG_SWIPE_TO_REFRESH, true);
            autoHideIfEmpty = arguments.getBoolean(ARG_AUTO_HIDE_IF_EMPTY, false);

            showTitles = arguments.getBoolean(ARG_SHOW_SNIPPET_TITLES, true);
            showCopyrights = arguments.getBoolean(ARG_SHOW_SNIPPET_COPYRIGHTS, true);

            itemPadding = arguments.getIntArray(ARG_ITEM_PADDING);
            recyclerPadding = arguments.getIntArray(ARG_RECYCLERVIEW_PADDING);
            emptyViewConfiguration = arguments.getParcelable(ARG_EMPTY_VIEW_CONFIGURATION);
            actionMenus = arguments.getIntArray(ARG_ACTION_MENUS);
            adsEnabled = arguments.getBoolean(ARG_ADS_ENABLED, true);
            maxVisibleItems = arguments.getInt(ARG_MAX_VISIBLE_ITEMS, -1);
            showAudioGuide = arguments.getBoolean(ARG_SHOW_AUDIO_GUIDE_ICON, false);

            checkmarkSnippetIds = arguments.getStringArray(ARG_CHECKMARK_OVERLAY_SNIPPET_IDS);
            compact = arguments.getBoolean(ARG_COMPACT, false);
            categoryIds = arguments.getIntArray(ARG_CATEGORY_IDS);
            excludedTypes = arguments.getStringArray(ARG_EXCLUDED_TYPES);
            startIndex = arguments.getInt(ARG_START_INDEX, 0);
            hasHeader = arguments.getBoolean(ARG_HAS_HEADER, true);
            idsOnly = arguments.getBoolean(ARG_IDS_ONLY, false);
        }

        /**
         * The Boolean must not be null, since unboxing null into the primitive field throws
         * NullPointerException.
         */
        public Builder setAutoHideIfEmpty(Boolean autoHideIfEmpty) {
            this.autoHideIfEmpty = autoHideIfEmpty;
            return this;
        }

        public Builder setOrientation(final int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setDataSource(final OoiDataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        /**
         * Wraps the ids in an IdListDataSource, replacing any data source set earlier.
         */
        public Builder setSnippetIds(final List<String> snippetIds) {
            this.dataSource = new IdListDataSource(snippetIds);
            return this;
        }

        public Builder setShowTitles(final boolean titles){
            this.showTitles = titles;
            return this;
        }

        public Builder setShowCopyrights(final boolean copyrights){
            this.showCopyrights = copyrights;
            return this;
        }

        public Builder setSnippetIdsWithLimit(final List<String> snippetIds, final int limit) {
            (this.dataSource = new IdListDataSource(snippetIds)).setLimit(limit);
            return this;
        }

        public Builder setSearchQuery(final String searchQuery) {
            this.dataSource = new SearchDataSource(searchQuery);
            return this;
        }

        public Builder setSearchQueryWithLimit(final String searchQuery, final int limit) {
            (this.dataSource = new SearchDataSource(searchQuery)).setLimit(limit);
            return this;
        }

        public Builder setFilterQuery(final FilterQueryX filterQuery) {
            this.dataSource = new FilterDataSource(filterQuery);
            return this;
        }

        public Builder setContentQuery(final ContentQuery contentQuery) {
            this.dataSource = new ContentDataSource(contentQuery);
            return this;
        }

        public Builder setRelatedQuery(final RelatedQuery relatedQuery) {
            this.dataSource = new RelatedDataSource(relatedQuery);
            return this;
        }

        public Builder setRepositoryQuery(final RepositoryQuery repositoryQuery) {
            this.dataSource = new RepositoryDataSource(repositoryQuery);
            return this;
        }

        /**
         * setQuery and query overloads pick their target by the argument's static type and only
         * delegate to the named setters.
         */
        public Builder setQuery(final RepositoryQuery repositoryQuery) {
            return setRepositoryQuery(repositoryQuery);
        }

        public Builder query(final RepositoryQuery repositoryQuery) {
            return setRepositoryQuery(repositoryQuery);
        }

        public Builder query(final RepositoryQuery repositoryQuery, final int limit) {
            return setRepositoryQueryWithLimit(repositoryQuery, limit);
        }

        public Builder query(final List<String> snippetIds) {
            return setSnippetIds(snippetIds);
        }

        public Builder query(final ContentQuery contentQuery) {
            return setContentQuery(contentQuery);
        }

        /**
         * ids, setIds, setSnippets and query(List) all end in setSnippetIds.
         */
        public Builder ids(final List<String> snippetIds) {
            return setSnippetIds(snippetIds);
        }

        public Builder setIds(final List<String> snippetIds) {
            return setSnippetIds(snippetIds);
        }

        public Builder setQuery(final ContentQuery contentQuery) {
            return setContentQuery(contentQuery);
        }

        public Builder setQuery(final RelatedQuery relatedQuery) {
            return setRelatedQuery(relatedQuery);
        }

        public Builder setMaxVisibleCount(final int maxVisibleCount) {
            return setMaxVisibleItems(maxVisibleCount);
        }

        /**
         * Builds an ImageDataSource from the given images.
         */
        public Builder items(final List<Image> images) {
            return setImages(images);
        }

        /** Long clicks select items only when selectable. */
        public Builder selectable(final boolean selectable) {
            return setItemInteraction(true, selectable);
        }

        /** A grid (mode 4) with as many columns as fit the screen, given for {@code columns}. */
        public Builder columns(final int columns) {
            // The columns value is not stored; only the mode is set, and createLayoutManager
            // derives the column count from the screen width.
            return setMode(4);
        }

        public Builder emptyView(final EmptyViewConfiguration emptyViewConfiguration) {
            return setEmptyViewConfiguration(emptyViewConfiguration);
        }

        /**
         * Varargs allow menus(R.menu.a, R.menu.b) as well as a prebuilt array.
         */
        public Builder menus(final int... actionMenus) {
            return setActionMenus(actionMenus);
        }

        public Builder showCopyrights(final boolean copyrights) {
            return setShowCopyrights(copyrights);
        }

        /** The same padding on all four sides of each item. */
        public Builder itemPadding(final int padding) {
            return setItemPadding(new int[]{padding, padding, padding, padding});
        }

        /** The objects in the user's stored list (basket) of this id. */
        public Builder setBasketId(final String basketId) {
            this.dataSource = new BasketDataSource(basketId);
            return this;
        }

        public Builder basketId(final String basketId) {
            return setBasketId(basketId);
        }

        public Builder mode(final int mode) {
            return setMode(mode);
        }

        /** Snippets in their compact form. */
        public Builder setCompact(final boolean compact) {
            this.compact = compact;
            return this;
        }

        /** The categories the list is narrowed to; none given: all. */
        public Builder setCategoryIds(final int[] categoryIds) {
            this.categoryIds = categoryIds;
            return this;
        }

        public Builder filter(final int[] categoryIds) {
            return setCategoryIds(categoryIds);
        }

        /** The types of objects the list leaves out. */
        public Builder excludeTypes(final OoiType... types) {
            // Types are stored by enum name. Example: excludeTypes(OoiType.IMAGE, OoiType.USER)
            // gives {"IMAGE", "USER"}; an empty call stores an empty array, which build still
            // writes.
            this.excludedTypes = new String[types.length];
            for (int i = 0; i < types.length; i++) {
                this.excludedTypes[i] = types[i].name();
            }
            return this;
        }

        public Builder setColumns(final int columns) {
            return columns(columns);
        }

        public Builder setSnippets(final List<String> snippetIds) {
            return setSnippetIds(snippetIds);
        }

        public Builder withItems(final java.util.Collection<String> snippetIds) {
            // Copies the collection into an ArrayList because setSnippetIds takes a List.
            return setSnippetIds(new ArrayList<>(snippetIds));
        }

        public Builder setSelectable(final boolean selectable) {
            return selectable(selectable);
        }

        public Builder setVisibleCount(final int visibleCount) {
            return setMaxVisibleItems(visibleCount);
        }

        /** The position of the item the list starts at. */
        public Builder setStartIndex(final int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        /** Whether the list shows its header. */
        public Builder setHasHeader(final boolean hasHeader) {
            this.hasHeader = hasHeader;
            return this;
        }

        /** The list's query is to answer the ids of its objects only. */
        public Builder asIdsOnly() {
            this.idsOnly = true;
            return this;
        }

        public Builder setRepositoryQueryWithLimit(final RepositoryQuery repositoryQuery, final int limit) {
            (this.dataSource = new RepositoryDataSource(repositoryQuery)).setLimit(limit);
            return this;
        }

        public Builder setFlags(final boolean bookmarks, final boolean likes) {
            // Selects bookmarked and liked objects through a FlagDataSource using the two flags.
            this.dataSource = new FlagDataSource(bookmarks, likes);
            return this;
        }

        public Builder setAvalancheReportQuery(final AvalancheReportQuery avalancheReportQuery, final int limit) {
            (this.dataSource = new AvalancheReportDataSource(avalancheReportQuery)).setLimit(limit);
            return this;
        }

        public Builder setProjectBaskets(final ProjectBasketsQuery projectBaskets) {
            this.dataSource = new ProjectBasketsDataSource(projectBaskets);
            return this;
        }

        public Builder setImages(final List<Image> images) {
            this.dataSource = new ImageDataSource(images);
            return this;
        }

        public Builder setMode(final int mode) {
            this.mode = mode;
            return this;
        }

        /** The list keeps no setting for these: its snippet views decide from each item whether an image and a rating show. */
        public Builder setShowImages(final boolean showImages) {
            return this;
        }

        /**
         * Like setShowImages, it returns the builder with nothing stored.
         */
        public Builder setShowRatings(final boolean showRatings) {
            return this;
        }

        /**
         * The fragment resolves this through ContextCompat.getColor, so it must be a color
         * resource id, which is why setBackgroundColorResId simply delegates here; 0 means none.
         */
        public Builder setBackgroundColor(final int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setBackgroundColorResId(final int backgroundColorResId) {
            return setBackgroundColor(backgroundColorResId);
        }

        public Builder setItemSnappingEnabled(final boolean itemSnappingEnabled) {
            this.itemSnappingEnabled = itemSnappingEnabled;
            return this;
        }

        public Builder setNestedScrollingEnabled(final boolean nestedScrollingEnabled) {
            this.nestedScrollingEnabled = nestedScrollingEnabled;
            return this;
        }

        /**
         * Any negative value, the -1 default included, makes createSnippetAdapter leave the
         * adapter's item count unlimited by this setting.
         */
        public Builder setMaxVisibleItems(int maxVisibleItems) {
            this.maxVisibleItems = maxVisibleItems;
            return this;
        }

        /**
         * One flag for both click and long click.
         */
        public Builder setItemsInteractive(final boolean itemsInteractive) {
            return setItemInteraction(itemsInteractive, itemsInteractive);
        }

        public Builder setItemInteraction(final boolean clickable, final boolean longClickable) {
            this.itemsClickable = clickable;
            this.itemsLongClickable = longClickable;
            return this;
        }

        public Builder setItemPadding(final int... padding) {
            // The array is stored as given. The varargs form accepts four separate ints, and
            // itemPadding(int) repeats one value four times.
            this.itemPadding = padding;
            return this;
        }

        public Builder setEmptyViewConfiguration(final EmptyViewConfiguration emptyViewConfiguration) {
            this.emptyViewConfiguration = emptyViewConfiguration;
            return this;
        }

        public Builder setActionMenus(final int...actionMenus) {
            // Passing no values stores an empty array, which build writes as it is;
            // clearActionMenus is the way to omit the key.
            this.actionMenus = actionMenus;
            return this;
        }

        public Builder clearActionMenus() {
            this.actionMenus = null;
            return this;
        }

        public Builder setSwipeToRefresh(boolean swipeToRefresh) {
            this.swipeToRefresh = swipeToRefresh;
            return this;
        }

        public Builder setAdsEnabled(final boolean enabled) {
            this.adsEnabled = enabled;
            return this;
        }

        public Builder setAudioGuideEnabled(boolean enabled) {
            this.showAudioGuide = enabled;
            return this;
        }

        public Builder setCheckmarkSnippetIds(String[] checkmarkSnippetIds) {
            this.checkmarkSnippetIds = checkmarkSnippetIds;
            return this;
        }

        /**
         * Primitive settings are always written. Nullable ones, the data source included, are
         * written only when set, so readers get null for them.
         */
        public Bundle build() {
            final Bundle arguments = new Bundle();

            arguments.putInt(ARG_ORIENTATION, orientation);

            if (dataSource != null) {
                arguments.putParcelable(ARG_DATA_SOURCE, dataSource);
            }

            arguments.putInt(ARG_MODE, mode);
            arguments.putBoolean(ARG_AUTO_HIDE_IF_EMPTY, autoHideIfEmpty);
            arguments.putInt(ARG_BACKGROUND_COLOR, backgroundColor);
            arguments.putBoolean(ARG_ITEM_SNAPPING_ENABLED, itemSnappingEnabled);
            arguments.putBoolean(ARG_NESTED_SCROLLING_ENABLED, nestedScrollingEnabled);
            arguments.putBoolean(ARG_ITEMS_CLICKABLE, itemsClickable);
            arguments.putBoolean(ARG_ITEMS_LONG_CLICKABLE, itemsLongClickable);
            arguments.putBoolean(ARG_SWIPE_TO_REFRESH, swipeToRefresh);
            arguments.putBoolean(ARG_SHOW_SNIPPET_COPYRIGHTS, showCopyrights);
            arguments.putBoolean(ARG_SHOW_SNIPPET_TITLES, showTitles);
            arguments.putBoolean(ARG_ADS_ENABLED, adsEnabled);
            arguments.putInt(ARG_MAX_VISIBLE_ITEMS, maxVisibleItems);
            arguments.putBoolean(ARG_SHOW_AUDIO_GUIDE_ICON, showAudioGuide);

            if (itemPadding != null) {
                arguments.putIntArray(ARG_ITEM_PADDING, itemPadding);
            }

            if (recyclerPadding != null) {
                arguments.putIntArray(ARG_RECYCLERVIEW_PADDING, recyclerPadding);
            }

            if (emptyViewConfiguration != null) {
                arguments.putParcelable(ARG_EMPTY_VIEW_CONFIGURATION, emptyViewConfiguration);
            }

            if (actionMenus != null) {
                arguments.putIntArray(ARG_ACTION_MENUS, actionMenus);
            }

            if (checkmarkSnippetIds != null) {
                arguments.putStringArray(ARG_CHECKMARK_OVERLAY_SNIPPET_IDS, checkmarkSnippetIds);
            }

            arguments.putBoolean(ARG_COMPACT, compact);
            if (categoryIds != null) {
                arguments.putIntArray(ARG_CATEGORY_IDS, categoryIds);
            }
            if (excludedTypes != null) {
                arguments.putStringArray(ARG_EXCLUDED_TYPES, excludedTypes);
            }
            arguments.putInt(ARG_START_INDEX, startIndex);
            arguments.putBoolean(ARG_HAS_HEADER, hasHeader);
            arguments.putBoolean(ARG_IDS_ONLY, idsOnly);

            return arguments;
        }

        /**
         * The fragment reads everything from these arguments in onCreate, so nothing else needs to
         * be set on it.
         */
        public SnippetListFragment createFragment() {
            SnippetListFragment fragment = new SnippetListFragment();
            fragment.setArguments(build());
            return fragment;
        }

        /**
         * Returns the current data source, or null when none was set.
         */
        public OoiDataSource getDataSource() {
            return dataSource;
        }

        public int[] getActionMenus() {
            return actionMenus;
        }

        public boolean isItemsClickable() {
            return itemsClickable;
        }

        public boolean isItemsLongClickable(){
            return itemsLongClickable;
        }


        public String[] getCheckmarkSnippetIds() {
            return checkmarkSnippetIds;
        }
    }

    public enum SnippetAction {
        /**
         * handleSocialAction routes these after login: the challenge sign-up goes to the terms
         * view model, and the rest call the repository's social group operations.
         */
        CHALLENGE_SIGNUP, SOCIAL_GROUP_JOIN, SOCIAL_GROUP_LEAVE, SOCIAL_GROUP_REQUEST, SOCIAL_GROUP_ACCEPT
    }

    /** Whether the list is shown and holds items. */
    public boolean hasVisibleItems() {
        // Both conditions must hold, so an auto-hidden list (view GONE) or an empty one gives
        // false.
        return isVisible() && !getItems().isEmpty();
    }

    /**
     * Whether the list can scroll, i.e. its items don't all fit on screen.
     */
    public boolean isScrollable() {
        RecyclerView recyclerView = getRecyclerView();
        // Only the vertical direction is checked (1 is down, -1 is up), and a missing recycler
        // gives false.
        return recyclerView != null && (recyclerView.canScrollVertically(1) || recyclerView.canScrollVertically(-1));
    }

    /**
     * In the multi-module layout the list shows beside the map and highlights the snippet shown
     * there; leaving it drops the highlight.
     */
    public void setMultiModuleLayout(boolean multiModuleLayout) {
        // Passing true changes nothing here; only false clears the highlighted item.
        if (!multiModuleLayout) {
            setHighlightedItem(null);
        }
    }

}
