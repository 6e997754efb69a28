/*
 * Shows filter items as a horizontal row of chips and turns taps on them into list changes.
 * replaceItems loads the list, and onBindViewHolder styles each chip by its selection state and
 * color and wires its taps. A tap on a selected chip clears its selection and rebinds it. A tap or
 * close on an unselected chip removes it together with any of its children still in the list.
 * After the list is updated, each change is reported to the optional listener.
 */
package com.zendelix.showcase.search.filter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.showcase.R;
import com.zendelix.showcase.framework.ColorUtils;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.framework.views.ChipView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter for the filter panel
 */
public class FilterChipAdapter extends RecyclerView.Adapter<FilterChipAdapter.ChipViewHolder>
{
    /**
     * Display order; a chip's adapter position is its index here, so every change below is
     * followed by the matching notify call.
     */
    private final List<FilterItem> filters = new ArrayList<>();

    /**
     * May be null; every callback site checks it first.
     */
    private FilterChipListener listener;

    public interface FilterChipListener
    {
        void onFilterRemoved(@NonNull FilterItem item);

        void onFilterDeselected(@NonNull FilterItem item);
    }

    FilterChipAdapter()
    {
    }

    /**
     * Full refresh with no per-item animation; the caller's collection is copied into filters, so
     * later changes to it do not reach the adapter.
     */
    public void replaceItems(@NonNull Collection<? extends FilterItem> newItems)
    {
        filters.clear();
        filters.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Called from a click with the holder's current position; NO_POSITION (holder not bound to a
     * row) makes the whole method a no-op.
     */
    private void removeItemAt(int position)
    {
        FilterItem removedItem = null;

        if (position != RecyclerView.NO_POSITION) {

            removedItem = filters.remove(position);
        }

        if (removedItem != null) {

            // The parent is notified first so that the indices looked up for children below refer
            // to the already shrunk list.
            notifyItemRemoved(position);

            // Dependent items are removed together with their parent
            for (FilterItem subItem : removedItem.getChildren()) {

                // indexOf returns -1, which equals NO_POSITION, for a child not in the list, so
                // such children are skipped. Each child found is removed at its current index,
                // e.g. parent at 0 and child at 3 gives removal of 0, then the child now at 2.
                int index = filters.indexOf(subItem);

                if (index != RecyclerView.NO_POSITION) {

                    filters.remove(index);
                    notifyItemRemoved(index);
                }
            }

            if (listener != null) {

                // Only the parent is reported, after it and its children are gone from the list.
                listener.onFilterRemoved(removedItem);
            }
        }
    }

    /**
     * Used by the panel to choose the scroll position after a rebuild.
     */
    int countUnselected()
    {
        int count = 0;

        for (FilterItem item : filters) {

            if (!item.isSelected()) {

                count++;
            }
        }

        return count;
    }

    /**
     * Drops every selected item and refreshes the whole list.
     */
    public void retainUnselected()
    {
        List<FilterItem> retainedItems = new ArrayList<>();

        for (FilterItem item : filters) {

            if (!item.isSelected()) {

                retainedItems.add(item);
            }
        }

        replaceItems(retainedItems);
    }

    @NonNull
    @Override
    public ChipViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        ChipView chipView = new ChipView(parent.getContext());
        chipView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                            ViewGroup.LayoutParams.WRAP_CONTENT));
        // 8dp start and end padding around the label, none at top or bottom.
        int padding = DisplayUtils.dpToPx(parent.getContext(), 8.0f);
        chipView.setLabelPadding(padding, 0, padding, 0);
        return new ChipViewHolder(chipView);
    }

    @Override
    public void onBindViewHolder(@NonNull ChipViewHolder holder, final int position)
    {
        // The chip's text, listeners and colors are all reset on each bind, so a recycled chip
        // carries nothing over from the item it showed before.
        final FilterItem item = filters.get(position);
        final ChipView chipView = holder.chipView;

        // Set initial text
        chipView.setHtmlText(item.getText());

        final String color = item.getColor();

        if (item.isSelected()) {

            // Item is selected

            if (item.hasCountText()) {

                // Append the count
                chipView.setHtmlText(item.getText().concat(" (").concat(item.getCountText()).concat(")"));
            }

            // A selected chip cannot be closed; tapping it only clears its selection.
            chipView.setOnClickListener(v -> deselectFilter(item, holder, v));

            // Remove listener for close button
            chipView.setOnCloseClickListener(null);

            // Disable close button
            chipView.setCloseable(false);

            // In both color branches the text and fill depend only on night mode; the item's color
            // affects only the outline.
            boolean isNightMode = LayoutHelper.isDarkMode(holder.itemView.getContext());

            // Set theme-aware color
            if (color != null) {

                if (isNightMode) {

                    chipView.setTextColorRes(R.color.oa_white);
                    chipView.setColorRes(com.zendelix.showcase.R.color.oa_gray_27);
                }
                else {

                    chipView.setTextColorRes(com.zendelix.showcase.R.color.oa_gray_27);
                    chipView.setColorRes(R.color.oa_white);
                }

                chipView.setOutlineColor(ColorUtils.parseColor(color));
            }
            else {

                if (isNightMode) {

                    chipView.setTextColorRes(R.color.oa_white);
                    chipView.setColorRes(com.zendelix.showcase.R.color.oa_gray_27);
                }
                else {

                    chipView.setTextColorRes(com.zendelix.showcase.R.color.oa_gray_27);
                    chipView.setColorRes(R.color.oa_white);
                }

                chipView.setOutlineColorRes(com.zendelix.showcase.R.color.oa_gray_c7);
            }
        }
        else {

            // Item is not selected (close button visible)

            View.OnClickListener listener = v -> FilterChipAdapter.this.onCloseClicked(holder, v);

            // The body and the close icon share one handler, so either tap removes the item.
            chipView.setOnClickListener(listener);
            chipView.setOnCloseClickListener(listener);

            // Enable close button
            chipView.setCloseable(true);

            // Choose color scheme
            if (color != null) {

                // Colored unselected chips use white text on the parsed item color as fill.
                chipView.setTextColorRes(R.color.oa_white);

                // Use the item's color
                chipView.setColor(ColorUtils.parseColor(color));
            }
            else {

                chipView.setTextColorRes(com.zendelix.showcase.R.color.oa_gray_27);
                chipView.setColorRes(com.zendelix.showcase.R.color.oa_gray_b7);
            }
        }
    }

    private void deselectFilter(FilterItem filter, ChipViewHolder holder, View view)
    {
        filter.setSelected(false);
        // The holder's current position is used, not the bound position, because earlier removals
        // may have shifted the row. The listener runs after the rebind is requested.
        notifyItemChanged(holder.getAdapterPosition());

        if (listener != null) {
            listener.onFilterDeselected(filter);
        }
    }

    private void onCloseClicked(ChipViewHolder holder, View view)
    {
        // Looks up the position at click time, for the same reason as in deselectFilter.
        removeItemAt(holder.getAdapterPosition());
    }

    @Override
    public int getItemCount()
    {
        return filters.size();
    }

    /**
     * Sets a listener to be called, when a filter was removed or deselected
     *
     * @param listener The listener to be set
     */
    void setFilterChipListener(@Nullable FilterChipListener listener)
    {
        this.listener = listener;
    }

    /**
     * Holds the ChipView, which is also the item view, so binding needs no view lookups.
     */
    static class ChipViewHolder extends RecyclerView.ViewHolder
    {
        private final ChipView chipView;

        ChipViewHolder(ChipView chipView)
        {
            super(chipView);
            this.chipView = chipView;
        }
    }
}
