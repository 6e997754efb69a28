/*
 * Base for map modules whose screen has one or two app bars and a navigation selector that
 * switches between tagged items. It lays the screen out as a single pane or as split start and end
 * panes, chosen by isTwoPane. onViewCreated restores the selected tag and the app bar collapse
 * offsets, looks up the views, asks the subclass for a selector and runs updateSelector, which
 * picks the pane layout. Selecting an item through any selector writes the fragment's selectedTag,
 * which onSaveInstanceState stores along with both offsets. getMapConfig turns the pane layout,
 * visible app bar height, status banner and elevation profile into speed dial margins, and
 * onMapEvent slides panes and bars out of view for fullscreen and download states.
 */
package com.zendelix.showcase.modules;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView;
import com.zendelix.showcase.framework.LayoutChangeListener;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.map.FeatureStatusBannerView;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.SpeedDialConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.zendelix.showcase.R;

public abstract class AppBarNavigationModule extends MapModuleFragment {

    /**
     * Created in onViewCreated by the subclass and null until then, which updateSelector and
     * hideMapSheet check for.
     */
    private NavigationSelector selector;

    /**
     * One entry a selector can show: a string resource for the title, a drawable resource for the
     * icon where 0 means none, and the tag used to look it up. There is no equals override, so
     * selectors compare items by identity.
     */
    public static class NavigationItem {
        private final int title;
        private final int iconRes;
        private final String tag;

        public NavigationItem(int title, int iconRes, String tag) {
            this.title = title;
            this.iconRes = iconRes;
            this.tag = tag;
        }
    }

    /**
     * Told of every successful select, with the item's tag and whether the selection was made
     * active; the restore in updateSelector reports active as false.
     */
    public interface OnActiveChangedListener {
        void onActiveChanged(String tag, boolean active);
    }

    private OnActiveChangedListener activeChangedListener;

    /**
     * Tag of the current item, kept on the fragment so it outlives the selector and a recreated
     * view; written by NavigationSelector.select and saved in the instance state.
     */
    private String selectedTag;

    // Split pane items
    private AppBarLayout appBarStart;
    private View splitLayoutStart;
    private AppBarLayout appBarEnd;
    private View splitLayoutEnd;

    // Saved in the instance state
    private int appBarStartOffset;
    /**
     * Both are absolute collapse offsets in pixels: 0 means fully expanded, the bar's total scroll
     * range means fully collapsed.
     */
    private int appBarEndOffset;

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without saved state both offsets stay 0, which restores the bars expanded.
        if (savedInstanceState != null) {
            appBarStartOffset = savedInstanceState.getInt("state_app_bar_start_offset", 0);
            appBarEndOffset = savedInstanceState.getInt("state_app_bar_end_offset", 0);
        }

        // A tag already set is kept, so a view recreated on the same fragment instance keeps its
        // selection; otherwise the saved tag wins, then the subclass default.
        if (selectedTag == null) {
            if (savedInstanceState != null) {
                this.selectedTag = savedInstanceState.getString("state_selected_navigation_item_tag", getDefaultNavigationTag());
            } else {
                this.selectedTag = getDefaultNavigationTag();
            }
        }

        final ModuleFragment.MapHost mapHost = getMapHost();

        // While the host shows a map sheet the map item is forced as the selection, whatever was
        // restored.
        if (mapHost.hasMapSheet() && !"navigation_item_map".equals(selectedTag)) {
            selectedTag = "navigation_item_map";
        }

        appBarStart = view.findViewById(R.id.app_bar_start);
        appBarEnd = view.findViewById(R.id.app_bar_end);

        LayoutHelper.applyForceDark(appBarStart);
        LayoutHelper.applyForceDark(appBarEnd);

        splitLayoutStart = view.findViewById(R.id.split_screen_layout_start);
        splitLayoutEnd = view.findViewById(R.id.split_screen_layout_end);

