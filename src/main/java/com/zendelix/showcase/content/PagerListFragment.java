/*
 * Shows a paged list in a RecyclerView, with the subclass supplying the data source through
 * createLoader and the adapter through createAdapter. onCreate restores the highlight and scroll
 * state and creates the loader once. onCreateView builds the list with a fresh adapter, and
 * onActivityCreated starts the first load, observing the result with this fragment. applyResult
 * turns each result into adapter state and adds or removes an empty view or ad as extra children
 * of the root FrameLayout.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.showcase.AppConfig;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.dialogs.BaseScreenFragment;
import com.zendelix.showcase.architecture.repository.SnippetRemovalType;
import com.zendelix.showcase.data.paging.PagedResult;
import com.zendelix.showcase.viewmodel.CurrentUserProvider;
import com.zendelix.showcase.viewmodel.PagedSource;
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource;
import com.zendelix.showcase.framework.AdManager;
import com.zendelix.showcase.framework.header.ItemHighlighter;
import com.zendelix.showcase.framework.header.PagingAdapter;
import com.zendelix.showcase.framework.views.AdMobView;
import com.zendelix.showcase.framework.views.LoadingStateView;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for a generic list fragment that can load pages of data
 *
 * @param <T> type of item
 */
public abstract class PagerListFragment<T extends Identifiable, V extends SelectableListAdapter<T>> extends BaseScreenFragment implements Observer<PagedResult<T>> {

    /**
     * Created once in onCreate, so it outlives view recreation; paging callbacks and reload go
     * through it.
     */
    private PagedSource<T> loader;

    /**
     * Replaced in every onCreateView; onDestroy still reaches the last one to clear its selection.
     */
    private V adapter;

    /**
     * Holds the pager from the latest result; the Pager2 callbacks read this field at call time,
     * so they always use the newest one.
     */
    private Pager<T> pager;

    private ItemHighlighter highlighter;

    private RecyclerView recyclerView;
    /**
     * Root of the layout; addEmptyView and removeLastView treat any child beyond the first as an
     * added empty or ad view.
     */
    private FrameLayout container;

    /**
     * True from onCreateView until the first result has been applied, which keeps that first
     * result from forcing a scroll to the top.
     */
    private boolean firstLoad;

    /**
     * Set when the view is rebuilt from saved state and cleared once the saved scroll position is
     * reapplied.
     */
    private boolean pendingRestore;

    private Parcelable recyclerState;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        highlighter = new ItemHighlighter(getContext());
        if (savedInstanceState != null) {
            recyclerState = savedInstanceState.getParcelable(STATE_RECYCLER_VIEW);
            highlighter.setHighlightedIndex(savedInstanceState.getInt(STATE_HIGHLIGHTED_ITEM_INDEX, -1));
        } else {
            recyclerState = null;
        }
        loader = createLoader();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        pendingRestore = savedInstanceState != null;
        firstLoad = true;

        ViewBinder root = ViewBinder.inflate(R.layout.fragment_pager_list, inflater, container);

        recyclerView = (RecyclerView) root.findView(R.id.pager_list);
        recyclerView.setLayoutManager(createLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(highlighter);
        recyclerView.addItemDecoration(new SelectableListAdapter.CheckmarkDecoration(recyclerView.getContext()));
        // A surviving adapter means this fragment built a view before; its items move to the new
        // adapter so the list is filled before the next result arrives.
        if (adapter != null) {
            List<T> items = adapter.getItems();
            adapter = createAdapter();
            adapter.setItems(items);
        } else {
            adapter = createAdapter();
        }
        // Restores the selected ids; restoreState also restarts the action mode if any ids were
        // saved.
        if (savedInstanceState != null) {
            adapter.restoreState(savedInstanceState);
        }
        recyclerView.setAdapter(adapter);

        this.container = (FrameLayout) root.getRoot();
        return this.container;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter.setSelectable(isSelectionEnabled());

        AppConfig appConfiguration = OAApplication.getSessionManager(getContext());
        // Selection is allowed only when the subclass enables it and the session configuration
        // exists and is active.
        adapter.setSelectable(isSelectionEnabled() && appConfiguration != null && appConfiguration.isActive());

        // pro listener
        CurrentUserProvider.forFragment(this).observe(getViewLifecycleOwner(), this::updateProState);

        // load
        SnippetRemovalType<T> result = loader.load(getArguments());
        // A null result means there is nothing to observe; otherwise the adapter shows the busy
        // state until the first result reaches onChanged.
        if (result != null) {
            adapter.setLoadingState(LoadingStateView.State.BUSY);
            result.observe(getViewLifecycleOwner(), this);
        }
    }

