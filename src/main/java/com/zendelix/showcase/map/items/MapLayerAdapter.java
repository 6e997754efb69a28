package com.zendelix.showcase.map.items;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.project.map.BaseMap;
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
 * The rows of the map layer sheet: a header, then one row per base map of the catalog. A tap on
 * an unlocked map chooses it; a tap on a locked one hands the pro or pay feature to the listener.
 */
public class MapLayerAdapter extends RecyclerView.Adapter<BaseViewHolder<MapLayerItem>> {

  /** What the sheet does for the rows' requests. */
  public interface MapLayerListener {

    void onDismissRequest(boolean startPro);

    void onProFeatureClicked(int source);

    void onKnowledgePageRequested(String url);

    void onPayFeatureClicked(PayFeature feature);
  }

  private final BaseDialogFragment navigator;
  private final ActivityViewState activityViewState;
  private final MapLayerListener listener;
  private final List<MapLayerItem> items = new ArrayList<>();
  private MapCatalog catalog;

  public MapLayerAdapter(BaseDialogFragment navigator, ActivityViewState activityViewState, MapLayerListener listener) {
    this.navigator = navigator;
    this.activityViewState = activityViewState;
    this.listener = listener;
  }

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
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    return items.get(position).getItemType().getViewType();
  }

  @NonNull
  @Override
  public BaseViewHolder<MapLayerItem> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    if (viewType == MapLayerItem.ItemType.HEADER.getViewType()) {
      return HeaderItem.create(parent.getContext(), OAGlide.with(navigator), parent);
    }
    return BaseMapItem.create(parent.getContext(), OAGlide.with(navigator), parent, navigator, activityViewState);
  }

  @Override
  public void onBindViewHolder(@NonNull BaseViewHolder<MapLayerItem> holder, int position) {
    MapLayerItem item = items.get(position);
    holder.bind(item);
    holder.bindSelection(item, item.getId().equals(selectedBaseMap()));
    if (item.getItemType() != MapLayerItem.ItemType.HEADER) {
      holder.itemView.setOnClickListener(view -> onItemClicked(item));
    }
  }

  private String selectedBaseMap() {
    MapStyleUrl style = catalog != null ? catalog.getStyle(navigator.requireContext()) : null;
    return style != null ? style.getBaseMap().getName() : null;
  }

  private void onItemClicked(MapLayerItem item) {
    if (!item.isEnabled()) {
      return;
    }
    if (item.isUnlocked()) {
      MapStyleManager.getInstance(navigator.requireContext()).applyBaseMap(catalog, item.getId(), null);
      notifyDataSetChanged();
    } else if (item.getPayFeature() != null) {
      listener.onPayFeatureClicked(item.getPayFeature());
    } else {
      listener.onProFeatureClicked(item.getProType());
      listener.onDismissRequest(true);
    }
  }
}
