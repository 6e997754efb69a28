/*
 * Builds a flat list of rows from a map catalog and binds each row to a view holder chosen by its
 * item type. setCatalog rebuilds the list: a header and the base map rows, then, for the map
 * behind the catalog's current style, headed sections of its styles, overlays and activity layers.
 * Rows store no selection; isSelected asks the catalog for its current style on every bind. Taps
 * go to onItemClicked, which changes the style through MapStyleManager and refreshes the rows, or
 * hands locked rows to the listener. setCatalog must run before any tap, since the tap paths read
 * the catalog directly.
 */
package com.zendelix.showcase.map.items;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.project.map.ActivityLayer;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.project.map.PayFeature;
import com.zendelix.showcase.billing.ActivityViewState;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.header.BaseViewHolder;
import com.zendelix.showcase.map.style.MapCatalog;
import com.zendelix.showcase.map.style.MapStyleManager;
import com.zendelix.showcase.map.style.MapStyleUrl;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the map layer sheet: a header, then one row per base map of the catalog; then the
 * styles, the overlays and the activity layers of the chosen map. A tap on an unlocked map chooses it, a tap on a style
 * chooses the style, a tap on an overlay or an unlocked activity layer shows or hides it; a tap on
 * a locked map or activity layer hands the pro or pay feature to the listener.
 */
public class MapLayerAdapter extends RecyclerView.Adapter<BaseViewHolder<MapLayerItem>> {

  /** What the sheet does for the rows' requests. */
  public interface MapLayerListener {

    /**
     * Called with true after a tap on a locked row that has no pay feature.
     */
    void onDismissRequest(boolean startPro);

    /**
     * Receives the tapped row's pro type.
     */
    void onProFeatureClicked(int source);

    void onKnowledgePageRequested(String url);

    void onPayFeatureClicked(PayFeature feature);
  }

  /**
   * Supplies the context, the strings and the Glide request manager for every row.
   */
  private final BaseDialogFragment navigator;
  private final ActivityViewState activityViewState;
  private final MapLayerListener listener;
  private final List<MapLayerItem> items = new ArrayList<>();
  /**
   * Null until setCatalog runs; isSelected treats null as nothing selected.
   */
  private MapCatalog catalog;

  public MapLayerAdapter(BaseDialogFragment navigator, ActivityViewState activityViewState, MapLayerListener listener) {
    this.navigator = navigator;
    this.activityViewState = activityViewState;
    this.listener = listener;
  }

  /**
   * Clears and refills all rows, so it also serves as the refresh after a base map changes.
   */
  public void setCatalog(MapCatalog catalog) {
    this.catalog = catalog;
    items.clear();
    items.add(new HeaderItem(R.string.map));
    for (BaseMap baseMap : catalog.getLayers()) {
      BaseMapItem item = new BaseMapItem(catalog, baseMap);
      // Maps of pro types 1 and 2 need a membership, maps with a pay feature a purchase.
      item.setUnlocked(item.getProType() != 1 && item.getProType() != 2 && item.getPayFeature() == null);
      items.add(item);
    }
    // Without a current style, only the header and the base map rows are built.
    MapStyleUrl chosen = catalog.getStyle(navigator.requireContext());
    BaseMap baseMap = chosen != null ? chosen.getBaseMap() : null;
    // A single style offers no choice, so the styles section appears only for two or more.
    if (baseMap != null && baseMap.getStyles().size() > 1) {
      items.add(new HeaderItem(R.string.map_layers_styles));
      for (int i = 0; i < baseMap.getStyles().size(); i++) {
        BaseMapStyle.Name name = baseMap.getStyles().get(i).getStyleName();
        items.add(new MapStyleItem(name.mRawValue, navigator.getString(styleTitle(name)), null, baseMap.getStyleFile(), null, i));
      }
    }
    if (baseMap != null && !baseMap.getOverlays().isEmpty()) {
      items.add(new HeaderItem(R.string.map_layers_overlays));
      for (BaseMapOverlay overlay : baseMap.getOverlays()) {
        // Every overlay row carries the base map's pro feature rather than one of its own.
        items.add(new AdditionalLayerItem(overlay.getOverlayName().mRawValue, navigator.getString(overlayTitle(overlay.getOverlayName())),
          null, null, null, baseMap.getProFeature()));
      }
    }
    if (baseMap != null && !baseMap.getActivityLayers().isEmpty()) {
      items.add(new HeaderItem(R.string.activities));
      for (ActivityLayer layer : baseMap.getActivityLayers()) {
        ActivityLayerItem item = new ActivityLayerItem(layer.getName(), layer.getTitle(), layer.getSubtitle(), layer.getHelpKey(),
          layer.getIconUrl(), layer.getProFeature());
        // Like maps, activity layers of pro types 1 and 2 need a membership.
        item.setUnlocked(item.getProType() != 1 && item.getProType() != 2);
        items.add(item);
      }
    }
    // The whole list was replaced, so no finer change notification applies.
    notifyDataSetChanged();
  }

  /**
   * Any name other than WINTER or HYBRID, including new ones, gets the summer title.
   */
  private static int styleTitle(BaseMapStyle.Name name) {
    switch (name) {
      case WINTER:
        return R.string.map_style_winter;
      case HYBRID:
        return R.string.map_style_hybrid;
      default:
        return R.string.map_style_summer;
    }
  }

