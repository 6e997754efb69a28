/*
 * Runs one save in the background: resolves the map style, loads the object when the target is
 * one, works out the bounds, then hands off to OfflineRegionDownloader, which reports back through
 * this task as its RegionCallback and asks isCancelled. Each report goes through publish, which
 * replaces the volatile state and queues it for onProgressUpdate on the main thread. ooiId,
 * regionId and title fill in as the run goes on and are copied into every state built after that.
 * Exactly one of onPostExecute or onCancelled ends the run and hands the final state, named by
 * title, to the callback.
 */
package com.zendelix.showcase.offline;

import android.content.Context;
import android.os.AsyncTask;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.R;
import com.zendelix.showcase.framework.Logger2;
import com.zendelix.showcase.data.repository.MapStyleStore;
import com.zendelix.showcase.geo.BoundingBoxConverter;
import com.zendelix.showcase.map.style.MapCatalog;
import com.zendelix.showcase.map.style.MapStyleUrl;

import java.util.concurrent.ExecutionException;

/**
 * Saves a map area, or an object with the map area around it, for offline use: loads what is
 * needed, then downloads the region through OfflineRegionDownloader. Parameters: the id of the
 * offline map to update (or null), then the bounds and the zoom limit (-1 for none) of a map
 * area, or the object's id and whether to save its media.
 */
