/*
 * Creates a Mapbox offline region for a bounding box and blocks the caller until its tiles are
 * downloaded, failed or cancelled. download first creates or updates the matching offline map
 * record in the backend repository, stores that record as region metadata and asks OfflineManager
 * to create the region. onCreate, onStatusChanged and the error callbacks then release a two-count
 * latch that lets download return. Progress and cancellation flow through RegionCallback, and
 * finish and cleanup tear down the local region and, for maps created by this run, the backend
 * record.
 */
package com.zendelix.showcase.offline;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.geo.BoundingBoxConverter;
import com.zendelix.showcase.geo.LocationFormatter;
import com.zendelix.showcase.framework.Logger2;
import com.zendelix.showcase.map.style.MapStyleUrl;
import com.zendelix.showcase.offline.OfflineDownloadTask.DownloadResult;

import com.zendelix.showcase.R;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

class OfflineRegionDownloader implements OfflineManager.CreateOfflineRegionCallback, OfflineRegion.OfflineRegionObserver {

    private final Context context;
    private final RegionCallback<OfflineRegion> callback;
    private final Handler handler;
    /**
     * Starts at two: one count is released when the region is created, the other when the download
     * reaches a final status. finish drains whatever remains.
     */
    private final CountDownLatch latch;

    private OfflineRegion offlineRegion;
    private DownloadResult result;
    private long downloadedTiles;
    /**
     * Last completed resource count and size seen in onStatusChanged, written to the backend
     * record after a successful download.
     */
    private long downloadedBytes;
    private String regionId;
    /**
     * Whether this run created the backend record rather than updating one; cleanup deletes the
     * backend record only when this is true.
     */
    private boolean newRegion;

    OfflineRegionDownloader(Context context, RegionCallback<OfflineRegion> callback) {
        this.context = context;
        this.latch = new CountDownLatch(2);
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
        this.downloadedTiles = 0;
        this.downloadedBytes = 0;
        // Defaults to true, but regionId stays null until download assigns it, so a cleanup before
        // then skips the backend delete.
        this.newRegion = true;
    }