  /**
   * Any name not listed falls through to the buddy beacon title.
   */
  private static int overlayTitle(BaseMapOverlay.Name name) {
    switch (name) {
      case WEBCAM:
        return R.string.webcam;
      case IMAGES:
        return R.string.images;
      case ALERTS:
        return R.string.map_overlay_alerts;
      case AVALANCHE_INFO:
        return R.string.avalanche_report;
      default:
        return R.string.map_buddybeacon;
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    // The view type is the item type's ordinal, which onCreateViewHolder compares against each
    // type in turn.
    return items.get(position).getItemType().getViewType();
  }

  @NonNull
  @Override
  public BaseViewHolder<MapLayerItem> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    if (viewType == MapLayerItem.ItemType.HEADER.getViewType()) {
      return HeaderItem.create(parent.getContext(), OAGlide.with(navigator), parent);
    } else if (viewType == MapLayerItem.ItemType.STYLE.getViewType()) {
      return MapStyleItem.create(parent.getContext(), OAGlide.with(navigator), parent, navigator, activityViewState);
    } else if (viewType == MapLayerItem.ItemType.ADDITIONAL_LAYER.getViewType()) {
      return AdditionalLayerItem.create(parent.getContext(), OAGlide.with(navigator), parent, navigator, activityViewState);
    } else if (viewType == MapLayerItem.ItemType.ACTIVITY_LAYER.getViewType()) {
      return ActivityLayerItem.create(parent.getContext(), OAGlide.with(navigator), parent, navigator, activityViewState);
    }
    // BASE_MAP rows, and any type not matched above, get a base map holder.
    return BaseMapItem.create(parent.getContext(), OAGlide.with(navigator), parent, navigator, activityViewState);
  }

  @Override
  public void onBindViewHolder(@NonNull BaseViewHolder<MapLayerItem> holder, int position) {
    MapLayerItem item = items.get(position);
    holder.bind(item);
    // Selection is worked out at bind time from the catalog's current style, never stored in the
    // row.
    holder.bindSelection(item, isSelected(item));
    // Headers get no click listener, so taps on them do nothing.
    if (item.getItemType() != MapLayerItem.ItemType.HEADER) {
      holder.itemView.setOnClickListener(view -> onItemClicked(item));
    }
  }

  /**
   * For example, a style row with id "winter" counts as selected only while the current style's
   * base map style name has that raw value.
   */
  private boolean isSelected(MapLayerItem item) {
    MapStyleUrl style = catalog != null ? catalog.getStyle(navigator.requireContext()) : null;
    if (style == null) {
      return false;
    }
    switch (item.getItemType()) {
      case STYLE:
        return style.getBaseMapStyleName() != null && item.getId().equals(style.getBaseMapStyleName().mRawValue);
      case ADDITIONAL_LAYER:
        return style.getOverlayNames().contains(overlayName(item));
      case ACTIVITY_LAYER:
        return style.getActivityLayers().contains(item.getId());
      default:
        // Base map rows, the only remaining type, match by the name of the style's base map.
        return item.getId().equals(style.getBaseMap().getName());
    }
  }

  /**
   * Searches every overlay name for the row's id; returns null when none matches.
   */
  private static BaseMapOverlay.Name overlayName(MapLayerItem item) {
    for (BaseMapOverlay.Name name : BaseMapOverlay.Name.values()) {
      if (name.mRawValue.equals(item.getId())) {
        return name;
      }
    }
    return null;
  }

  /**
   * The order matters: style and overlay rows act whatever their lock, activity layers only when
   * unlocked, and every other unlocked row is a base map; locked rows try the pay feature before
   * the pro path.
   */
  private void onItemClicked(MapLayerItem item) {
    if (!item.isEnabled()) {
      return;
    }
    MapStyleManager manager = MapStyleManager.getInstance(navigator.requireContext());
    if (item.getItemType() == MapLayerItem.ItemType.STYLE) {
      // Keeps the current base map and switches only its style.
      manager.applyBaseMap(catalog, catalog.getStyle(navigator.requireContext()).getBaseMap().getName(), BaseMapStyle.Name.from(item.getId()));
      notifyDataSetChanged();
    } else if (item.getItemType() == MapLayerItem.ItemType.ADDITIONAL_LAYER) {
      // Toggles: a selected overlay is hidden, an unselected one shown.
      manager.setOverlay(catalog, overlayName(item), !isSelected(item));
      notifyDataSetChanged();
    } else if (item.getItemType() == MapLayerItem.ItemType.ACTIVITY_LAYER && item.isUnlocked()) {
      manager.setActivityLayer(item.getId(), !isSelected(item));
      notifyDataSetChanged();
    } else if (item.isUnlocked()) {
      // A null style name is passed, and setCatalog rebuilds the rows because the styles, overlays
      // and activity layers depend on the chosen map.
      manager.applyBaseMap(catalog, item.getId(), null);
      setCatalog(catalog);
    } else if (item.getPayFeature() != null) {
      listener.onPayFeatureClicked(item.getPayFeature());
    } else {
      // The pro path also closes the sheet, with startPro set to true.
      listener.onProFeatureClicked(item.getProType());
      listener.onDismissRequest(true);
    }
  }
}
