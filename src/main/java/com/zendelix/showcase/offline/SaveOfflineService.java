/*
 * Started service that runs one offline download at a time, either a map region or an ooi, as an
 * OfflineDownloadTask on the thread-pool executor while in the foreground. onStartCommand reads
 * the intent extras to start, cancel, conditionally cancel or re-broadcast progress. The task's
 * callbacks update the ongoing notification, post a result notification, send local broadcasts and
 * stop the service. A non-null downloadTask marks a download in progress, and the static running
 * flag is true between onCreate and onDestroy.
 */
package com.zendelix.showcase.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.showcase.R;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.MainActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SaveOfflineService extends Service implements OfflineDownloadTask.Callback {

    /**
     * Static so isRunning can be queried without a service instance.
     */
    private static boolean running = false;

    private OfflineDownloadTask downloadTask;

    private NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder progressNotification;
    private LocalBroadcastManager broadcaster;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // only start method used of this service;
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        notificationManager = NotificationManagerCompat.from(this);
        // Ongoing notification, shown under id 9 once a download starts; it begins as an
        // indeterminate preparing bar and onProgress updates it in place.
        progressNotification = new NotificationCompat.Builder(this, getString(R.string.notification_channel_offline_downloads_id))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.preparing_download))
                .setContentInfo("");
        progressNotification.setProgress(100, 0, true);
        progressNotification.setTicker(getString(R.string.preparing_download));
        // Both PendingIntents use request code 9, but one targets an activity and the other this
        // service, so they do not replace each other; the cancel action re-enters onStartCommand
        // with the cancel extra.
        progressNotification.setContentIntent(PendingIntent.getActivity(this, 9, IntentFactory.createOfflineDialogIntent(this), PendingIntent.FLAG_UPDATE_CURRENT));
        progressNotification.addAction(com.zendelix.showcase.R.drawable.ic_stat_close, getString(R.string.cancel),
                PendingIntent.getService(this, 9, new Intent(this, SaveOfflineService.class).putExtra("cancel", true), PendingIntent.FLAG_UPDATE_CURRENT));
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    private void stopForegroundService() {
        // Removes the id 9 progress notification; id 10 result notifications stay visible.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Branch order matters: progress is re-broadcast only while downloading, so a
        // broadcast_progress request with nothing running falls through and, lacking other extras,
        // stops the service.
        if (isDownloading() && intent.getBooleanExtra("broadcast_progress", false)) {
            broadcastProgress(downloadTask.getState());
        }
        // stop download&progress
        else if (intent.getBooleanExtra("cancel", false)) {
            if (isDownloading()) {
                // cancel(false) does not interrupt the task's running thread; dropping the
                // reference lets a new download start right away.
                downloadTask.cancel(false);
                downloadTask = null;
            }
            stopForegroundService();
        }
        // cancel if the running download matches the requested oois or regions
        else if (isDownloading() && intent.getBooleanExtra("cancel_if_matching", false)) {
            DownloadState state = downloadTask.getState();
            if (state != null) {
                // When both lists are present only ooiIds is compared; e.g. ooi_id_list ["a","b"]
                // cancels a download whose state ooi id is "b", otherwise nothing happens and the
                // service keeps running.
                String[] ooiIds = intent.getStringArrayExtra("ooi_id_list");
                long[] regionIds = intent.getLongArrayExtra("region_id");
                if (ooiIds != null) {
                    if (new HashSet<>(Arrays.asList(ooiIds)).contains(state.getOoiId())) {
                        downloadTask.cancel(false);
                        downloadTask = null;
                        stopForegroundService();
                    }
                } else if (regionIds != null) {
                    Set<Long> regionIdSet = new HashSet<>();
                    for (long regionId : regionIds) {
                        regionIdSet.add(regionId);
                    }
                    if (regionIdSet.contains(state.getRegionId())) {
                        downloadTask.cancel(false);
                        downloadTask = null;
                        stopForegroundService();
                    }
                }
            }
        }
        // start backgound map download
        else if (!isDownloading() && intent.hasExtra("lat_lng_bounds")) {
            // Offline mode is switched off before a download begins.
            new OfflineModeManager(this).setEnabled(false);

            // Promotes the service with the progress notification under id 9, the same id
            // onProgress later updates.
            startForeground(9, progressNotification.build());
            LatLngBounds latLngBounds = intent.getParcelableExtra("lat_lng_bounds");
            downloadTask = new OfflineDownloadTask(new com.zendelix.sdk.OAX(this), OfflineDownloadTask.TargetType.MAP);
            downloadTask.setCallback(this);
            // -1 when the intent carries no zoom limit.
            int maxZoomLimit = intent.getIntExtra("max_zoom_limit", -1);
            String offlineMapId = intent.getStringExtra("offline_map_id");
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, offlineMapId, latLngBounds, maxZoomLimit);
        }
        // start background ooi download
        else if (!isDownloading() && intent.hasExtra("ooi_id")) {
            new OfflineModeManager(this).setEnabled(false);

            startForeground(9, progressNotification.build());
            String ooiId = intent.getStringExtra("ooi_id");
            // Media is saved unless the intent sets should_save_media to false.
            boolean shouldSaveMedia = intent.getBooleanExtra("should_save_media", true);
            downloadTask = new OfflineDownloadTask(new com.zendelix.sdk.OAX(this), OfflineDownloadTask.TargetType.OOI);
            downloadTask.setCallback(this);
            String offlineMapId = intent.getStringExtra("offline_map_id");
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, offlineMapId, ooiId, shouldSaveMedia);
        }
        // download already in progress
        else if (isDownloading()) {
            // A start request during a download is dropped with a toast, not queued.
            Toast.makeText(this, R.string.download_in_progress, Toast.LENGTH_LONG).show();
        } else {
            // Any other intent stops the service.
            stopForegroundService();
        }
        // never persist this service
        return START_NOT_STICKY;
    }

    public boolean isDownloading() {
        return downloadTask != null;
    }

    private void broadcastProgress(DownloadState progress) {
        // All broadcasts carry the state under download_state and go only to receivers registered
        // with this app's LocalBroadcastManager.
        Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE").putExtra("download_state", progress);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSuccess(DownloadState progress) {
        Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_SUCCESS").putExtra("download_state", progress);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastFailure(DownloadState progress) {
        Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_FAIL").putExtra("download_state", progress);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastCancel(DownloadState progress) {
        Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_CANCEL").putExtra("download_state", progress);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onProgress(DownloadState state) {
        progressNotification.setContentTitle(state.getTitle());
        String subtitle = state.getSubtitle() != null ? state.getSubtitle() : "";
        // An empty subtitle leaves the previous subtext in place rather than clearing it.
        if (!subtitle.isEmpty()) {
            progressNotification.setSubText(subtitle);
        }
        progressNotification.setContentText(state.getText());

        // Negative progress selects an indeterminate bar; e.g. -1 shows a moving bar, 42 shows 42
        // of 100.
        boolean isIndeterminate = state.getProgress() < 0;
        progressNotification.setProgress(100, isIndeterminate ? 0 : state.getProgress(), isIndeterminate);
        notificationManager.notify(9, progressNotification.build());
        broadcastProgress(state);
    }

    @Override
    public void onSuccess(DownloadState state) {
        // Tapping opens the offline maps list for map downloads, otherwise the ooi's view;
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of stacking another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 10,
                (state.getTargetType() == OfflineDownloadTask.TargetType.MAP ?
                        IntentFactory.createOfflineMapsIntent(this) :
                        IntentFactory.createOoiViewIntent(this, state.getOoiId()))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Id 10 keeps the result separate from the id 9 progress notification that stopForeground
        // removes.
        notificationManager.notify(10, new NotificationCompat.Builder(
                this,
                getString(R.string.notification_channel_offline_downloads_id)
        )
                .setSmallIcon(R.drawable.n_anegg)
                .setContentTitle(state.getText())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
        broadcastSuccess(state);
        // Requests a sync of the offline maps repository once the download succeeded.
        RepositoryManager.instance(this).requestSync(Repository.Type.OFFLINE_MAPS);
        stopForegroundService();
    }

    @Override
    public void onCancelled(DownloadState progress) {
        broadcastCancel(progress);
        stopForegroundService();
    }

    @Override
    public void onFailure(DownloadState progress) {
        // A failure notification opens MainActivity rather than the downloaded item.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 10, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager.notify(10, new NotificationCompat.Builder(
                this,
                getString(R.string.notification_channel_offline_downloads_id)
        )
                .setSmallIcon(R.drawable.n_anegg)
                .setContentTitle(progress.getText())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
        broadcastFailure(progress);
        stopForegroundService();
    }
}