    private void updateProState(User user) {
        // A user counts as pro only when a membership is present and reports pro; a null user or
        // membership turns the condensed layout off.
        boolean pro = user != null && user.getMembership() != null && user.getMembership().isProUser();
        adapter.setCondensed(pro);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    @Override
    public void onChanged(PagedResult<T> result) {
        applyResult(result);
    }

    /**
     * A null full list is an error, two empty lists mean no results, and anything else is content.
     * The empty and ad views live in the container, not the adapter, so each case adds or removes
     * them itself.
     */
    public void applyResult(PagedResult<T> result) {
        pager = result.getPager();

        if (getArguments() != null) {
            // The data source stored in the arguments is replaced by one bound to the new pager,
            // so later readers of the arguments get the current pager.
            OoiDataSource dataSource = getArguments().getParcelable("ooi_data_source");
            if (dataSource != null) {
                getArguments().putParcelable("ooi_data_source", dataSource.withPager(pager));
            }
        }

        adapter.setPager(new PagingAdapter.Pager2() {
            @Override
            public boolean hasMore() {
                return pager.hasNext();
            }

            @Override
            public void loadMore() {
                // Does nothing when the pager has no next page, so repeated calls at the end of
                // the list do not reach the loader.
                if (pager.hasNext()) {
                    if (recyclerView != null) {
                        recyclerView.stopScroll();
                    }

                    loader.loadMore();
                }
            }
        });
        // item count before the new result is applied
        int count = adapter.getContentCount();

        if (result.getAllItems() == null) {
            adapter.setFooterMessage((String) null);
            // Removes any empty or ad view left by an earlier empty result before showing the
            // error state.
            removeLastView();
            adapter.setLoadingState(LoadingStateView.State.ERRONEOUS);
        } else if (result.getAllItems().isEmpty() && result.getItems().isEmpty()) {

            adapter.setItems(result.getItems());
            // An existing or newly created empty view carries the message; only without one does
            // the footer show getEmptyMessage, with an optional ad. Because addEmptyView returns
            // true once an extra child exists, repeated empty results add nothing more.
            if (!addEmptyView()) {
                adapter.setFooterMessage(getEmptyMessage());
                adapter.setLoadingState(LoadingStateView.State.IDLE_MESSAGE);
                addAdView();
            } else {
                adapter.setLoadingState(LoadingStateView.State.IDLE);
            }
        } else {
            // These paths add at most one extra child, since the ad is added only when
            // addEmptyView found none, so removing the last child clears it.
            removeLastView();
            adapter.setFooterMessage((String) null);
            adapter.setItems(result.getItems());
            adapter.setLoadingState(LoadingStateView.State.IDLE);
            // scroll to top, since this is not a paging event
            if (!firstLoad && result.getAllItems().size() == result.getItems().size() && recyclerView != null && !pendingRestore) {
                recyclerView.scrollToPosition(0);
            }

            // count is 0 only when the adapter was empty before this result, so the saved scroll
            // position is reapplied on the first fill of the rebuilt view and not on later pages.
            if (count == 0 && pendingRestore) {
                restoreScrollState();
                pendingRestore = false;
            }
        }
        onResultApplied(result);
        firstLoad = false;
    }

    /**
     * Called after a result has been applied to the adapter.
     */
    protected void onResultApplied(PagedResult<T> result) {

    }

    /**
     * Override whether you want to show ad if no results are received
     */
    protected abstract boolean showsAds();

    private void addAdView() {
        if (!showsAds()) {
            return;
        }

        // A small external ad is added as the last child of the container, full width, with 100 dp
        // of padding above and below.
        AdMobView adView = new AdMobView(requireContext(), AdManager.AdOrigin.EXTERNAL_SMALL, false);
        final int verticalPadding = DisplayUtils.dpToPx(requireContext(), 100f);

        adView.setPaddingRelative(0, verticalPadding, 0, verticalPadding);
        container.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        AdManager.loadAd(this, adView);
    }

    private boolean addEmptyView() {
        // Returns true when an extra child is already present or a new empty view was added; it
        // returns false only when there is none and createEmptyView returns null.
        boolean hasViews = container.getChildCount() > 1;
        if (!hasViews) {
            View emptyView = createEmptyView();
            if (emptyView != null) {
                container.addView(emptyView);
                hasViews = true;
            }
        }
        return hasViews;
    }

    private boolean removeLastView() {
        boolean hasViews = container.getChildCount() > 1;
        if (hasViews) {
            container.removeViewAt(container.getChildCount() - 1);
        }
        return hasViews;
    }

    public void reload() {
        // Runs only when the loader accepts the current arguments; the pager and items are dropped
        // before the refreshed loader is asked for a new result.
        if (loader.isValid(getArguments())) {
            adapter.setPager(null);
            adapter.clearItems();
            loader.refresh(getViewLifecycleOwner());

            SnippetRemovalType<T> result = loader.load(getArguments());
            if (result != null) {
                adapter.setLoadingState(LoadingStateView.State.BUSY);
                result.observe(getViewLifecycleOwner(), this);
            }
        }
    }

    public boolean isSelectable() {
        return adapter != null && adapter.isSelectable();
    }

    public boolean isSelectionActive() {
        return adapter != null && adapter.hasContent();
    }

    /**
     * Auto scroll to given item if found
     */
    public void scrollToItem(T item) {
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            V adapter = getAdapter();
            if (adapter != null) {
                int index = adapter.indexOfId(item.getId());
                if (index != -1) {
                    recyclerView.scrollToPosition(index);
                }
            }
        }
    }