    /**
     * Runs synchronously and blocks on the latch, so it must be called from a thread other than
     * the one delivering the Mapbox callbacks and the main-looper timer. Returns DOWNLOAD_FAILED
     * when a repository item, request or sync result is missing, otherwise the result set by the
     * callbacks.
     */
    public DownloadResult download(
            MapStyleUrl mapStyleUrl, LatLngBounds boundsGoogle, Integer maxLimit,
            OfflineMap existingMap, OoiDetailed ooi
    ) {
        // set zoom limit to global max zoom level if not set
        int zoomLimit = (maxLimit != null && maxLimit > 0) ? maxLimit :
                context.getResources().getInteger(R.integer.global_max_zoom_level);

        // region name: ooi title or formatted bounds
        String basicName = ooi != null ? ooi.getTitle() :
                LocationFormatter.format(context, BoundingBoxConverter.toBoundingBox(boundsGoogle));
        // Zoom spans 1 to zoomLimit: a maxLimit of null or 0 falls back to the global max zoom
        // resource, while 14 caps tiles at zoom 14. Display density is the pixel ratio.
        // buildMapBundle below receives the raw maxLimit, not zoomLimit.
        OfflineTilePyramidRegionDefinition regionDefinition = new OfflineTilePyramidRegionDefinition(
                mapStyleUrl.getOfflineStyleUrl(),
                boundsGoogle,
                1,
                zoomLimit,
                context.getResources().getDisplayMetrics().density
        );

        OfflineMapsRepository offlineMapsRepository = RepositoryManager.instance(context).getOfflineMaps();

        Bundle extras = OfflineUtils.buildMapBundle(mapStyleUrl, basicName, BoundingBoxConverter.toBoundingBox(boundsGoogle), maxLimit, ooi != null ?
                RelatedOoi.builder()
                        .id(ooi.getId())
                        .title(ooi.getTitle())
                        .type(ooi.getType())
                        .category(ooi.getCategory())
                        .build() : null);
        // check if there is a region available for this ooi
        OfflineMap existingOfflineMap = existingMap;
        // The ooi's map is looked up only when the caller passed none, so an explicit existingMap
        // wins.
        if (existingOfflineMap == null && ooi != null) {
            existingOfflineMap = offlineMapsRepository.findOfflineMapForOoi(ooi.getId()).sync();
        }
        if (existingOfflineMap != null) {
            // With an existing map, its id goes into the extras handed to newItem and newRegion
            // below is false, so the record is updated rather than created and cleanup keeps it in
            // the backend.
            extras.putString("id", existingOfflineMap.getId());
        }

        // create new offline map
        OfflineMap newOfflineMap = offlineMapsRepository.newItem(extras);
        if (newOfflineMap == null) {
            return DownloadResult.DOWNLOAD_FAILED;
        }
        regionId = newOfflineMap.getId();
        newRegion = existingOfflineMap == null;
        // create request depending on map is persisted or not
        BaseRequest<OfflineMap> request;
        if (newRegion) {
            request = offlineMapsRepository.create(newOfflineMap);
        } else {
            request = offlineMapsRepository.update(newOfflineMap);
        }

        // check if request is valid
        if (request == null) {
            return DownloadResult.DOWNLOAD_FAILED;
        }

        // try to sync either new or updated offline map
        OfflineMap updatedOfflineMap = request.sync();

        if (updatedOfflineMap == null) {
            return DownloadResult.DOWNLOAD_FAILED;
        }

        Set<String> deviceIds = updatedOfflineMap.getDevices();
        // Adds this device's unique id to the record's devices before the record goes into the
        // region metadata.
        deviceIds.add(new com.zendelix.sdk.OAX(context).util().uniqueDeviceId());
        OfflineMap offlineMap = updatedOfflineMap.newBuilder().devices(deviceIds).build();

        // Metadata stored with the Mapbox region: the offline map record, the style's layers and
        // tile URL patterns, and the base map's pro feature level.
        ObjectNode mapMetaData = ObjectMappers.getSharedMapper()
                .createObjectNode()
                .putPOJO("offline_map", offlineMap)
                .putPOJO("sources", mapStyleUrl.getLayers())
                .putPOJO("sources_regex", mapStyleUrl.getTileUrlPatterns())
                .put("user_pro_level", mapStyleUrl.getBaseMap().getProFeature());

        // Preset to failed so a serialization error, which skips the await, or an interrupt
        // returns failure.
        result = DownloadResult.DOWNLOAD_FAILED;
        try {
            byte[] metaDataBytes = ObjectMappers.getSharedMapper().writeValueAsBytes(mapMetaData);
            // this receives onCreate or onError for the creation and, once onCreate attaches it as
            // observer, the status callbacks.
            OfflineManager.getInstance(context).createOfflineRegion(regionDefinition, metaDataBytes, this);
            latch.await();
        } catch (InterruptedException | JsonProcessingException e) {
            e.printStackTrace();
        }
        // Only a successful download writes the final tile and byte counts; if that update fails,
        // the result becomes DOWNLOAD_FAILED even though the tiles were stored.
        if (result == DownloadResult.DOWNLOAD_SUCCESS) {
            // update map
            BaseRequest<OfflineMap> updateRequest = offlineMapsRepository.update(offlineMap.newBuilder()
                    .downloadedTiles(downloadedTiles)
                    .downloadedBytes(downloadedBytes)
                    .build());
            if (updateRequest == null) {
                return DownloadResult.DOWNLOAD_FAILED;
            }

            OfflineMap offlineMapUpdate = updateRequest.sync();
            if (offlineMapUpdate == null) {
                return DownloadResult.DOWNLOAD_FAILED;
            }
        }
        return result;
    }

    @Override
    public void onCreate(OfflineRegion offlineRegion) {
        this.offlineRegion = offlineRegion;
        // notify callback
        callback.onRegionReady(offlineRegion);
        this.offlineRegion.setObserver(this);
        this.offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
        // Releases the first count; the second comes from a final status or finish.
        latch.countDown();
    }

