/*
 * Models one map style entry in the layer catalog, reporting the STYLE item type and binding a
 * preview image row. The static create method builds the private view holder, which reuses the
 * shared layer-row binding from its parent and then loads the preview through the image loader,
 * dimmed by the item's alpha.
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

class MapStyleItem extends MapLayerItem {

  /**
   * The identifier goes to the parent constructor, and the display fields are set through the
   * inherited setters.
   */
  MapStyleItem(String identifier, String title, String subtitle, String assetPath, String previewImageId, int index) {
    super(identifier);
    setTitle(title);
    setSubtitle(subtitle);
    setAssetPath(assetPath);
    setPreviewImageId(previewImageId);
    setIndex(index);
  }

  @Override
  public ItemType getItemType() {
    return ItemType.STYLE;
  }

  /**
   * This factory lets callers build a holder without seeing the private view holder class.
   */
  static BaseViewHolder<MapLayerItem> create(Context context,
                                                 final GlideRequests glide,
                                                 ViewGroup parent,
                                                 BaseDialogFragment dialogCoordinator,
                                                 @Nullable ActivityViewState paymentHandler) {
    return new MapStyleViewHolder(context, glide, parent, dialogCoordinator, paymentHandler);
  }

  /**
   * ViewHolder for a map style item.
   */
  private static class MapStyleViewHolder extends LayerItemViewHolder {

    final ImageView preview;

    MapStyleViewHolder(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment dialogCoordinator, @Nullable ActivityViewState paymentHandler) {
      super(R.layout.list_item_map_style, context, glide, parent, dialogCoordinator, paymentHandler);

      preview = getViewFinder().findView(R.id.preview);
    }

    @Override
    public void bind(MapLayerItem item) {
      super.bind(item);

      // The inherited alpha for the item is applied to the preview, whether or not an image is
      // then loaded.
      preview.setAlpha(getAlphaFor(item));

      // Holders are recycled, so visibility is set on both branches. A missing image id hides the
      // preview with GONE so that it takes no space.
      if (item.getPreviewImageId() != null) {
        preview.setVisibility(View.VISIBLE);
        getImageLoader()
          .load(
            OAImage.builder(item.getPreviewImageId())
              .build())
          .into(preview);
      } else {
        preview.setVisibility(View.GONE);
      }
    }
  }
}
