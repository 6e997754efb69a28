/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): a stored offline region with its
 * metadata and download status. No tiles are fetched: a started download counts the tiles the
 * definition covers and reports them as complete, or reports the tile limit exceeded.
 */
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    private final OfflineManager manager;
    private final long id;
    private final OfflineRegionDefinition definition;
    private final byte[] metadata;

    private OfflineRegionObserver observer;
    private int downloadState = STATE_INACTIVE;
    private long completedResourceCount;

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
    }

    public long getID() {
        return id;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public synchronized void setDownloadState(int state) {
        downloadState = state;
        if (state != STATE_ACTIVE) {
            return;
        }
        // Any definition other than OfflineTilePyramidRegionDefinition makes this cast throw
        // ClassCastException in the stub, whereas the real SDK also downloads
        // OfflineGeometryRegionDefinition regions.
        long tiles = ((OfflineTilePyramidRegionDefinition) definition).countTiles();
        if (tiles > OfflineManager.TILE_COUNT_LIMIT) {
            downloadState = STATE_INACTIVE;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (observer != null) {
                    observer.mapboxTileCountLimitExceeded(OfflineManager.TILE_COUNT_LIMIT);
                }
            });
            return;
        }
        // the style and every tile
        completedResourceCount = tiles + 1;
        OfflineRegionStatus status = status();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (observer != null) {
                observer.onStatusChanged(status);
            }
        });
    }

    public void getStatus(OfflineRegionStatusCallback callback) {
        OfflineRegionStatus status = status();
        new Handler(Looper.getMainLooper()).post(() -> callback.onStatus(status));
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        manager.remove(this);
        new Handler(Looper.getMainLooper()).post(callback::onDelete);
    }

    private synchronized OfflineRegionStatus status() {
        long required = ((OfflineTilePyramidRegionDefinition) definition).countTiles() + 1;
        // The completed size is always 0 here, whereas the SDK reports the bytes actually
        // downloaded.
        return new OfflineRegionStatus(downloadState, completedResourceCount, 0, required);
    }
}
