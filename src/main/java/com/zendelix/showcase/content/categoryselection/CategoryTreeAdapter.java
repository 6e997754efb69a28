/*
 * Shows a flat list of CategoryTree entries as title-only rows and forwards row taps to an
 * optional listener. Callers replace the content with clearItems followed by addItems. Both of
 * these refresh the whole list, so getItemCount and onBindViewHolder always read the same current
 * list.
 */
package com.zendelix.showcase.content.categoryselection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.objects.category.CategoryTree;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CategoryTreeAdapter extends RecyclerView.Adapter<CategoryTreeAdapter.CategoryViewHolder> {

    public interface CategoryClickListener {
        void onCategoryClicked(CategoryTree category);
    }

    /**
     * The list is owned by the adapter and changes only through clearItems and addItems. Each of
     * those calls notifyDataSetChanged, so the RecyclerView never works from a stale count.
     */
    private final List<CategoryTree> items;

    private CategoryClickListener listener;

    public CategoryTreeAdapter() {
        items = new ArrayList<>();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addItems(final @NonNull Collection<CategoryTree> itemsToAdd) {
        items.addAll(itemsToAdd);
        notifyDataSetChanged();
    }

    public void setListener(CategoryClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final CategoryViewHolder categoryViewHolder =
                new CategoryViewHolder(inflater.inflate(R.layout.list_item_category_tree, parent, false));
        return categoryViewHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final CategoryViewHolder holder, final int position) {
        final CategoryTree categoryTree = items.get(position);
        // The icon view is hidden on every bind, so rows show only the title.
        holder.categoryImage.setVisibility(View.GONE);
        holder.categoryText.setText(categoryTree.getTitle());
        // The lambda captures the item bound at this moment. A rebind for another position
        // replaces this click listener with one for the new item.
        holder.itemView.setOnClickListener((v) -> notifyItemClicked(categoryTree, v));
    }

    private void notifyItemClicked(final CategoryTree item, final View v) {
        // A tap before setListener is called, or after null was passed to it, is ignored.
        if (listener != null) {
            listener.onCategoryClicked(item);
        }
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        private final ImageView categoryImage;
        private final TextView categoryText;

        public CategoryViewHolder(final View itemView) {
            super(itemView);

            categoryImage = itemView.findViewById(R.id.image_category);
            categoryText = itemView.findViewById(R.id.text_category);
        }
    }
}
