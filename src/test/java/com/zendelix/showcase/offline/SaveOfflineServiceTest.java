/*
 * Starts SaveOfflineService with the intents the detail page and the map send, and judges each run
 * by the broadcasts caught by the receiver from listen. download starts one run, waits until a new
 * result is appended, and returns the last state received. status lists the Mapbox offline regions
 * to check whether a region is complete or gone. The tests cover a saved point with its image and
 * region plus a map area, a removed download that loses its region and this device, and an area
 * too large to save that fails and leaves no region.
 */
package com.zendelix.showcase.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.zendelix.sdk.ApiServerRule;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.architecture.livedata.DownloadManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * SaveOfflineService, started as the detail page and the map start it, saves a point of interest
 * with its image and the map around it, and a map area: the object is listed as offline and the
 * regions are complete. A removed download loses its region and this device; a map area beyond
 * the tile limit fails and leaves nothing behind.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveOfflineServiceTest {

    @Rule
    public final ApiServerRule server = new ApiServerRule();

    /**
     * Filled by the receiver in the order results arrive, and read by download and by the
     * assertions.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * The state of the latest success, cancellation or failure, whichever arrived last.
     */
    private DownloadState lastState;

    @Test
    public void savesPoiAndMapArea() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            listen(activity);

            // Saving a point yields one success, whose text names the point.
            DownloadState poi = download(activity, new Intent(activity, SaveOfflineService.class).putExtra("ooi_id", "poi-1"));
            assertEquals("[success]", results.toString());
            assertEquals("Eibsee viewpoint is saved for offline use.", poi.getText());

            // LatLngBounds.from takes north, east, south and west, so this is 47.46–47.48 N by
            // 10.97–11.0 E, saved up to zoom 14.
            DownloadState area = download(activity, new Intent(activity, SaveOfflineService.class)
                    .putExtra("lat_lng_bounds", LatLngBounds.from(47.48, 11.0, 47.46, 10.97))
                    .putExtra("max_zoom_limit", 14));
            assertEquals("[success, success]", results.toString());

            // Both the download manager and the offline maps repository must now know "poi-1".
            assertTrue(DownloadManager.getInstance((Application) activity.getApplicationContext()).getValue().isDownloaded("poi-1"));
            assertNotNull(RepositoryManager.instance(activity).getOfflineMaps().findOfflineMapForOoi("poi-1").sync());
            // The point's region and the area's region must both be fully downloaded.
            assertTrue(status(activity, poi.getRegionId()).isComplete());
            assertTrue(status(activity, area.getRegionId()).isComplete());
            // the POI's image was saved with it
            Future<File> image = Executors.newSingleThreadExecutor().submit(() ->
                    OAGlide.with(activity).downloadOnly().load(OAImage.builder("img-6").build()).onlyRetrieveFromCache(true).submit().get());
            while (!image.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertNotNull(image.get());
        }
    }

    @Test
    public void removedDownloadLosesRegionAndDevice() throws InterruptedException {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            listen(activity);
            DownloadState poi = download(activity, new Intent(activity, SaveOfflineService.class).putExtra("ooi_id", "poi-2"));
            OfflineMap map = RepositoryManager.instance(activity).getOfflineMaps().findOfflineMapForOoi("poi-2").sync();
            // The saved map records exactly one device, this one.
            assertEquals(1, map.getDevices().size());

            // Regions are deleted by their ids as strings.
            OfflineUtils.deleteRegionsByIds(activity, Collections.singletonList(String.valueOf(poi.getRegionId())));
            long until = System.currentTimeMillis() + 5000;
            // The device list changes asynchronously, so the map is reloaded from the repository
            // every 10 ms for up to 5 s.
            while (!map.getDevices().isEmpty() && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                map = RepositoryManager.instance(activity).getOfflineMaps().load(map.getId()).sync();
            }

            // The deleted region is no longer listed by the offline manager.
            assertNull(status(activity, poi.getRegionId()));
            assertTrue(map.getDevices().isEmpty());
        }
    }

    @Test
    public void areaBeyondTileLimitFailsAndIsRemoved() throws InterruptedException {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            listen(activity);

            // A 1° by 2° area with no zoom limit, which ends in failure here.
            DownloadState state = download(activity, new Intent(activity, SaveOfflineService.class)
                    .putExtra("lat_lng_bounds", LatLngBounds.from(48.0, 12.0, 47.0, 10.0)));

            assertEquals("[failure]", results.toString());
            assertEquals("Map area could not be saved.", state.getMessage());
            // The failed state still carries a region id, and status below shows that region no
            // longer exists.
            assertNotNull(state.getRegionId());
            assertNull(status(activity, state.getRegionId()));
        }
    }

    /**
     * Each result is appended as a word, so the assertions can compare the whole sequence as a
     * string such as "[success, success]".
     */
    private void listen(MainActivity activity) {
        LocalBroadcastManager.getInstance(activity).registerReceiver(new DownloadStateReceiver() {
            @Override
            protected void onProgress(DownloadState downloadState) {
            }

            @Override
            protected void onSuccess(DownloadState downloadState) {
                lastState = downloadState;
                results.add("success");
            }

            @Override
            protected void onCancelled(DownloadState downloadState) {
                lastState = downloadState;
                results.add("cancelled");
            }

            @Override
            protected void onFailure(DownloadState downloadState) {
                lastState = downloadState;
                results.add("failure");
            }
        }, DownloadStateReceiver.intentFilter());
    }

    private DownloadState download(MainActivity activity, Intent intent) throws InterruptedException {
        // Counting the results beforehand lets the wait below detect this run's own result, even
        // after earlier runs in the same test.
        int before = results.size();
        ServiceController<SaveOfflineService> service = Robolectric.buildService(SaveOfflineService.class, intent).create().startCommand(0, 1);
        long until = System.currentTimeMillis() + 20000;
        // Waits up to 20 s. The idle delivers broadcasts, and the sleep gives the service's
        // background work time.
        while (results.size() == before && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Runs work queued after the result, so lastState and the stores have settled.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails with "no result" if nothing arrived before the deadline.
        assertFalse("no result", results.size() == before);
        // the service stopped itself; the system destroys it
        service.destroy();
        // The last state received, which may belong to a success, a cancellation or a failure.
        return lastState;
    }

    /** The region's status, or null when there is no such region. */
    private static OfflineRegionStatus status(MainActivity activity, Long regionId) {
        // A list is used so the anonymous callbacks can add to it.
        List<OfflineRegionStatus> found = new ArrayList<>();
        OfflineManager.getInstance(activity).listOfflineRegions(new OfflineUtils.ListRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                for (OfflineRegion region : offlineRegions) {
                    // A null id matches no region, so the result is null. The comparison unboxes
                    // regionId to compare it with the long id.
                    if (regionId != null && region.getID() == regionId) {
                        region.getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
                            @Override
                            public void onStatus(OfflineRegionStatus status) {
                                found.add(status);
                            }

                            @Override
                            public void onError(String error) {
                            }
                        });
                    }
                }
            }
        });
        // The listing and status callbacks run on the main looper, so the found list is read only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return found.isEmpty() ? null : found.get(0);
    }
}
