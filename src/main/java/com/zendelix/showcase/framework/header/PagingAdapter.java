/*
 * Wraps a list of content values into one flat list of rows, mixing in optional section headers,
 * ad slots and promo-banner slots, with a loading footer as the last row. setItems rebuilds that
 * flat list and then either refreshes everything or diffs the old and new rows with DiffUtil.
 * onBindViewHolder drives paging: when the footer row is bound while the state is idle, it asks
 * the Pager2 for the next page. Subclasses supply content view types and create and bind content
 * holders. The loadingState field is shared by binding and the footer, and its refreshes are
 * posted to the main-thread handler.
 */
package com.zendelix.showcase.framework.header;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.showcase.AppConfig;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.AdManager;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.framework.Logger2;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.views.AdMobView;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.framework.views.ProBannerView;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class PagingAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ProBannerView.ProBannerListener {

    /**
     * Used only to open the community screen when the banner's more-info action fires.
     */
    private final BaseFragment fragment;
    private final Handler handler;
    /**
     * Read once at construction, so a later change in the session's ad-free status does not reach
     * this adapter.
     */
    private final boolean adFree;
    private ItemComparator<T> contentComparator;
    private LoadingStateView.State loadingState;
    /**
     * Flat row list; the last element is the loading footer as long as rows are only built through
     * the constructor, setItems and clearItems.
     */
    private List<Item> items;
    private Pager2 pager;
    private String footerMessage;
    private boolean condensed;
    /**
     * Zero or negative means no widget rows; reset sets -1.
     */
    private int inlineInterval;
    /**
     * Zero or negative means no ad rows; setItems may lower this to the list size and it keeps
     * that value afterwards.
     */
    private int adInterval;
    private int maxItemCount;
    private HeaderGenerator<T> headerGenerator;
    /**
     * Grows by one on every ad bind, rebinds included, and is never reset.
     */
    private int adIndex = 0;

    protected PagingAdapter(BaseFragment fragment) {
        this.fragment = fragment;

        handler = new Handler(Looper.getMainLooper());

        items = new ArrayList<>();
        // Starts with only a footer, so getLastIndex is valid before any data arrives.
        items.add(new LoadingItem());
        // loadingState is still null here, so this always changes it and posts a footer refresh.
        setLoadingState(LoadingStateView.State.IDLE);

        // requireContext throws if the fragment is not attached, so the adapter must be built from
        // an attached fragment.
        AppConfig appConfig = OAApplication.getSessionManager(fragment.requireContext());
        adFree = appConfig != null && appConfig.isAdFree();

        condensed = false;

        resetAdInterval();
        resetInlineInterval();

        maxItemCount = -1;
    }

    public void setInlineInterval(int inlineInterval) {
        this.inlineInterval = inlineInterval;
    }

    public void resetInlineInterval() {
        this.inlineInterval = -1;
    }

    public void setAdInterval(int adInterval) {
        this.adInterval = adInterval;
    }

    public void resetAdInterval() {
        this.adInterval = -1;
    }

    public void setHeaderGenerator(HeaderGenerator<T> headerGenerator) {
        this.headerGenerator = headerGenerator;
        // Rebuilds the rows from the current content values so the headers are computed again.
        setItems(getItems());
    }

    public void setCondensed(boolean condensed) {
        if (condensed != this.condensed) {
            this.condensed = condensed;
            notifyDataSetChanged();
        }
    }

    /**
     * The maximum number of items which should be shown. -1 for infinity.
     *
     * @param maxItemCount of items, or -1
     */
    public void setMaxItemCount(int maxItemCount) {
        // Re-applies the limit to the content already held; raising the limit cannot bring back
        // items cut by an earlier, smaller limit, because getItems returns only what was kept.
        this.maxItemCount = maxItemCount;
        setItems(getItems());
    }

    protected void setContentComparator(ItemComparator<T> itemComparator) {
        // Consulted only by the diff's areContentsTheSame.
        contentComparator = itemComparator;
    }

    /**
     * @param list the new list of items.
     */
    public void setItems(List<T> list) {
        if (list != null && maxItemCount >= 0) {
            // Copies the prefix so it is not backed by the caller's list; for example, a limit of
            // 3 on 5 values keeps the first 3.
            list = new ArrayList<>(list.subList(0, Math.min(maxItemCount, list.size())));
        }

        // Null or empty input drops everything, including the old footer, and installs a fresh
        // LoadingItem with a full refresh.
        if (list == null || list.isEmpty()) {
            items.clear();
            items.add(new LoadingItem());
            notifyDataSetChanged();
            return;
        }

        // Kept so DiffUtil can compare the old rows with the rebuilt ones.
        final List<Item> oldItems = items;

        items = new ArrayList<>();

        // For example, an interval of 10 with 4 values becomes 4, so one ad follows the last
        // value.
        if (list.size() != 0 && adInterval > list.size()) {
            adInterval = list.size();
        }

        int i = 0;

        // Keys are 0-based indices into the content list, not row positions.
        Map<Integer, String> headerMap = null;
        if (headerGenerator != null) {
            headerMap = headerGenerator.generateHeaders(list);
        }

        // For example, with an ad interval of 3, an inline interval of 5 and 6 values, an ad
        // follows values 3 and 6 and a widget follows value 5; when both land on the same count,
        // the ad comes first.
        for (T value : list) {
            final String header = headerMap != null ? headerMap.get(i) : null;
            if (header != null) {
                items.add(new HeaderItem(header));
            }

            items.add(new Item(value, getContentViewType(value)));

            i++;

            // Also add Ad if specified.
            if (adInterval > 0 && i % adInterval == 0) {
                items.add(new AdItem());
            }

            // Add the inline Item if specified.
            if (inlineInterval > 0 && i % inlineInterval == 0) {
                items.add(new WidgetItem());
            }
        }

        // Add the loading item item.
        items.add(oldItems.get(oldItems.size() - 1));

        // A size of 1 means only the footer existed, so there is nothing useful to diff.
        if (oldItems.size() == 1) {
            notifyDataSetChanged();
        } else {
            // The diff runs synchronously on the calling thread, so large lists cost time on
            // whichever thread calls setItems.
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldItems.size();
                }

                @Override
                public int getNewListSize() {
                    return items.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Uses Item.equals: content rows match on view type and value equality, and
                    // all ad rows match each other, as do all widget rows, since their values are
                    // null.
                    return oldItems.get(oldItemPosition).equals(items.get(newItemPosition));
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    // Only when a comparator is set and both rows carry values does it decide
                    // content equality; otherwise content equality falls back to item identity.
                    if (contentComparator != null) {
                        final Item oldItem = oldItems.get(oldItemPosition);
                        final Item newItem = items.get(newItemPosition);
                        if (oldItem != null && newItem != null) {
                            if (oldItem.value != null && newItem.value != null) {
                                T oldValue = oldItem.value;
                                T newValue = newItem.value;

                                return contentComparator.areContentsEqual(oldValue, newValue);
                            }
                        }
                    }

                    return areItemsTheSame(oldItemPosition, newItemPosition);
                }
            }).dispatchUpdatesTo(this);
        }
    }

    public void clearItems() {
        final int size = items.size();
        items.clear();
        items.add(new LoadingItem());
        // Passes the old size minus one as the count, treating the remaining position as the
        // footer; for 4 values plus a footer, 4 rows starting at 0 are reported removed.
        notifyItemRangeRemoved(0, size - 1);
    }

    /**
     * Get the real items (without additionals like header, ads or widgets).
     * @return new List
     */
    public List<T> getItems() {
        // Only content rows carry a non-null value, so headers, ads, widgets and the footer are
        // skipped; a new list is built on each call.
        final List<T> list = new ArrayList<>();

        for (Item item : items) {
            if (item.value != null) {
                list.add(item.value);
            }
        }

        return list;
    }

    /**
     * Get the number of contents. Like {@link #getItemCount()}, but without special items like loading items.
     *
     * @return Number of content items
     */
    public int getContentCount() {
        int i = 0;

        for (Item item : items) {
            if (item.value != null) {
                i++;
            }
        }

        return i;
    }

    @Nullable
    public T getItemAt(int position) {
        // The position is a row position that counts the special rows; header, ad, widget and
        // footer rows return null.
        if (position >= 0 && position < items.size()) {
            return items.get(position).value;
        } else {
            return null;
        }
    }

    /**
     * Returns the row position of the first match, not its index among content values, or -1.
     */
    public int indexOfMatch(Matcher<T> matcher) {
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.value != null && matcher.matches(item.value)) {
                return i;
            }
        }

        return -1;
    }

    public boolean hasContent() {
        return getContentCount() > 0;
    }

    public boolean isErrorState() {
        return loadingState == LoadingStateView.State.ERRONEOUS || loadingState == LoadingStateView.State.ERRONEOUS_MESSAGE;
    }

    // Section: Our magic items

    public void setPager(Pager2 pager) {
        this.pager = pager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The negative types -1 to -4 are reserved for the footer, ad, widget and header rows and
        // are checked before the subclass is asked.
        if (viewType == -1) {
            final View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading_state, parent, false);
            return new LoadingViewHolder(this, (LoadingStateView) loadingView);
        }
        if (viewType == -2) {
            Logger2.debug("AdView", "PagingRecyclerViewAdapter::onCreateViewHolder(): Create AdmobView");
            final AdMobView adMobView = new AdMobView(parent.getContext(), AdManager.AdOrigin.EXTERNAL_SMALL, false);
            adMobView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Vertical padding is applied only in the full, non-ad-free layout.
            final int padding = !condensed && !adFree ? parent.getResources().getDimensionPixelSize(R.dimen.snippet_ad_margin) : 0;
            adMobView.setPadding(0, padding, 0, padding);

            if (!adFree) {
                // Preloads through AdManager only for users who are not ad-free; bindAdPosition
                // still calls load on every bind.
                AdManager.loadAd(parent.getContext(), condensed, adMobView);
            }

            return new AdViewHolder(adMobView);
        }
        // Our widget view
        if (viewType == -3) {
            ProBannerView widgetView = new ProBannerView(parent.getContext());
            widgetView.setListener(this);
            widgetView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The banner's content flag is true only when ads are shown and the layout is
            // condensed.
            widgetView.updateContent(!adFree && condensed);

            return new WidgetViewHolder(widgetView);
        }

        if (viewType == -4) {
            final TextView textView = new TextView(parent.getContext());
            final int padding = DisplayUtils.dpToPx(parent.getContext(), 16f);
            // The header text color follows dark mode at creation time.
            textView.setTextColor(ContextCompat.getColor(parent.getContext(), LayoutHelper.isDarkMode(parent.getContext()) ? com.zendelix.showcase.R.color.oa_white : com.zendelix.showcase.R.color.oa_black));
            textView.setPadding(padding, padding, padding, padding);

            return new TextViewHolder(textView);
        }

        // Any other type goes to the subclass, so content types must avoid -1 to -4.
        return createContentViewHolder(parent, viewType);
    }

    public abstract RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType);

    public void setLoadingState(LoadingStateView.State loadingState) {
        if (this.loadingState != loadingState) {
            this.loadingState = loadingState;
            // Posting defers notifyItemChanged out of the current call; this matters because
            // onBindViewHolder calls this method, and RecyclerView rejects change notifications
            // made while it is laying out.
            handler.post(this::refreshLoadingItem);
        }
    }

    private void refreshLoadingItem() {
        // Uses the last index at the time the post runs, which is the footer position then.
        notifyItemChanged(getLastIndex());
    }

    @Override
    public void onMoreInfo() {
        NavigationActions.showCommunityDefault(fragment);
    }

    public void setFooterMessage(String footerMessage) {
        this.footerMessage = footerMessage;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Item item = items.get(position);

        // Paging is triggered only by binding the last row, which is the footer, while the state
        // reports idle.
        if (pager != null && loadingState.isIdle() && position == getItemCount() - 1) {
            // Stops paging once the shown content reaches the max item count; a limit of -1 never
            // stops it.
            if (pager.hasMore() && (maxItemCount < 0 || getContentCount() < maxItemCount)) {
                // The state moves to BUSY before the delayed request, and the next page is asked
                // for 250 ms later.
                setLoadingState(LoadingStateView.State.BUSY);
                handler.postDelayed(this::requestNextPage, 250);
            } else {
                // With no more pages, the footer shows the footer message if one is set, or
                // collapses.
                setLoadingState(footerMessage != null ? LoadingStateView.State.IDLE_MESSAGE : LoadingStateView.State.IDLE);
            }
        }

        if (item.viewType == -1) {
            final LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // Only a non-null message is pushed, so a message already on the view is not cleared.
            if (footerMessage != null) {
                loadingViewHolder.setMessage(footerMessage);
            }
            loadingViewHolder.applyState(loadingState);
            loadingViewHolder.setOnReloadClickListener(this::onReloadClicked);
        } else if (item.viewType == -2) {
            ((AdViewHolder) holder).bindAdPosition(adIndex++);
            Logger2.debug("AdView", "onBindViewHolder at index: " + (adIndex) + " and position: " + position);
        } else if (item.viewType == -3) {
            // Nothing to do for the pro banner
        } else if (item.viewType == -4) {
            ((TextViewHolder) holder).bindText(((HeaderItem) item).title);
        } else {
            // Only content rows reach here, so value is non-null.
            bindContentViewHolder(item.value, holder);
        }
    }

    public abstract void bindContentViewHolder(T value, RecyclerView.ViewHolder holder);

    private void requestNextPage() {
        pager.loadMore();
    }

    private void onReloadClicked(View view) {
        // Reload does nothing when there is no pager or no more pages.
        if (pager != null && pager.hasMore()) {
            setLoadingState(LoadingStateView.State.BUSY);
            pager.loadMore();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    private int getLastIndex() {
        return getItemCount() - 1;
    }

    /**
     * Must not return -1, -2, -3 or -4, or the row would be created as a special row.
     */
    public abstract int getContentViewType(T value);

    /**
     * Compares contents for equal contents, used for List modifications.
     *
     * @param <T> the type of values.
     */
    public interface ItemComparator<T> {

        /**
         * Compares the contents of two values.
         *
         * @param oldItem old value
         * @param newItem new value
         * @return true if their contents are the same.
         */
        boolean areContentsEqual(T oldItem, T newItem);
    }

    /**
     * Source of further pages for the adapter; hasMore gates requests and loadMore is called when
     * the footer row is reached or reload is tapped.
     */
    public interface Pager2 {

        boolean hasMore();

        void loadMore();
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        private final LoadingStateView loadingView;

        PagingAdapter<?> adapter;

        LoadingViewHolder(PagingAdapter<?> adapter, LoadingStateView loadingView) {
            super(loadingView);
            this.adapter = adapter;
            this.loadingView = loadingView;
        }

        void setMessage(String message) {
            loadingView.setMessage(message);
        }

        void setOnReloadClickListener(View.OnClickListener listener) {
            loadingView.setOnReloadClickListener(listener);
        }

        void applyState(LoadingStateView.State state) {
            loadingView.setState(state);

            final ViewGroup.LayoutParams lp = loadingView.getLayoutParams();
            // Reads the state back from the view, then collapses the footer to 0x0 for IDLE so it
            // takes no space; every other state shows it at full width.
            switch (loadingView.getState()) {
                case IDLE:
                    lp.height = 0;
                    lp.width = 0;
                    break;
                case IDLE_MESSAGE:
                case BUSY:
                case BUSY_MESSAGE:
                case ERRONEOUS:
                case ERRONEOUS_MESSAGE:
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    break;
                default:
            }
            loadingView.setLayoutParams(lp);
        }
    }

    private static class AdViewHolder extends RecyclerView.ViewHolder {

        private final AdMobView adView;

        AdViewHolder(AdMobView adView) {
            super(adView);
            this.adView = adView;
        }

        /**
         * Resets the recycled view before loading, so it loads for its new slot.
         */
        void bindAdPosition(int position) {
            adView.reset();
            adView.setPosition(position);
            adView.load();
        }
    }

    private static class WidgetViewHolder extends RecyclerView.ViewHolder {

        WidgetViewHolder(ProBannerView widgetView) {
            super(widgetView);
        }
    }

    /**
     * Row entry; value is null for every special row, and equals and hashCode define row identity
     * for the diff.
     */
    private class Item {

        private final T value;
        private final int viewType;

        private Item(T value, int viewType) {
            this.value = value;
            this.viewType = viewType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            try {
                Item item = (Item) o;
                if (viewType != item.viewType) {
                    return false;
                }
                return Objects.equals(value, item.value);
            } catch (ClassCastException e) {
                Logger2.error(getClass().getName(), "Failed casting.");
                return false;
            }
        }

        @Override
        public int hashCode() {
            // For example, a value hash of 7 with view type 2 gives 31 * 7 + 2 = 219; null values
            // contribute 0.
            int hashCode = 0;
            if (value != null) {
                hashCode = value.hashCode();
            }
            hashCode = 31 * hashCode + viewType;
            return hashCode;
        }
    }

    public interface Matcher<T> {

        boolean matches(T value);
    }

    private class LoadingItem extends Item {

        private LoadingItem() {
            // Value is null, so getItems and getContentCount skip this row.
            super(null, -1);
        }
    }

    // Section: Ads and inline items

    private class AdItem extends Item {

        private AdItem() {
            super(null, -2);
        }
    }

    private class WidgetItem extends Item {

        private WidgetItem() {
            super(null, -3);
        }
    }

    // Section: Header

    private class HeaderItem extends Item {

        private final String title;

        private HeaderItem(String title) {
            super(null, -4);
            this.title = title;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // The superclass check covers the view type, and both values are null, so the title is
            // what separates two headers.
            if (!super.equals(o)) return false;
            HeaderItem that = (HeaderItem) o;
            return Objects.equals(title, that.title);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), title);
        }
    }

    public interface HeaderGenerator<T> {

        /**
         * Keys are 0-based content indices and the header row is placed before that value; for
         * example, {0: "A", 3: "B"} puts "A" before the first value and "B" before the fourth.
         */
        Map<Integer, String> generateHeaders(List<T> list);
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;

        TextViewHolder(TextView view) {
            super(view);

            textView = view;
        }

        public void bindText(String text) {
            textView.setText(text);
        }
    }
}
