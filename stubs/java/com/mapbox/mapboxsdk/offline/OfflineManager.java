/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): the offline regions of this app,
 * kept for the life of the process. Callbacks arrive on the main thread, as in the real SDK.
 */
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class OfflineManager {

    /** The number of tiles one region may hold, the real SDK's default. */
    static final long TILE_COUNT_LIMIT = 6000;

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    private static OfflineManager instance;

    private final List<OfflineRegion> regions = new ArrayList<>();
    private long nextId = 1;

    private OfflineManager() {
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager();
        }
        return instance;
    }

    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        OfflineRegion region;
        synchronized (regions) {
            region = new OfflineRegion(this, nextId++, definition, metadata);
            regions.add(region);
        }
        // This never fails and always calls onCreate; the SDK may call onError instead.
        new Handler(Looper.getMainLooper()).post(() -> callback.onCreate(region));
    }

    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        OfflineRegion[] list;
        synchronized (regions) {
            list = regions.toArray(new OfflineRegion[0]);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onList(list));
    }

    void remove(OfflineRegion region) {
        synchronized (regions) {
            regions.remove(region);
        }
    }
}
