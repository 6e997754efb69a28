/*
 * Adds id-based multi-selection to a paging adapter and ties it to an action mode. Selecting the
 * first item starts the action mode through the fragment's navigator, and the title shows the
 * count; clearing the last id finishes the mode, and onDestroyActionMode clears the selection when
 * the mode ends. Selected ids can be saved to and restored from a Bundle. CheckmarkDecoration asks
 * the adapter which rows are selected to draw row backgrounds and checkbox icons, and
 * LastModifiedComparator compares items by last-modified time.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.util.DateUtils;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.showcase.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.framework.header.PagingAdapter;
import com.zendelix.text.TextBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class SelectableListAdapter<T extends Identifiable> extends PagingAdapter<T> implements ActionMode.Callback {

    private final BaseFragment.Navigator navigator;

    private final Context context;

    /**
     * Non-null exactly while selection mode runs; it is set in updateActionMode and cleared there
     * and in onDestroyActionMode.
     */
    private ActionMode actionMode;

    /**
     * Menus inflated into the action mode. Null or empty disables selection, since setSelected
     * then changes nothing, and entries of 0 are skipped.
     */
    private final int[] menuResIds;

    private OAX oax;

    private OoiFormatter helper;

    private boolean selectable;

    /**
     * The insertion order gives getSelectedItems its order: the order in which items were
     * selected. Ids stay here even when their item is not in the list.
     */
    private final Set<String> selectedIds;

    public SelectableListAdapter(BaseFragment fragment, int[] menuResIds) {
        super(fragment);
        // requireContext throws if the fragment is not attached, so the adapter must be built
        // while it is.
        this.context = fragment.requireContext();

        navigator = fragment.getNavigationDelegate();
        selectable = false;
        selectedIds = new LinkedHashSet<>();
        this.menuResIds = menuResIds;
    }

    private void updateActionMode() {
        // Starts the mode on the first selected id and redraws every row so all show their
        // selection state. With 3 ids the title is the entry_quantity plural for 3. An empty set
        // finishes the mode.
        if (!selectedIds.isEmpty()) {

            if (actionMode == null) {
                // enable selection mode
                actionMode = navigator.startActionMode(this);
                notifyDataSetChanged();
            }

            actionMode.setTitle(TextBuilder.plural(context, R.plurals.entry_quantity, selectedIds.size()).build());

        } else if (actionMode != null) {

            // exit selection mode
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * True while the action mode is running.
     */
    public boolean getLastIndex() {
        return actionMode != null;
    }

    protected boolean isSelected(@Nullable T t) {
        return t != null && selectedIds.contains(t.getId());
    }


    protected boolean isSelectedAt(int position) {
        return isSelected(getItemAt(position));
    }

    @SuppressWarnings("WeakerAccess")
    protected boolean setSelected(T t, boolean selected) {
        // Returns false and leaves the selection untouched when no menus were given; selecting an
        // id twice or deselecting one not selected leaves the set as it was.
        if (menuResIds == null || menuResIds.length == 0) {
            return false;
        }

        if (selected) {
            selectedIds.add(t.getId());
        } else {
            selectedIds.remove(t.getId());
        }

        updateActionMode();

        // Only the changed row is redrawn here; a full redraw happens when the mode starts.
        notifyItemChanged(indexOfId(t.getId()));

        return true;
    }

    public void clearSelection() {
        selectedIds.clear();
        // Emptying the set makes updateActionMode finish any running mode.
        updateActionMode();
    }

    /**
     * Looks up each selected id in the current items; null entries are removed before returning.
     */
    public List<T> getSelectedItems() {
        List<T> items = new ArrayList<>();
        for (String id : selectedIds) {
            items.add(getItemAt(indexOfId(id)));
        }
        CollectionUtils.removeNulls(items);
        return items;
    }

    private static final String STATE_SELECTED_ITEM_IDS = "selected_item_ids";

    public void saveState(Bundle outState) {
        // Nothing is written for an empty selection, so restoreState then keeps the current ids.
        if (!selectedIds.isEmpty()) {
            outState.putStringArray(STATE_SELECTED_ITEM_IDS, selectedIds.toArray(new String[]{}));
        }
    }

    public void restoreState(Bundle state) {
        // Saved ids replace the current ones. Either way all rows are redrawn and the action mode
        // is started or finished to match.
        String[] ids = state.getStringArray(STATE_SELECTED_ITEM_IDS);
        if (ids != null) {
            selectedIds.clear();
            selectedIds.addAll(Arrays.asList(ids));
        }
        notifyDataSetChanged();
        updateActionMode();
    }

    public boolean isSelectable() {
        return selectable;
    }

    public OAX getOax() {
        return oax;
    }

    public OoiFormatter getHelper() {
        return helper;
    }

    private static boolean matchesId(String id, Identifiable item) {
        return item.getId().equals(id);
    }

    /**
     * Linear search comparing each item's id with equals, so every item id must be non-null.
     */
    public int indexOfId(String id) {
        return indexOfMatch(item -> matchesId(id, item));
    }

    public void setOax(OAX oax) {
        this.oax = oax;
        helper = OoiFormatter.create(oax.getContext());
    }

    public void setSelectable(boolean selectable) {
        // Redraws only when the value actually changes.
        boolean changed = selectable != this.selectable;
        this.selectable = selectable;
        if (changed) {
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (menuResIds != null) {
            for (int menuId : menuResIds) {
                if (menuId != 0) {
                    mode.getMenuInflater().inflate(menuId, menu);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // false reports the click as not handled.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        selectedIds.clear();
        actionMode = null;
        notifyDataSetChanged();
    }

    /**
     * Bitmaps, colour and padding are resolved once in the constructor, and one Paint is shared by
     * both draw passes.
     */
    public static class CheckmarkDecoration extends RecyclerView.ItemDecoration {
        private final Paint paint;

        private final Bitmap checkedBitmap;
        private final Bitmap uncheckedBitmap;
        private final int selectedColor;
        private final int iconPadding;

        public CheckmarkDecoration(Context context) {
            checkedBitmap = BitmapFactory.decodeResource(context.getResources(), com.zendelix.showcase.R.drawable.ic_checked_checkbox);
            uncheckedBitmap = BitmapFactory.decodeResource(context.getResources(), com.zendelix.showcase.R.drawable.ic_unchecked_checkbox);
            paint = new Paint();
            paint.setAntiAlias(true);
            selectedColor = ContextCompat.getColor(context, R.color.oa_darker_gray);
            iconPadding = DisplayUtils.dpToPx(context, 8f);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);

            // Does nothing unless the list's adapter is a SelectableListAdapter; TextViewHolder
            // rows are skipped.
            if (parent.getAdapter() instanceof SelectableListAdapter) {

                SelectableListAdapter<?> adapter = (SelectableListAdapter<?>) parent.getAdapter();

                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
                    if (!(viewHolder instanceof TextViewHolder)) {
                        if (adapter.isSelectedAt(viewHolder.getAdapterPosition())) {
                            paint.setColor(selectedColor);
                            // The filter is cleared because onDrawOver may have left a dark-mode
                            // tint on the shared paint.
                            paint.setColorFilter(null);
                            // onDraw runs before the children are drawn, so this fill sits behind
                            // the row's views.
                            c.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), paint);
                        }
                    }
                }
            }
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);

            if (parent.getAdapter() instanceof SelectableListAdapter) {

                SelectableListAdapter<?> adapter = (SelectableListAdapter<?>) parent.getAdapter();

                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
                    if (!(viewHolder instanceof TextViewHolder)) {

                        // In dark mode the icons are tinted with SRC_IN, which keeps each bitmap's
                        // shape and replaces its colour.
                        if (LayoutHelper.isDarkMode(parent.getContext())) {
                            paint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(parent.getContext(), R.color.customer_colors__group_b), PorterDuff.Mode.SRC_IN));
                        }

                        // The icon sits at the row's top-right, inset by iconPadding; for example
                        // a right edge of 1080 px, a 48 px bitmap and 24 px padding give a left of
                        // 1008.
                        int leftLocation = child.getRight()
                                - checkedBitmap.getWidth()
                                - iconPadding;
                        int topLocation = child.getTop() + iconPadding;

                        if (adapter.isSelectedAt(viewHolder.getAdapterPosition())) {
                            c.drawBitmap(checkedBitmap, leftLocation, topLocation, paint);
                        } else {

                            // Unselected rows get the empty box only while at least one item is
                            // selected.
                            if (adapter.getSelectedItems().size() > 0) {
                                c.drawBitmap(uncheckedBitmap, leftLocation, topLocation, paint);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Treats two items as unchanged when their last-modified times match per DateUtils.areEqual; a
     * null item, meta or timestamp yields null on that side.
     */
    public static class LastModifiedComparator<T extends OoiSnippet> implements PagingAdapter.ItemComparator<T> {
        @Override
        public boolean areContentsEqual(T oldItem, T newItem) {
            return DateUtils.areEqual(
                    oldItem != null && oldItem.getMeta() != null && oldItem.getMeta().getTimestamp() != null ? oldItem.getMeta().getTimestamp().getLastModifiedAt() : null,
                    newItem != null && newItem.getMeta() != null && newItem.getMeta().getTimestamp() != null ? newItem.getMeta().getTimestamp().getLastModifiedAt() : null);
        }
    }
}