    @Override
    public void onError(String error) {
        Logger2.log(SaveOfflineService.class.getName(), "Error creating/deleting offline region: " + error);
        // Creation failed, so finish releases both counts and cleanup removes the backend record
        // if this run created it.
        finish(DownloadResult.DOWNLOAD_FAILED);
    }

    @Override
    public void onStatusChanged(OfflineRegionStatus status) {
        // Each status update cancels a pending delayed completion, so the 25 second timer fires
        // only if no newer status arrives.
        handler.removeCallbacksAndMessages(null);

        // cancel if requested
        if (callback.isCancelled()) {
            // Checked before progress is recorded, so a cancel request takes effect on the next
            // status update.
            cancelDownload();
            return;
        }

        downloadedTiles = status.getCompletedResourceCount();
        downloadedBytes = status.getCompletedResourceSize();
        callback.onProgress(status.getRequiredResourceCount(), status.getCompletedResourceCount(), status.getCompletedResourceSize());

        if (status.isComplete()) {
            offlineRegion.setObserver(null);
            // Detaching the observer first keeps later statuses from changing result after the
            // latch is released.
            result = DownloadResult.DOWNLOAD_SUCCESS;
            latch.countDown();
        }

        // complete but still active: treat the download as finished after 25s without further status
        else if (OfflineUtils.isDownloadComplete(status) && status.getDownloadState() == OfflineRegion.STATE_ACTIVE) {
            handler.postDelayed(this::completeAfterDelay, 25_000);
        } else if (!status.isComplete() && status.getDownloadState() == OfflineRegion.STATE_INACTIVE && status.getCompletedResourceCount() < status.getRequiredResourceCount()) {
            offlineRegion.setObserver(null);
            result = DownloadResult.DOWNLOAD_FAILED;
            latch.countDown();
        }
    }

    /**
     * Runs on the main looper when the region stayed complete but active for 25 seconds with no
     * newer status.
     */
    private void completeAfterDelay() {
        offlineRegion.setObserver(null);
        result = DownloadResult.DOWNLOAD_SUCCESS;
        latch.countDown();
    }

    @Override
    public void onError(OfflineRegionError error) {
        // Only logs; it neither sets result nor counts down, so the outcome still depends on later
        // status updates or other callbacks.
        Logger2.log(SaveOfflineService.class.getName(), "Error downloading offline region: reason:" + error.getReason());
        Logger2.log(SaveOfflineService.class.getName(), "Error downloading offline region: message:" + error.getMessage());
    }

    @Override
    public void mapboxTileCountLimitExceeded(long limit) {
        Logger2.log(SaveOfflineService.class.getName(), "Mapbox tile count limit exceeded: " + limit);
        finish(DownloadResult.DOWNLOAD_FAILED);
    }

    /**
     * Deactivates and deletes the local region if one was created, then deletes the backend record
     * only when this run created it; an updated existing record is kept.
     */
    void cleanup() {
        // delete device map region
        if (offlineRegion != null) {
            offlineRegion.setObserver(null);
            offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
            offlineRegion.delete(new OfflineUtils.NoOpDeleteCallback());
            offlineRegion = null;
        }
        // delete from backend if new map
        if (newRegion && regionId != null) {
            RepositoryManager.instance(context).getOfflineMaps().deleteByIds(CollectionUtils.wrap(regionId)).sync();
        }
    }

    private void cancelDownload() {
        finish(DownloadResult.DOWNLOAD_CANCELLED);
    }

    private void finish(DownloadResult result) {
        // Removes any pending delayed completion so it cannot overwrite the result set here.
        handler.removeCallbacksAndMessages(null);
        this.result = result;
        // Drains every remaining count, whether or not onCreate ran, so download returns with this
        // result.
        while (latch.getCount() > 0) {
            latch.countDown();
        }
        cleanup();
    }
}