    public void setSelectable(boolean enabled) {
        // Only the highlight decoration is toggled here; the adapter's own selection mode is set
        // in onActivityCreated.
        highlighter.setEnabled(enabled);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null item and an id not in the list both leave the index at -1, which removes the
     * highlight; a found item is also scrolled into view.
     */
    public void setHighlightedItem(@Nullable T item) {
        if (item == null) {
            highlighter.setHighlightedIndex(-1);
        } else {
            int index = getAdapter() != null ? getAdapter().indexOfId(item.getId()) : -1;
            if (recyclerView != null && index != -1) {
                recyclerView.scrollToPosition(index);
            }
            highlighter.setHighlightedIndex(index);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isHighlighted(T item) {
        // Dereferences the adapter, so this must be called only after onCreateView has run.
        int index = getAdapter().indexOfId(item.getId());
        return index != -1 && index == highlighter.getHighlightedIndex();

    }

    private static final String STATE_HIGHLIGHTED_ITEM_INDEX = "state_highlighted_item_index";
    private static final String STATE_RECYCLER_VIEW = "state_recycler_view";

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the highlight index, the scroll state and the selected ids; the scroll state is
        // also kept in the field for restoreScrollState.
        outState.putInt(STATE_HIGHLIGHTED_ITEM_INDEX, highlighter.getHighlightedIndex());
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable(STATE_RECYCLER_VIEW, recyclerState);
        }

        if (adapter != null) {
            adapter.saveState(outState);
        }
    }

    protected void restoreScrollState() {
        if (recyclerView != null && recyclerState != null && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
        }
    }

    public void setItems(List<T> items) {
        if (adapter != null) {
            // Items set from outside also consume a pending scroll restore, as the first result
            // does in applyResult.
            adapter.setItems(items);

            if (pendingRestore) {
                restoreScrollState();
                pendingRestore = false;
            }
        }
    }

    public List<T> getItems() {
        if (adapter != null) {
            return adapter.getItems();
        }
        return new ArrayList<>();
    }

    public List<T> getSelectedItems() {
        return adapter != null ? adapter.getSelectedItems() : new ArrayList<>();
    }

    @SuppressWarnings("WeakerAccess")
    protected String getEmptyMessage() {
        String defaultMessage = getString(com.zendelix.showcase.R.string.no_results);
        return getArguments() != null ? getArguments().getString("empty_message", defaultMessage) : defaultMessage;
    }

    @SuppressWarnings("WeakerAccess")
    protected View createEmptyView() {
        if (getArguments() != null) {
            // Without an "empty_view_configuration" argument this returns null, and applyResult
            // falls back to the footer message.
            EmptyViewConfiguration emptyViewConfiguration = getArguments().getParcelable("empty_view_configuration");

            if (emptyViewConfiguration != null) {
                return EmptyViewConfiguration.createView(this, emptyViewConfiguration, (ViewGroup) getRecyclerView().getParent());
            }
        }

        return null;
    }

    protected PagedSource<T> getLoader() {
        return loader;
    }

    /**
     * Whether items can be selected for the action menus; true unless a list says otherwise.
     */
    protected boolean isSelectionEnabled() {
        return true;
    }

    protected abstract PagedSource<T> createLoader();

    protected abstract V createAdapter();

    protected V getAdapter() {
        return adapter;
    }

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    protected FrameLayout getContainer() {
        return container;
    }

    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }
}
