/*
 * Lets the user frame an area of the map, shows the estimated download size for it and starts a
 * background service that saves that area for offline use. Size updates start from the saving
 * view's rectangle (on first layout, on resume, on rectangle changes and on camera moves) and go
 * through onSavingRectChanged, updateDownloadSizes, getClampedBounds and estimateTileCount into
 * the button labels. A download click goes either through a membership check or straight to
 * startSaveService, which uses the same clamped bounds plus an optional zoom limit from
 * computeMaxZoom. The fragment listens to map events only between onStart and onStop.
 */
package com.zendelix.showcase.offline;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.R;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.map.MapTile;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.AnalyticsTracker;
import com.zendelix.showcase.UserManager;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.billing.ConnectivityHelper;
import com.zendelix.showcase.dialogs.FragmentLauncher;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.geo.LocationConverter;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.map.FollowMode;
import com.zendelix.showcase.map.MapBoxFragment.MapInteraction;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapFragment.MapEvent;
import com.zendelix.showcase.map.MapFragment.MapListener;
import com.zendelix.showcase.map.style.MapLayer;
import com.zendelix.showcase.map.style.MapStyleUrl;
import com.zendelix.showcase.map.style.RasterLayer;
import com.zendelix.text.LocaleProvider;
import com.zendelix.text.TextBuilder;
import com.zendelix.conversion.MapSizeUtils;

import java.util.List;

import kotlin.Unit;

public class OfflineMapSavingFragment extends ModuleFragment implements MapListener {

  /**
   * Creates the fragment with its toolbar title passed in the arguments bundle under
   * "module_title_id".
   */
  @NonNull
  public static OfflineMapSavingFragment onAddClicked() {

    Bundle args = new Bundle();
    args.putInt("module_title_id", R.string.map_save_offline_title);

    OfflineMapSavingFragment f = new OfflineMapSavingFragment();
    f.setArguments(args);

    return f;
  }

  /**
   * Overlay on the map that holds the rectangle to save and reports its changes; its absolute
   * rectangle is turned into map bounds for both sizing and saving.
   */
  private MapSavingView savingView;
  private StandardButton fullDownloadButton;
  /**
   * Offered only when the map style has dynamic layers; it requests a download capped at the zoom
   * from computeMaxZoom.
   */
  private StandardButton essentialDownloadButton;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    ViewBinder viewBinder = ViewBinder.inflate(com.zendelix.showcase.R.layout.fragment_map_saving, inflater, container);

    setupToolbar((Toolbar) viewBinder.findView(com.zendelix.showcase.R.id.toolbar));

    savingView = (MapSavingView) viewBinder.findView(com.zendelix.showcase.R.id.map_saving_view);
    savingView.setOnSavingRectChangedListener(this::onSavingRectChanged);

    fullDownloadButton = (StandardButton) viewBinder.findView(com.zendelix.showcase.R.id.btn_download_full);
    essentialDownloadButton = (StandardButton) viewBinder.findView(com.zendelix.showcase.R.id.btn_download_essential);

    fullDownloadButton.setOnClickListener(this::onDownloadClicked);
    essentialDownloadButton.setOnClickListener(this::onDownloadClicked);
    // Starts hidden; updateEssentialVisibility and updateDownloadSizes reveal it once the style is
    // known to have dynamic layers.
    essentialDownloadButton.setVisibility(View.GONE);

    withMapInteraction(this::updateEssentialVisibility);