public class OfflineDownloadTask extends AsyncTask<Object, DownloadState, OfflineDownloadTask.DownloadResult>
        implements RegionCallback<OfflineRegion> {

    /**
     * Picks how params[1] and params[2] are read in doInBackground, and is copied into every
     * state.
     */
    public enum TargetType {
        MAP,
        OOI
    }

    /**
     * DOWNLOAD_CANCELLED from doInBackground is handled by onCancelled, the same as a cancel() of
     * the task.
     */
    public enum DownloadResult {
        DOWNLOAD_SUCCESS,
        DOWNLOAD_FAILED,
        DOWNLOAD_CANCELLED
    }

    /**
     * Called from onProgressUpdate, onPostExecute and onCancelled, which AsyncTask runs on the
     * main thread; each run ends with only one of onSuccess, onCancelled or onFailure.
     */
    public interface Callback {
        void onProgress(DownloadState state);

        void onSuccess(DownloadState state);

        void onCancelled(DownloadState state);

        void onFailure(DownloadState state);
    }

    /** The map saved around an object reaches this far beyond it on every side. */
    private static final long OOI_AREA_PADDING_METERS = 1000;

    private final OAX oax;
    private final Context context;
    private final TargetType targetType;
    private Callback callback;

    /**
     * Volatile because publish writes it on the background thread while getState may read it from
     * the main thread.
     */
    private volatile DownloadState state;
    private String ooiId;
    private Long regionId;
    private String title;

    public OfflineDownloadTask(OAX oax, TargetType targetType) {
        this.oax = oax;
        this.context = oax.getContext().getApplicationContext();
        this.targetType = targetType;
        this.title = context.getString(R.string.preparing_download);
        // Progress -1 marks an indeterminate state, so a caller reading getState before any report
        // sees that nothing is counted yet.
        this.state = newState(context.getString(R.string.preparing_download), -1);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** The last reported state. */
    public DownloadState getState() {
        return state;
    }

    @Override
    protected DownloadResult doInBackground(Object... params) {
        // A null id means a new save; sync() blocks, which is allowed here off the main thread.
        String offlineMapId = (String) params[0];
        OfflineMap existingMap = offlineMapId != null
                ? RepositoryManager.instance(context).getOfflineMaps().load(offlineMapId).sync() : null;

        // The catalog is whatever the store holds now; while it is null the style stays null and
        // the run fails.
        MapCatalog catalog = MapStyleStore.getCatalog(context).getValue();
        MapStyleUrl mapStyleUrl = null;
        if (catalog != null) {
            // Updating a saved map keeps that map's own style and name; otherwise the catalog's
            // current style is used.
            mapStyleUrl = existingMap != null && existingMap.getMapConfig() != null
                    ? catalog.getMapStyleUrl(context, existingMap.getMapConfig().getName(), existingMap.getMapConfig().getStyle())
                    : catalog.styleFor(context);
        }
        // Without an offline style URL nothing can be fetched; the failure then keeps the last
        // progress, here -1.
        if (mapStyleUrl == null || mapStyleUrl.getOfflineStyleUrl() == null) {
            return DownloadResult.DOWNLOAD_FAILED;
        }

        OoiDetailed ooi = null;
        LatLngBounds bounds;
        Integer maxZoom = null;
        if (targetType == TargetType.OOI) {
            ooiId = (String) params[1];
            // Published only after ooiId is set, so this state already carries the object's id.
            publish(context.getString(R.string.preparing_download), -1);
            ooi = oax.contents().loadOoi(ooiId).sync();
            if (ooi == null || ooi.getPoint() == null) {
                return DownloadResult.DOWNLOAD_FAILED;
            }
            // Replaces the placeholder title, so the success or failure message names the object.
            title = ooi.getTitle();
            if ((Boolean) params[2]) {
                saveImages(ooi);
            }
            // A single point grown by the padding, so the box reaches 1000 m past the object on
            // each side.
            bounds = BoundingBoxConverter.toLatLngBounds(BoundingBox.builder()
                    .points(CollectionUtils.wrap(ooi.getPoint()))
                    .padding(OOI_AREA_PADDING_METERS)
                    .build());
        } else {
            bounds = (LatLngBounds) params[1];
            int zoomLimit = (Integer) params[2];
            // A limit of 14 stays 14, while 0 or -1 becomes null, which the downloader gets as no
            // zoom limit.
            maxZoom = zoomLimit > 0 ? zoomLimit : null;
            title = context.getString(R.string.offline_map_area);
        }
        // Checked once here; during the download the downloader asks isCancelled itself.
        if (isCancelled()) {
            return DownloadResult.DOWNLOAD_CANCELLED;
        }

        publish(context.getString(R.string.map_save_offline_in_progress), -1);
        OfflineRegionDownloader downloader = new OfflineRegionDownloader(context, this);
        return downloader.download(mapStyleUrl, bounds, maxZoom, existingMap, ooi);
    }

    /** Puts the object's images into the image cache, so that they show without a connection. */
    private void saveImages(OoiDetailed ooi) {
        // Cancellation is checked between images; an image that fails is logged and skipped and
        // does not fail the save, and get() blocks until each one is cached.
        for (Image image : ooi.getImages()) {
            if (isCancelled()) {
                return;
            }
            try {
                OAGlide.with(context).downloadOnly().load(OAImage.builder(image).build()).submit().get();
            } catch (ExecutionException | InterruptedException e) {
                Logger2.log(OfflineDownloadTask.class.getName(), "Image " + image.getId() + " not saved: " + e);
            }
        }
    }

    @Override
    public void onRegionReady(OfflineRegion region) {
        // Kept so every following state carries the region's id; 0 marks the switch to counted
        // progress.
        regionId = region.getID();
        publish(context.getString(R.string.map_save_offline_in_progress), 0);
    }

    @Override
    public void onProgress(long requiredResourceCount, long completedResourceCount, long completedResourceSize) {
        // The multiplication comes first in long arithmetic, so 250 of 1000 gives 25 rather than
        // 0; with no count known yet the progress is -1.
        int percent = requiredResourceCount > 0 ? (int) (100 * completedResourceCount / requiredResourceCount) : -1;
        publish(context.getString(R.string.map_save_offline_in_progress), percent);
    }

    private void publish(String text, int progress) {
        // The field is set before publishing, so getState already agrees with the queued update.
        state = newState(text, progress);
        publishProgress(state);
    }

    private DownloadState newState(String text, int progress) {
        // A snapshot of the current ooiId, regionId and title; later changes to them do not reach
        // states built before.
        return new DownloadState(targetType, ooiId, regionId, title, null, text, text, progress);
    }

    @Override
    protected void onProgressUpdate(DownloadState... states) {
        if (callback != null) {
            // AsyncTask may deliver several queued states at once; only the newest is passed on.
            callback.onProgress(states[states.length - 1]);
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == DownloadResult.DOWNLOAD_SUCCESS) {
            // The success state always shows 100, whatever the last report was.
            state = newState(context.getString(R.string.map_save_offline_success, title), 100);
            if (callback != null) {
                callback.onSuccess(state);
            }
        } else if (result == DownloadResult.DOWNLOAD_CANCELLED) {
            onCancelled(result);
        } else {
            // A failure keeps the progress reached so far, so the caller can show where it
            // stopped.
            state = newState(context.getString(R.string.map_save_offline_failed, title), state.getProgress());
            if (callback != null) {
                callback.onFailure(state);
            }
        }
    }

    @Override
    protected void onCancelled(DownloadResult result) {
        // Reached from AsyncTask after cancel() or from onPostExecute; the last progress is kept
        // as in a failure.
        state = newState(context.getString(R.string.map_save_offline_cancelled, title), state.getProgress());
        if (callback != null) {
            callback.onCancelled(state);
        }
    }
}
