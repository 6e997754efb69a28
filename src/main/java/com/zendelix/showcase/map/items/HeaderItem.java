/*
 * Holds a section caption between map layer rows. It stores a string resource as its title,
 * reports HEADER, and its holder only copies that title into a caption text view, ignoring
 * selection.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.showcase.framework.header.BaseViewHolder;

import com.zendelix.showcase.R;

class HeaderItem extends MapLayerItem {

    /**
     * The caption is a string resource id rather than text, and the id passed to the superclass is
     * empty.
     */
    HeaderItem(@StringRes final int caption) {
        super("");
        setTitle(caption);
    }

    /**
     * Unlike the layer factories, this one needs no navigator or view state, because headers have
     * no help or purchase actions.
     */
    static BaseViewHolder<MapLayerItem> create(final Context context, final GlideRequests oaImageLoader,
                                                                   @Nullable final ViewGroup parent) {
        return new HeaderViewHolder(context, oaImageLoader, parent);
    }

    @Override
    public ItemType getItemType() {
        return ItemType.HEADER;
    }

    private static class HeaderViewHolder extends BaseViewHolder<MapLayerItem> {

        final TextView captionView = getViewFinder().findView(R.id.header_caption);

        HeaderViewHolder(final Context context, final GlideRequests oaImageLoader, @Nullable final ViewGroup parent) {
            super(R.layout.view_header, context, oaImageLoader, parent);
        }

        @Override
        public void bind(MapLayerItem item) {
            // Only the caption is bound; headers carry no enabled, alpha or icon handling.
            captionView.setText(item.getTitle());
        }

        @Override
        public void bindSelection(MapLayerItem item, boolean isSelected) {
            // not used
        }
    }
}