        // The selector is created only after the app bars and split layouts are looked up, so a
        // subclass can reach them through getAppBarStart and getAppBarEnd; byUser false keeps this
        // restore from notifying the navigation host.
        selector = createSelector();
        updateSelector(false);
    }

    @Override
    public void hideMapSheet() {
        // The sheet is hidden normally in two-pane mode, before a selector exists, or when the map
        // item is selected; with another item selected in single pane, navigation is disabled
        // instead. updateSelector calls this on every single-pane layout.
        if (isTwoPane() || getSelector() == null || getSelector().isSelected("navigation_item_map")) {
            super.hideMapSheet();
        } else {
            setNavigationEnabled(false);
        }
    }

    protected AppBarLayout getAppBarStart() {
        return appBarStart;
    }

    protected AppBarLayout getAppBarEnd() {
        return appBarEnd;
    }

    protected abstract NavigationSelector createSelector();

    protected abstract String getDefaultNavigationTag();

    /**
     * Reapplies selectedTag with active false and updateView true, re-enables the selector, then
     * lays out the panes; in two-pane mode the selector is hidden. Does nothing before
     * createSelector has run. byUser only decides whether select notifies the navigation host.
     */
    private void updateSelector(boolean byUser) {
        if (selector != null) {
            selector.select(selectedTag, false, true, byUser);
            selector.setEnabled(true);
            if (isTwoPane()) {
                selector.hide();
                layoutSplitPane();
            } else {
                layoutSinglePane();
                hideMapSheet();
            }
        }
    }

    /**
     * Same as the restore in onViewCreated, but counted as a user action, so the navigation host
     * is notified.
     */
    protected void refreshSelector() {
        updateSelector(true);
    }

    protected void layoutSinglePane() {
        // Single pane: the end bar is taken out of the layout and both split layouts fill the
        // width.
        if (appBarEnd != null) {
            appBarEnd.setVisibility(View.GONE);
        }

        if (appBarStart != null) {
            // Expands without animation only when the saved offset is 0; any nonzero offset
            // restores the bar collapsed.
            appBarStart.setExpanded(appBarStartOffset == 0, false);
            appBarStart.addOnOffsetChangedListener(this::onAppBarStartOffsetChanged);

            // On each layout pass, while a map sheet is shown the start bar is shifted up by its
            // own height, out of view.
            appBarStart.addOnLayoutChangeListener(new LayoutChangeListener() {
                @Override
                public void onLayoutChanged() {
                    final ModuleFragment.MapHost mapHost = getMapHost();
                    final ModuleFragment.NavigationHost navigationHost = getNavigationHost();
                    if (mapHost != null && mapHost.hasMapSheet()) {
                        appBarStart.setTranslationY(-appBarStart.getHeight());
                    } else if (navigationHost != null) {
                        navigationHost.getNavigationSettings();
                    }
                }
            });
        }

        // Resets any shift left over from split-pane or fullscreen mode.
        if (splitLayoutStart != null && splitLayoutEnd != null) {
            splitLayoutStart.setTranslationX(0f);
            LayoutHelper.setFullWidth(splitLayoutStart, Gravity.CENTER_HORIZONTAL);
            LayoutHelper.setFullWidth(splitLayoutEnd, Gravity.CENTER_HORIZONTAL);
        }
    }

    private void onAppBarStartOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // AppBarLayout reports 0 when expanded and down to minus the total scroll range when
        // collapsed, so the absolute value is stored; an unchanged value returns early.
        if (appBarStartOffset == Math.abs(verticalOffset)) {
            // Already up to date
            return;
        }

        appBarStartOffset = Math.abs(verticalOffset);

        final ModuleFragment.NavigationHost navigationHost = getNavigationHost();
        if (navigationHost != null) {
            // Only a fully collapsed bar reaches the navigation host, e.g. range 168 and
            // verticalOffset -168 give an offset of 168, which matches.
            if (appBarStartOffset == appBarStart.getTotalScrollRange()) {
                navigationHost.getNavigationSettings();
            }
        }
    }

    /**
     * Split pane: the end bar is shown and restored the way layoutSinglePane restores the start
     * bar, including the shift out of view while a map sheet is shown.
     */
    protected void layoutSplitPane() {
        if (appBarEnd != null) {
            appBarEnd.setVisibility(View.VISIBLE);
            appBarEnd.setExpanded(appBarEndOffset == 0, false);
            appBarEnd.addOnOffsetChangedListener(this::onAppBarEndOffsetChanged);

            appBarEnd.addOnLayoutChangeListener(new LayoutChangeListener() {
                @Override
                public void onLayoutChanged() {
                    final ModuleFragment.MapHost mapHost = getMapHost();
                    final ModuleFragment.NavigationHost navigationHost = getNavigationHost();
                    if (mapHost != null && mapHost.hasMapSheet()) {
                        appBarEnd.setTranslationY(-appBarEnd.getHeight());
                    } else if (navigationHost != null) {
                        navigationHost.getNavigationSettings();
                    }
                }
            });
        }

        if (splitLayoutStart != null && splitLayoutEnd != null) {
            // Without a map sheet the start pane takes the fraction width on the start side and
            // the end pane takes the remaining width beside it.
            if (!getMapHost().hasMapSheet()) {
                LayoutHelper.setFractionWidth(splitLayoutStart, Gravity.START);
                LayoutHelper.setRemainingWidth(splitLayoutEnd, Gravity.END);
                splitLayoutStart.setTranslationX(0f);
            } else {
                // With a map sheet the end pane takes the full width and the start pane is moved out of view
                LayoutHelper.setFractionWidth(splitLayoutStart, Gravity.START);
                LayoutHelper.setFullWidth(splitLayoutEnd, Gravity.CENTER_HORIZONTAL);
                // Shifting by exactly the fraction width moves the start pane fully past the start
                // edge.
                splitLayoutStart.setTranslationX(-LayoutHelper.getFractionWidth(requireContext()));
            }

            // In both cases the snippet container is sized to the fraction width, centered at the
            // bottom.
            final View container = getSnippetContainer();
            if (container != null) {
                LayoutHelper.setFractionWidth(container, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
        }
    }

    /**
     * Mirrors onAppBarStartOffsetChanged for the end bar.
     */
    private void onAppBarEndOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (appBarEndOffset == Math.abs(verticalOffset)) {
            // Already up to date
            return;
        }

        appBarEndOffset = Math.abs(verticalOffset);

        ModuleFragment.NavigationHost navigationHost = getNavigationHost();
        if (navigationHost != null) {
            if (appBarEndOffset == appBarEnd.getTotalScrollRange()) {
                navigationHost.getNavigationSettings();
            }
        }
    }

    /**
     * False while detached from an activity, so every two-pane branch falls back to single-pane
     * behaviour then.
     */
    public boolean isTwoPane() {
        FragmentActivity activity = getActivity();
        return activity != null && LayoutHelper.needsSidePadding(activity);
    }

    @Override
    public SpeedDialConfig getMapConfig() {
        // Starts from the superclass config and adjusts it through a builder; without a context or
        // map host the builder's result is returned with no changes.
        SpeedDialConfig config = super.getMapConfig();
        final SpeedDialConfig.SpeedDialConfigBuilder builder = config.toBuilder();

        final Context context = getContext();
        final ModuleFragment.MapHost mapHost = getMapHost();
        if (context == null || mapHost == null) {
            return builder.build();
        }

        // Shift the speed dial when split panes are shown
        builder.setFirstMargin(isTwoPane() && !mapHost.hasMapSheet() ? LayoutHelper.getFractionWidth(context) : 0);

        // Update the offset of the profile for split panes
        final OoiElevationProfileView elevationProfileView = getElevationProfileView();

        // The third argument is true when a map sheet shows or in single pane, the same cases in
        // which the first margin above is 0.
        LayoutHelper.setSidePadding(getActivity(), elevationProfileView, mapHost.hasMapSheet() || !isTwoPane());

        // The second margin starts below the visible part of the app bar
        if (isTwoPane() && appBarEnd != null) {
            // The stored offset counts only if the bar can scroll at all. The margin is the
            // visible bar height plus the existing second offset, e.g. height 200, offset 56 and
            // second offset 0 give 144. Two-pane uses the end bar, otherwise the start bar.
            final int currentOffset = appBarEnd.getTotalScrollRange() > 0 ? appBarEndOffset : 0;
            builder.setSecondMargin(appBarEnd.getMeasuredHeight() - currentOffset + builder.getSecondOffset());
        } else if (appBarStart != null) {
            final int currentOffset = appBarStart.getTotalScrollRange() > 0 ? appBarStartOffset : 0;
            builder.setSecondMargin(appBarStart.getMeasuredHeight() - currentOffset + builder.getSecondOffset());
        }

        // Also adjust for the elevation profile or feature status banner if they are showing
        final FeatureStatusBannerView statusBanner = getFeatureStatusBanner();
        // Carries the banner height, so the elevation profile can be placed below the banner.
        int offset = 0;

        if (statusBanner != null && statusBanner.getVisibility() == View.VISIBLE) {
            // Cancelling first lets the new translation replace a running animation.
            statusBanner.animate().cancel();
            // With a map sheet the banner goes to the very top, otherwise below the top inset
            // computed by the builder.
            statusBanner.animate().translationY(mapHost.hasMapSheet() ? 0 : builder.computeTopInset(getActivity())).start();

            offset = statusBanner.getMeasuredHeight();

            // The banner height is added to both the margin and the offset, e.g. a margin of 144
            // and a banner of 48 give 192.
            builder.setSecondMargin(builder.getSecondMargin() + offset);
            builder.setSecondOffset(builder.getSecondOffset() + offset);
        }

        if (elevationProfileView != null && elevationProfileView.getVisibility() == View.VISIBLE) {
            elevationProfileView.animate().cancel();
            // With a map sheet the profile sits just under the banner, at offset, which is 0 when
            // no banner shows.
            elevationProfileView.animate().translationY(!mapHost.hasMapSheet() ? builder.computeTopInset(getActivity()) : offset).start();

            // Offset is then replaced by the profile's visible height: drawer, handle and pager
            // when the drawer is open, only the header when it is closed; e.g. a margin of 192 and
            // a header of 64 give 256.
            if (elevationProfileView.isDrawerOpen()) {
                offset = elevationProfileView.getDrawerHeight()
                        + elevationProfileView.getHandlerHeight()
                        + elevationProfileView.getPagerHeight();
            } else {
                offset = elevationProfileView.getHeaderHeight();
            }

            builder.setSecondMargin(builder.getSecondMargin() + offset);
            builder.setSecondOffset(builder.getSecondOffset() + offset);
        }

        // The expanded state survives only when the map controls are not to be shifted.
        builder.setExpanded(builder.isExpanded() && !shouldShiftMapControls());

        return builder.build();
    }

    @Override
    public void onSaveInstanceState(final Bundle onSaveInstanceState) {
        // These keys match the ones read back in onViewCreated.
        onSaveInstanceState.putString("state_selected_navigation_item_tag", selectedTag);
        onSaveInstanceState.putInt("state_app_bar_start_offset", appBarStartOffset);
        onSaveInstanceState.putInt("state_app_bar_end_offset", appBarEndOffset);

        super.onSaveInstanceState(onSaveInstanceState);
    }

    @Override
    public void onMapEvent(MapFragment mapFragment, MapFragment.MapEvent mapEvent) {
        super.onMapEvent(mapFragment, mapEvent);

        // Fullscreen and download events are paired: hiding restores panes and bars, showing
        // slides them out; any other event leaves the layout as it is.
        switch (mapEvent) {
            case FULLSCREEN_DISABLED:
            case DOWNLOAD_HIDE:
                if (isTwoPane()) {
                    // Two-pane: the start pane returns to its place, the end bar moves back down
                    // and the end pane gets its remaining width back.
                    splitLayoutStart.animate().translationX(0).start();
                    appBarEnd.animate().translationY(0).start();
                    LayoutHelper.setRemainingWidth(splitLayoutEnd, Gravity.END);
                } else {
                    appBarStart.animate().translationY(0).start();
                }
                break;

            case FULLSCREEN_ENABLED:
            case DOWNLOAD_SHOW:
                if (isTwoPane()) {
                    // The start pane slides left by its measured width and the end bar moves up by
                    // its height, while the end pane takes the full width.
                    splitLayoutStart.animate().translationX(-splitLayoutStart.getMeasuredWidth()).start();
                    appBarEnd.animate().translationY(-appBarEnd.getHeight()).start();
                    LayoutHelper.setFullWidth(splitLayoutEnd, Gravity.CENTER_HORIZONTAL);
                } else {
                    appBarStart.animate().translationY(-appBarStart.getHeight()).start();
                }
                break;
        }
    }

    /**
     * Only one listener is kept; a later call replaces it and null removes it.
     */
    public void setOnActiveChangedListener(OnActiveChangedListener activeChangedListener) {
        this.activeChangedListener = activeChangedListener;
    }

    public NavigationSelector getSelector() {
        return selector;
    }

    /**
     * The state of the module's navigation: which item is the current one.
     */
    public NavigationSelector getNavigationState() {
        // Returns the same object as getSelector.
        return selector;
    }

    /**
     * Inner class, so selecting writes the fragment's selectedTag and reaches its listener and
     * navigation host. Subclasses supply the view side through updateView, setEnabled, hideView
     * and detachView.
     */
    abstract public class NavigationSelector extends com.zendelix.showcase.dialogs.BaseScreenFragment.NavigationState {

        private final List<NavigationItem> items;
        private NavigationItem selectedItem;
        private boolean detached;

        public NavigationSelector(List<NavigationItem> items) {
            // The list is copied, so later changes to the caller's list do not affect lookups.
            this.items = new ArrayList<>(items);
        }

        public boolean isDetached() {
            return detached;
        }

        abstract void updateView(NavigationItem item);

        abstract void setEnabled(boolean enabled);

        abstract void hideView();

        abstract void detachView();

        /**
         * Public entry point: updates the view and counts as a user selection.
         */
        public void select(String tag, boolean active) {
            select(tag, active, true);
        }

        void select(String tag, boolean active, boolean updateView) {
            select(tag, active, updateView, true);
        }

        /**
         * An unknown or null tag changes nothing and notifies no one. Otherwise the item becomes
         * current, the view is updated if asked, the fragment's tag is written, the navigation
         * host is told only for user selections, and the listener receives the active flag.
         */
        void select(String tag, boolean active, boolean updateView, boolean byUser) {
            NavigationItem item = findItem(tag);
            if (item != null) {
                selectedItem = item;
                if (updateView) {
                    updateView(selectedItem);
                }

                selectedTag = selectedItem.tag;

                ModuleFragment.NavigationHost navigationHost = getNavigationHost();
                if (navigationHost != null && byUser) {
                    navigationHost.getNavigationSettings();
                }

                if (activeChangedListener != null) {
                    activeChangedListener.onActiveChanged(selectedItem.tag, active);
                }
            }
        }

        /**
         * Linear search that returns the first item with an equal tag, so later items with a
         * duplicate tag are never found.
         */
        private NavigationItem findItem(String tag) {
            for (NavigationItem item : items) {
                if (item.tag.equals(tag)) {
                    return item;
                }
            }
            return null;
        }

        NavigationItem getSelectedItem() {
            return selectedItem;
        }

        /**
         *
         * @return The tag of the selected item
         */
        public String getSelectedTag() {
            // Null before the first successful select.
            return selectedItem != null ? selectedItem.tag : null;
        }

        public boolean isSelected(String tag) {
            return selectedItem != null && selectedItem.tag.equals(tag);
        }

        /**
         * The tag of the current item, null before the first selection.
         */
        public String getCurrent() {
            return getSelectedTag();
        }

        /**
         * Whether the item is selected and was made active; restoring the selection on creation
         * selects an item without making it active.
         */
        public boolean isActive(String tag) {
            // Needs both the current selection and the active state recorded by the base class;
            // either one alone gives false.
            return isSelected(tag) && super.isActive(tag);
        }

        public void setActive(String tag, boolean active) {
            // Recording the state in the base class first means isActive already holds when select
            // notifies the listener.
            super.setActive(tag, active);
            select(tag, active);
        }

        /**
         * Hide only the selector
         */
        public void hide() {
            // Leaves detached false, unlike detach.
            hideView();
        }

        /**
         * Hide the selector view and mark the selector as detached
         */
        public void detach() {
            detachView();
            detached = true;
        }
    }

    /**
     * Shows each item as a tab and maps tab selections back to select through the tag stored on
     * each tab.
     */
    class TabSelector extends NavigationSelector implements TabLayout.OnTabSelectedListener {

        private final TabLayout tabLayout;

        TabSelector(TabLayout tabLayout, List<NavigationItem> items) {
            super(items);
            this.tabLayout = tabLayout;

            // Both states get the same color, so selected and unselected tab text look alike.
            tabLayout.setTabTextColors(
                    getResources().getColor(com.zendelix.showcase.R.color.customer_colors__app_bar_text),
                    getResources().getColor(com.zendelix.showcase.R.color.customer_colors__app_bar_text));

            // Tabs are added in list order.
            for (NavigationItem item : items) {
                final TabLayout.Tab tab = tabLayout.newTab();
                tab.setText(item.title);
                if (item.iconRes != 0) {
                    tab.setIcon(item.iconRes);
                }

                tab.setTag(item.tag);
                tabLayout.addTab(tab);
            }
        }

        @Override
        void updateView(NavigationItem item) {
            if (tabLayout != null) {
                // Selects the first tab whose tag matches; once the listener is registered,
                // tab.select calls back into onTabSelected.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (item.tag.equals(tab.getTag())) {
                        tab.select();
                        return;
                    }
                }
            }
        }

        @Override
        void setEnabled(boolean enabled) {
            tabLayout.setEnabled(enabled);
            if (enabled) {
                // Removing first keeps the listener from being registered twice when
                // updateSelector enables the selector again.
                tabLayout.removeOnTabSelectedListener(this);
                tabLayout.addOnTabSelectedListener(this);
            }
        }

        @Override
        void hideView() {
            tabLayout.setVisibility(View.GONE);
        }

        @Override
        void detachView() {
            tabLayout.setVisibility(View.GONE);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            String tag = (String) tab.getTag();
            if (tag != null) {
                // updateView is false because the tab is already selected; the selection counts as
                // user-made and active.
                select(tag, true, false);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }

    /**
     * Toggles between two items with one card, which shows the item a click would switch to.
     */
    class CardSelector extends NavigationSelector {

        private final NavigationItem firstItem;
        private final NavigationItem secondItem;
        private final CardTextView cardView;

        CardSelector(CardTextView cardView, NavigationItem firstItem, NavigationItem secondItem) {
            // The list holds the same instances, so findItem returns firstItem or secondItem
            // themselves and the identity checks below work.
            super(Arrays.asList(firstItem, secondItem));
            this.firstItem = firstItem;
            this.secondItem = secondItem;
            this.cardView = cardView;
        }

        @Override
        void updateView(NavigationItem item) {
            // For example, with firstItem selected the card shows secondItem's title and icon.
            if (item.equals(firstItem)) {
                cardView.setText(secondItem.title);
                cardView.setImageResource(secondItem.iconRes);
            } else {
                cardView.setText(firstItem.title);
                cardView.setImageResource(firstItem.iconRes);
            }
        }

        @Override
        void setEnabled(boolean enabled) {
            cardView.setEnabled(enabled);
            // Disabling only disables the card; the click listener stays set.
            if (enabled) {
                cardView.setOnClickListener(this::onCardClicked);
            }
        }

        @Override
        void hideView() {
            // INVISIBLE keeps the card's space in the layout, unlike the GONE used by the other
            // selectors.
            cardView.setVisibility(View.INVISIBLE);
        }

        private void onCardClicked(View view) {
            // Nothing happens before a first selection; otherwise the other item is selected as
            // active by the user.
            NavigationItem selectedItem = getSelectedItem();
            if (selectedItem != null) {
                if (selectedItem.equals(firstItem)) {
                    select(secondItem.tag, true);
                } else {
                    select(firstItem.tag, true);
                }
            }
        }

        @Override
        void detachView() {
            cardView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The same two-item toggle as CardSelector, but it shows only the icon of the item a tap
     * switches to and hides with GONE.
     */
    public class FabSelector extends NavigationSelector {

        private final NavigationItem firstItem;
        private final NavigationItem secondItem;
        private final FloatingActionButton fab;

        public FabSelector(FloatingActionButton fab, NavigationItem firstItem, NavigationItem secondItem) {
            super(Arrays.asList(firstItem, secondItem));
            this.firstItem = firstItem;
            this.secondItem = secondItem;
            this.fab = fab;
        }

        @Override
        void updateView(NavigationItem item) {
            if (item.equals(firstItem)) {
                fab.setImageResource(secondItem.iconRes);
            } else {
                fab.setImageResource(firstItem.iconRes);
            }
        }

        @Override
        void setEnabled(boolean enabled) {
            fab.setEnabled(enabled);
            if (enabled) {
                fab.setOnClickListener(this::onFabClicked);
            }
        }

        @Override
        void hideView() {
            fab.setVisibility(View.GONE);
        }

        /**
         * Like onCardClicked, a tap is ignored until an item is selected.
         */
        private void onFabClicked(final View view) {
            NavigationItem selectedItem = getSelectedItem();
            if (selectedItem != null) {
                if (selectedItem.equals(firstItem)) {
                    select(secondItem.tag, true);
                } else {
                    select(firstItem.tag, true);
                }
            }
        }

        @Override
        void detachView() {
            fab.setVisibility(View.GONE);
        }
    }
}