    // Before the first layout the rectangle has zero size and onSavingRectChanged ignores it, so
    // the sizes are first computed here, just before the first draw. The listener removes itself
    // so it runs once, and returning false cancels that one drawing pass.
    savingView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        onSavingRectChanged(savingView.getAbsoluteSavingRect());
        savingView.getViewTreeObserver().removeOnPreDrawListener(this);
        return false;
      }
    });

    View root = viewBinder.getRoot();
    onViewAttached(root);
    return root;
  }

  /**
   * Only ever shows the button; hiding it again is left to updateDownloadSizes.
   */
  private void updateEssentialVisibility(@NonNull MapInteraction mapInteraction) {
    if (mapInteraction.getProviderInfo().hasDynamicLayers()) {
      essentialDownloadButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns the highest raster zoom minus zoomDiff, which is 1 plus the configured number of
   * skipped levels. Example: 2 skipped levels and raster sources with max zoom 16 and 18 give
   * zoomDiff 3 and a result of 15. Without a context only one level is dropped. Since maxZoom
   * starts at 0, the result is 0 when there are no dynamic layers or raster sources, and it never
   * goes below 0.
   */
  private int computeMaxZoom(@NonNull MapInteraction mapInteraction) {
    int zoomDiff = 1;
    Context context = getContext();
    if (context != null) {
      zoomDiff += context.getResources().getInteger(com.zendelix.showcase.R.integer.number_of_zoom_levels_to_skip_for_essential_download);
    }

    MapStyleUrl mapStyleUrl = mapInteraction.getProviderInfo();

    int maxZoom = 0;
    boolean hasDynamic = mapStyleUrl != null && mapStyleUrl.hasDynamicLayers();

    if (hasDynamic) {
      List<? extends MapLayer> mapLayers = mapStyleUrl.getLayers();
      for (MapLayer layer : mapLayers) {
        if (layer.getKind() == MapLayer.LayerKind.RASTER && layer instanceof RasterLayer) {
          List<? extends RasterLayer.RasterSource> sources = ((RasterLayer) layer).getSources();
          for (RasterLayer.RasterSource rasterSource : sources) {
            maxZoom = Math.max(maxZoom, rasterSource.getMaxZoom() - zoomDiff);
          }
        }
      }
    }

    return maxZoom;
  }

  private void onDownloadClicked(View button) {
    withMapInteraction(mapInteraction -> startDownload(button, mapInteraction));
  }

  private void startDownload(View button, @NonNull MapInteraction mapInteraction) {
    // With the boolean resource false, the download waits for the membership check; otherwise it
    // starts at once. In both paths nothing is saved unless the map is in hybrid view.
    if (!getResources().getBoolean(R.bool.destination_app__enabled)) {
      FragmentLauncher.requireMembership(
          this,
          permission -> onDownloadPermission(mapInteraction, button, permission));
    } else {
      if (mapInteraction.isHybridView()) {
        // A null level means no zoom limit is sent to the service, which is the case for the full
        // download button.
        Integer maxLevel = button == essentialDownloadButton ? computeMaxZoom(mapInteraction) : null;
        startSaveService(mapInteraction, savingView.getAbsoluteSavingRect(), maxLevel);
      }
    }
  }

  /**
   * Returns null as the Kotlin Unit result of the callback. Saving goes ahead if permission was
   * granted or a map provider is present. Otherwise, only while online, the screen closes, the
   * event is tracked and the community screen opens; offline, nothing happens.
   */
  private Unit onDownloadPermission(@NonNull MapInteraction mapInteraction, View button, Boolean granted) {
    if (granted || mapInteraction.hasMapProvider()) {
      if (mapInteraction.isHybridView()) {
        Integer maxLevel = button == essentialDownloadButton ? computeMaxZoom(mapInteraction) : null;
        startSaveService(mapInteraction, savingView.getAbsoluteSavingRect(), maxLevel);
      }
    } else {
      if (ConnectivityHelper.isConnected(requireContext())) {
        navigateBack();
        AnalyticsTracker.track(AnalyticsTracker.AnalyticsEvent.OFFLINE_DOWNLOAD);
        AnalyticsTracker.trackConversion(AnalyticsTracker.AnalyticsEvent.OFFLINE_DOWNLOAD);
        NavigationActions.showCommunityDefault(this);
      }
    }
    return null;
  }

  @Override
  public void onStart() {
    super.onStart();
    getMapHost().addListener(this);
    // Adding here and removing in onStop means map events only reach this fragment while it is
    // started; each start also turns the map back to north.
    withMapInteraction(MapInteraction::resetToNorth);
  }

  @Override
  public void onStop() {
    super.onStop();
    getMapHost().removeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Sizes are recomputed on resume because the map may have changed while the screen was away.
    onSavingRectChanged(savingView.getAbsoluteSavingRect());
  }

  @Override
  public void onMapEvent(MapFragment fragment, @NonNull MapEvent event) {
    // The availability events enable or disable only the full download button; a camera move
    // changes which area lies under the rectangle, so the sizes are recomputed.
    switch (event) {
      case OFFLINE_SAVING_AVAILABLE:
        fullDownloadButton.setEnabled(true);
        break;
      case OFFLINE_SAVING_UNAVAILABLE:
        fullDownloadButton.setEnabled(false);
        break;
      case CAMERA_CHANGED:
        onSavingRectChanged(savingView.getAbsoluteSavingRect());
        break;
    }
  }

  /**
   * This and the other empty listener callbacks leave these map events unhandled; the screen
   * reacts only to those in onMapEvent.
   */
  @Override
  public void onLocationUpdated(MapFragment mapFragment, Location updatedLocation) {
  }

  @Override
  public void onTrackingModeChanged(MapFragment fragment, FollowMode followMode) {
  }

  @Override
  public void onSnippetTapped(MapFragment fragment, OoiSnippet ooiSnippet) {
  }

  @Override
  public void onSegmentTapped(MapFragment fragment, Segment segment, LatLng latLng) {
  }

  @Override
  public boolean onSnippetLongPressed(MapFragment fragment, OoiSnippet ooiSnippet, LatLng latLng) {
    return false;
  }

  @Override
  public void onSegmentLongPressed(MapFragment fragment, Segment segment, LatLng latLng) {
  }

  @Override
  public void onMultipleSnippetsLongPressed(MapFragment fragment, LatLng latLng, List<OoiSnippet> list) {
  }

  /* Internal */

  private void onSavingRectChanged(@NonNull Rect savingRect) {
    // A zero width or height means the view is not laid out yet, and bounds for an empty rectangle
    // would give no useful size.
    if (savingRect.height() == 0 || savingRect.width() == 0) {
      return;
    }

    withMapInteraction(mapInteraction -> updateDownloadSizes(savingRect, mapInteraction));
  }

  /**
   * Both sizes stay 0 when no bounds can be found, and setDownloadButtonText then shows the plain
   * download title. With dynamic layers the estimate starts from a fixed allowance of 1000 tiles
   * and adds, for each non-raster layer, twice the tile count for zooms 1 to 14. Raster sources
   * add their full zoom range to the full estimate and one level fewer to the basic one.
   */
  private void updateDownloadSizes(@NonNull Rect savingRect, @NonNull MapInteraction mapInteraction) {
    LatLngBounds saveBounds = getClampedBounds(mapInteraction, savingRect);
    long advancedDownloadSize = 0;
    long basicDownloadSize = 0;

    boolean hasDynamic = false;
    if (saveBounds != null) {
      MapStyleUrl baseStyle = mapInteraction.getProviderInfo();

      hasDynamic = baseStyle != null && baseStyle.hasDynamicLayers();

      if (hasDynamic) {

        long tileCount = 1000L;
        long rasterTileCount = 0L;
        long baseTileCount = 0L;

        List<? extends MapLayer> mapLayers = baseStyle.getLayers();
        for (MapLayer layer : mapLayers) {
          if (layer.getKind() == MapLayer.LayerKind.RASTER && layer instanceof RasterLayer) {
            List<? extends RasterLayer.RasterSource> rasterSources = ((RasterLayer) layer).getSources();
            for (RasterLayer.RasterSource rasterSource : rasterSources) {
              rasterTileCount += estimateTileCount(saveBounds, rasterSource.getMinZoom(), rasterSource.getMaxZoom());
              // The basic estimate stops one zoom level below the source's maximum.
              baseTileCount += estimateTileCount(saveBounds, rasterSource.getMinZoom(), rasterSource.getMaxZoom() - 1);
            }
          } else {
            tileCount += estimateTileCount(saveBounds, 1, 14) * 2;
          }
        }

        // estimated bytes per tile: 10 kB for non-raster tiles, 25 kB for raster tiles
        long otherDownloadSize = tileCount * 10 * 1000;
        advancedDownloadSize = rasterTileCount * 25 * 1000 + otherDownloadSize;
        basicDownloadSize = otherDownloadSize + baseTileCount * 25 * 1000;

      } else {
        long tileCount = estimateTileCount(saveBounds, 1, 14);
        // Example: 50 tiles for zooms 1 to 14 give (50 * 2 + 1000) * 10 * 1000 = 11,000,000 bytes.
        advancedDownloadSize = (tileCount * 2 + 1000) * 10 * 1000;
      }
    }

    // Visibility is switched both ways here, following the current style, since a style change can
    // add or remove dynamic layers.
    if (hasDynamic) {
      if (essentialDownloadButton.getVisibility() != View.VISIBLE) {
        essentialDownloadButton.setVisibility(View.VISIBLE);
      }
      setDownloadButtonText(fullDownloadButton, R.string.topomap_advanced_download_with_estimated_size, advancedDownloadSize);
      setDownloadButtonText(essentialDownloadButton, R.string.topomap_basic_download_with_estimated_size, basicDownloadSize);
    } else {
      if (essentialDownloadButton.getVisibility() != View.GONE) {
        essentialDownloadButton.setVisibility(View.GONE);
      }
      setDownloadButtonText(fullDownloadButton, R.string.map_download_with_estimated_size, advancedDownloadSize);
    }
  }

  /**
   * Rounds the size up to a whole multiple of the density scale before formatting. Example: if the
   * scale were 1,000,000, then 11,200,000 bytes becomes ceil(11.2) = 12, shown as 12,000,000
   * bytes. A size of 0 or less shows the plain download title.
   */
  private void setDownloadButtonText(@NonNull StandardButton button, @StringRes int res, long sizeInBytes) {
    if (sizeInBytes > 0) {
      double scale = MapSizeUtils.getInstance().getDensityScale(5.0);
      long roundedDownloadSize = (long) (Math.ceil(sizeInBytes / scale) * scale);
      button.setText(TextBuilder.from(requireContext(), res)
          .append(OoiFormatter.create(requireContext())
              .getDataSizeFormatter().format(roundedDownloadSize))
          .build());
    } else {
      button.setText(R.string.button_title_download);
    }
  }

  /**
   * For each zoom from fromZoom to toZoom, both included, the south-west and north-east corners
   * are turned into tiles and every tile in the rectangle between them is counted. Min and max
   * make the result independent of the direction the tile axes run. Example: corner tiles (10, 20)
   * and (12, 21) count 3 * 2 = 6. If fromZoom is greater than toZoom the result is 0.
   */
  private long estimateTileCount(LatLngBounds bounds, int fromZoom, int toZoom) {
    long result = 0;
    for (int zoom = fromZoom; zoom <= toZoom; zoom++) {
      LatLng lth = new LatLng(bounds.getLatSouth(), bounds.getLonWest());
      LatLng rbh = new LatLng(bounds.getLatNorth(), bounds.getLonEast());

      MapTile lt = MapTile.from(LocationConverter.convert(lth), zoom);
      MapTile rb = MapTile.from(LocationConverter.convert(rbh), zoom);

      int minX = Math.min(lt.getX(), rb.getX());
      int minY = Math.min(lt.getY(), rb.getY());

      int maxX = Math.max(lt.getX(), rb.getX());
      int maxY = Math.max(lt.getY(), rb.getY());

      int count = (maxX - minX + 1) * (maxY - minY + 1);
      result += count;
    }
    return result;
  }

  /**
   * Returns null when the map has no bounds for the rectangle or there is no user manager. If the
   * user has no bounding box, the visible bounds are returned unchanged. Otherwise each edge is
   * moved inward to the user's box. Example: a visible longitude of -10 to 10 and a box of -5 to
   * 20 give -5 to 10.
   */
  private LatLngBounds getClampedBounds(MapInteraction mapInteraction, Rect savingRect) {
    LatLngBounds bounds = mapInteraction.getBoundsForRect(savingRect);

    if (bounds == null) {
      return null;
    }

    UserManager user = OAApplication.getUserManager(getContext());
    if (user == null) {
      return null;
    }

    BoundingBox current = user.getBoundingBox();
    if (current == null) {
      return bounds;
    }
    double minLat = bounds.getLatSouth();
    double maxLat = bounds.getLatNorth();
    double minLng = bounds.getLonWest();
    double maxLng = bounds.getLonEast();

    minLng = Math.max(minLng, current.getSouthWest().getLongitude());
    maxLng = Math.min(maxLng, current.getNorthEast().getLongitude());
    minLat = Math.max(minLat, current.getSouthWest().getLatitude());
    maxLat = Math.min(maxLat, current.getNorthEast().getLatitude());

    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    // The bounds are built from the clamped north-east and south-west corners.
    return boundsBuilder.include(new LatLng(maxLat, maxLng)).include(new LatLng(minLat, minLng)).build();
  }

  private void startSaveService(@NonNull MapInteraction mapInteraction, @NonNull Rect savingRect,
      Integer maxZoom) {
    // Without bounds there is nothing to save, so the loading indicator is cleared and the call
    // ends.
    LatLngBounds saveBounds = getClampedBounds(mapInteraction, savingRect);

    if (saveBounds == null) {
      getDialogs().hideLoading();
      return;
    }

    Context context = getActivity();
    if (context == null || getContext() == null) {
      return;
    }

    Intent intent = new Intent(context, SaveOfflineService.class);
    // The service reads the area and the optional zoom cap from these extras; the cap is added
    // only when a limit was computed.
    intent.putExtra("lat_lng_bounds", saveBounds);
    if (maxZoom != null) {
      intent.putExtra("max_zoom_limit", maxZoom);
    }

    context.startService(intent);
    getDialogs().hideLoading();
    // Once the service is started, the offline dialog screen opens on top.
    getContext().startActivity(IntentFactory.createOfflineDialogIntent(getContext()));
  }

  /**
   * Also ignored here; the remaining callbacks do nothing, return false, or return null so that no
   * custom info window is supplied.
   */
  @Override
  public void onMultipleSnippetsTapped(MapFragment mapFragment, LatLng latLng, List<OoiSnippet> list) {

  }

  @Override
  public void onSnippetInfoClicked(MapFragment fragment, OoiSnippet ooiSnippet) {

  }

  @Override
  public boolean onMapClicked(MapFragment mapFragment, LatLng latLng) {
    return false;
  }

  @Override
  public void onMapStyleChanged(MapFragment fragment, boolean isLoading) {

  }

  @Override
  public View createInfoWindow(MapFragment fragment, String markerId, Marker marker) {
    return null;
  }

  @Override
  public View createSnippetInfoWindow(MapFragment fragment, OoiSnippet ooiSnippet) {
    return null;
  }

  @Override
  public void onMarkerInfoClicked(MapFragment fragment, String markerId, Marker marker) {

  }

  @Override
  public void onMarkerLongClicked(MapFragment fragment, String markerId, Marker marker) {

  }

  @Override
  public void onSnippetSelected(MapFragment fragment, OoiSnippet ooiSnippet) {

  }

  @Override
  public void onMarkerClicked(MapFragment fragment, String markerId, Marker marker) {

  }

  @Override
  public void onSnippetDismissed(MapFragment fragment, OoiSnippet ooiSnippet) {

  }

  @Override
  public void onSnippetDragged(MapFragment fragment, OoiSnippet ooiSnippet, LatLng latLng, LatLng latLng2) {

  }
}
