/*
 * Turns a catalog base map into a selectable list row. The constructor reads every display field
 * from the BaseMap, uses the map's name as the row id, and resolves the pay feature through the
 * MapCatalog. getItemType reports BASE_MAP, and create returns a holder that inflates
 * list_item_base_map. That holder binds the shared title, label and help views through
 * LayerItemViewHolder, then dims the preview and loads it or hides it.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.showcase.billing.ActivityViewState;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.header.BaseViewHolder;
import com.zendelix.showcase.map.style.MapCatalog;

import com.zendelix.showcase.R;

class BaseMapItem extends MapLayerItem {

    /**
     * Both arguments are marked non-null. The item reads from them only during construction and
     * does not keep either one.
     */
    BaseMapItem(@NonNull final MapCatalog mapCatalog, @NonNull final BaseMap baseMap) {
        // The base map's name, not its title, becomes the row id.
        super(baseMap.getName());

        setPrimaryTitle(baseMap.getTitle());
        setSubtitle(baseMap.getSubtitle());
        setHelpKey(baseMap.getHelpKey());

        setIconUrl(baseMap.getIconUrl());

        setProFeature(baseMap.getProFeature());

        // The BaseMap's pay feature value is passed through the catalog, and the resolved result
        // drives the purchase label in LayerItemViewHolder.bindSelection.
        setPayFeature(mapCatalog.resolvePayFeature(baseMap.getPayFeature()));
    }

    @Override
    public ItemType getItemType() {
        return ItemType.BASE_MAP;
    }

    static BaseViewHolder<MapLayerItem> create(final Context context, final GlideRequests oaImageLoader,
                                                                   @Nullable final ViewGroup parent, final BaseDialogFragment navigator, final ActivityViewState activityViewState) {
        return new BaseMapViewHolder(context, oaImageLoader, parent, navigator, activityViewState);
    }

    private static class BaseMapViewHolder extends LayerItemViewHolder {

        final ImageView previewView = getViewFinder().findView(R.id.preview);

        BaseMapViewHolder(final Context context, final GlideRequests oaImageLoader,
                          @Nullable final ViewGroup parent, final BaseDialogFragment navigator, final ActivityViewState activityViewState) {
            // This layout differs from the one the activity and additional layer rows use, but it
            // still has to contain the preview view and the shared title, label, help and border
            // views.
            super(R.layout.list_item_base_map, context, oaImageLoader, parent, navigator, activityViewState);
        }

        @Override
        public void bind(MapLayerItem item) {
            super.bind(item);

            // getAlphaFor makes the preview fully opaque only for an enabled, unlocked base map.
            previewView.setAlpha(getAlphaFor(item));

            // A base map without an icon URL shows no preview at all, rather than an empty image.
            if (item.getIconUrl() == null) {
                previewView.setVisibility(View.GONE);

                return;
            }

            previewView.setVisibility(View.VISIBLE);
            getImageLoader()
                    .load(OAImage.builder(item.getIconUrl()).build())
                    .into(previewView);
        }
    }
}
