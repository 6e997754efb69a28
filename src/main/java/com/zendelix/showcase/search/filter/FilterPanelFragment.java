/*
 * Hosts a header text, an add button and the filter chip list, and rebuilds the chips from a data
 * source and paged results. newInstance stores options that onCreate reads. onCreateView builds
 * the views and calls updatePanel, which setData2 calls again once the view exists. updatePanel
 * fills the count text unless a static header was given, then builds items through FilterBuilder,
 * overlays cached texts and scrolls the list. Chip callbacks come back through FilterChipListener.
 * A deselection keeps only unselected chips and caches that item's text, and the cache is kept
 * across saved state.
 */
package com.zendelix.showcase.search.filter;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.text.TextBuilder;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.data.paging.PagedResult;
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DividerConfig;
import com.zendelix.showcase.framework.Logger2;
import com.zendelix.showcase.framework.header.ScrollRequest;
import com.zendelix.showcase.framework.views.ChipView;

import com.zendelix.showcase.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilterPanelFragment
        extends BaseFragment
        implements FilterChipAdapter.FilterChipListener
{

    /**
     * Both chip callbacks from the adapter are forwarded as onActionModeCreated; onAddClicked
     * comes from the filter button.
     */
    public interface FilterPanelListener
    {
        void onActionModeCreated(@NonNull FilterItem item);

        void onAddClicked();
    }

    @BaseFragment.Inject
    private FilterPanelListener listener;

    /**
     * Source of the result count; when it is null and no static header is set, updatePanel hides
     * the count and stops before building chips.
     */
    private PagedResult<OoiSnippet> ooiResults;

    private OoiDataSource snippetSource;

    private FilterChipAdapter adapter;

    private RecyclerView recyclerView;

    private TextView countText;

    private ChipView filterButton;

    /**
     * Null means the count text shows the result count; non-null, set from arguments, means a
     * fixed header, hidden when empty.
     */
    private String headerText;

    private boolean hideFilterButton;

    /**
     * Maps an item key to the text it had when it was deselected; it is rewritten over freshly
     * built items on each rebuild.
     */
    private HashMap<String, String> itemTextCache;

    /**
     * The argument keys written here are the ones onCreate reads back; a null header leaves the
     * count text driven by results.
     */
    public static FilterPanelFragment newInstance(boolean hideFilterButton, @Nullable String headerText)
    {
        Bundle args = new Bundle();
        args.putBoolean("hide_filter_button", hideFilterButton);
        args.putString("static_header_text", headerText);

        FilterPanelFragment fragment = new FilterPanelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restores the map written in onSaveInstanceState, or starts empty on a fresh create.
        itemTextCache = savedInstanceState != null
                ? (HashMap<String, String>) savedInstanceState.getSerializable("item_text_cache")
                : new HashMap<>();

        if (getArguments() != null) {

            headerText = getArguments().getString("static_header_text", null);
            hideFilterButton = getArguments().getBoolean("hide_filter_button", false);
        }
        else {

            headerText = null;
            hideFilterButton = false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        ViewBinder binder = ViewBinder.inflate(R.layout.fragment_filter_panel, inflater, container);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // Updated on each layout so that the exclusion area follows the root's current size.
            binder.getRoot().addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateGestureExclusion(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        }

        countText = (TextView) binder.findView(R.id.filter_panel_text_count);

        filterButton = (ChipView) binder.findView(R.id.filter_panel_filter_button);
        filterButton.setOnClickListener(this::onFilterButtonClicked);
        // Shown by default; it is hidden below when hideFilterButton is set.
        filterButton.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) binder.findView(R.id.filter_panel_recycler_view);
        // The adapter is created here, so it and the views exist only after onCreateView;
        // updatePanel and getAdapter rely on that.
        adapter = new FilterChipAdapter();
        adapter.setFilterChipListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // The adapter does not override the view type, so every chip is type 0; a pool size of 0
        // means no chip holders are kept for reuse there.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.addItemDecoration(new ScrollRequest(DividerConfig.builder()
                                                                      .setOrientation(RecyclerView.HORIZONTAL).spacing(8)
                                                                      .build(getContext())));

        // A static header is applied once here; updatePanel leaves countText alone while
        // headerText is non-null.
        if (headerText != null) {

            if (headerText.isEmpty()) {

                countText.setVisibility(View.GONE);
            }
            else {

                countText.setVisibility(View.VISIBLE);
                countText.setText(headerText);
            }
        }

        if (hideFilterButton) {

            // Hide the filter button
            filterButton.setVisibility(View.GONE);

            // Set the padding to zero
            View wrapper = (View) filterButton.getParent();
            // With the button gone, the wrapper's start padding is dropped and the list instead
            // gets the standard activity margin as start padding and a zero start margin.
            wrapper.setPaddingRelative(0, wrapper.getPaddingTop(), wrapper.getPaddingEnd(),
                                       wrapper.getPaddingBottom());

            // Set the standard margin on the left
            recyclerView.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                                            recyclerView.getPaddingTop(), recyclerView.getPaddingEnd(),
                                            recyclerView.getPaddingBottom());

            // Update the layout params
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
            params.setMarginStart(0);
            recyclerView.setLayoutParams(params);
        }

        // Fills the panel from data that setData2 may have supplied before the view was created.
        updatePanel();

        return binder.getRoot();
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private static void updateGestureExclusion(@NonNull View listenedView, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // The rectangle is in the view's own coordinates and covers the whole view; for example,
        // left 0, right 1080, top 100 and bottom 220 give Rect(0, 0, 1080, 120), so swipes there
        // are not taken by system gesture navigation.
        listenedView.setSystemGestureExclusionRects(CollectionUtils.wrap(new Rect(0, 0, right - left, bottom - top)));
    }

    private void onFilterButtonClicked(@NonNull View view)
    {
        if (listener != null) {

            listener.onAddClicked();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Preserve the cached texts of de-selected items
        outState.putSerializable("item_text_cache", itemTextCache);
    }

    public void setData2(OoiDataSource source, PagedResult<OoiSnippet> ooiResults)
    {
        snippetSource = source;
        this.ooiResults = ooiResults;

        // Before the view exists, the data is only stored; onCreateView applies it.
        if (isAdded() && getView() != null) {

            updatePanel();
        }
    }

    private void updatePanel()
    {
        // Returns early when the fragment is detached, since the strings and the item builder need
        // a context.
        Context context = getContext();
        if (context == null) {

            return;
        }

        if (headerText == null) {

            if (ooiResults == null) {

                countText.setVisibility(View.GONE);
                countText.setText("");

                return;
            }

            // A total count of 0 hides the text; for example, 12 shows the results_quantity plural
            // for 12.
            if (ooiResults.getResponse()
                          .getTotalCount() == 0) {

                countText.setVisibility(View.GONE);
                countText.setText("");
            }
            else {

                countText.setVisibility(View.VISIBLE);
                countText.setText(TextBuilder.plural(context, com.zendelix.showcase.R.plurals.results_quantity,
                                                       ooiResults.getResponse()
                                                                 .getTotalCount())
                                             .build());
            }
        }

        if (snippetSource != null) {

            List<FilterItem> items = FilterBuilder.buildFilterItems(context, snippetSource, ooiResults);
            // Cached texts are applied before the items reach the adapter, so the first bind
            // already shows them.
            applyCachedTexts(items);

            adapter.replaceItems(items);

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (layoutManager != null) {

                // Puts the last unselected chip at the start edge; for example, 3 unselected chips
                // scroll to position 2. With none, Math.max keeps the target at 0 instead of -1.
                layoutManager.scrollToPositionWithOffset(Math.max(0, adapter.countUnselected() - 1), 0);
            }
        }
        else {

            Logger2.log(this.getClass()
                            .getName(), "FilterPanelFragment#setData() was called with a null OoiDataSource");
        }
    }

    /**
     * Sets saved texts for de-selected items
     *
     * @param items The items to be changed
     */
    private void applyCachedTexts(@NonNull List<FilterItem> items)
    {
        // Iterates over the cache so that stale entries can be removed in place through the
        // iterator.
        for (Iterator<Map.Entry<String, String>> iterator = itemTextCache.entrySet()
                                                                         .iterator(); iterator.hasNext(); ) {

            Map.Entry<String, String> cacheEntry = iterator.next();

            boolean isValid = false;

            for (FilterItem item : items) {

                if (cacheEntry.getKey()
                              .equals(item.getKey())) {

                    item.setText(cacheEntry.getValue());

                    isValid = true;

                    break;
                }
            }

            // A key that matches no current item is dropped; for example, cache keys {a, b}
            // against item keys {a, c} set the text of a and remove b.
            if (!isValid) {

                iterator.remove();
            }
        }
    }

    @Override
    public void onFilterDeselected(@NonNull FilterItem item)
    {
        // Without a listener, the list and the cache stay unchanged even though the adapter has
        // already cleared the item's selection.
        if (listener != null) {

            // Removes every chip that is still selected, leaving only unselected ones.
            adapter.retainUnselected();

            // Cache the text of the item
            itemTextCache.put(item.getKey(), item.getText());

            listener.onActionModeCreated(item);
        }
    }

    @Override
    public void onFilterRemoved(@NonNull FilterItem item)
    {
        if (listener != null) {

            listener.onActionModeCreated(item);
        }
    }

    /**
     * Null until onCreateView has run.
     */
    public FilterChipAdapter getAdapter()
    {
        return adapter;
    }
}
