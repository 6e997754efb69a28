/*
 * Turns one additional map layer into a list row. It takes the same constructor inputs and uses
 * the same list_item_map_style layout as the activity layer rows, but tags itself
 * ADDITIONAL_LAYER. Its holder defers to LayerItemViewHolder for the title, pro label and help
 * button, then dims the preview icon and either hides it or loads it.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.showcase.billing.ActivityViewState;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.header.BaseViewHolder;

import com.zendelix.showcase.R;

class AdditionalLayerItem extends MapLayerItem {

    /**
     * The id goes to MapLayerItem unchanged, and infoText is kept as the help key for the help
     * button.
     */
    AdditionalLayerItem(String id, String title, String subtitle, String infoText, String iconUrl, int proType) {
        super(id);

        setPrimaryTitle(title);
        setSubtitle(subtitle);
        setHelpKey(infoText);

        setIconUrl(iconUrl);

        setProFeature(proType);
    }

    @Override
    public ItemType getItemType() {
        return ItemType.ADDITIONAL_LAYER;
    }

    /**
     * The factory hides the private holder class, so callers only see a BaseViewHolder of
     * MapLayerItem.
     */
    static BaseViewHolder<MapLayerItem> create(final Context context, final GlideRequests oaImageLoader,
                                                                   @Nullable final ViewGroup parent, final BaseDialogFragment navigator, final ActivityViewState activityViewState) {
        return new AdditionalLayerViewHolder(context, oaImageLoader, parent, navigator, activityViewState);
    }

    private static class AdditionalLayerViewHolder extends LayerItemViewHolder {

        /**
         * Resolved from the inflated layout when the holder is constructed.
         */
        final ImageView previewView = getViewFinder().findView(R.id.preview);

        AdditionalLayerViewHolder(final Context context, final GlideRequests oaImageLoader,
                                  @Nullable final ViewGroup parent, final BaseDialogFragment navigator, final ActivityViewState activityViewState) {
            super(R.layout.list_item_map_style, context, oaImageLoader, parent, navigator, activityViewState);
        }

        @Override
        public void bind(MapLayerItem item) {
            super.bind(item);

            // A locked or disabled layer dims the preview to 0.3, the same value the title and
            // label receive.
            previewView.setAlpha(getAlphaFor(item));

            // With no icon URL the preview is removed from the layout, and no image request is
            // made.
            if (item.getIconUrl() == null) {
                previewView.setVisibility(View.GONE);

                return;
            }

            // Visibility is restored here because a previous bind may have set it to GONE.
            previewView.setVisibility(View.VISIBLE);
            getImageLoader()
                    .load(OAImage.builder(item.getIconUrl()).build())
                    .into(previewView);
        }
    }
}
