/*
 * Runs one account sync pass. It first imports legacy baskets and tours, then resolves the queried
 * repository types to repositories and logs device diagnostics when the sync logger is enabled. It
 * then syncs each repository in turn, reporting start and finish for the whole pass and for every
 * repository. The repository being synced is kept in a field guarded by the base class lock, so a
 * cancel callback on another thread can stop exactly that repository. A pass that ends without
 * error and has covered the authority's default repository types records the last complete sync
 * timestamp.
 */
package com.zendelix.sdk.api.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.legacy.LegacyImporter;
import com.zendelix.sdk.api.util.MemoryUtils;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.utils.ConnectivityUtils;

import java.util.List;

public class AppSyncAdapter extends BaseSyncAdapter {

    /**
     * Repository whose sync is running now, or null before the first one starts and after a
     * cancel. It is read and written only inside synchronized (getLock()) because Android delivers
     * the cancel callbacks on a different thread than onPerformSync.
     */
    private Repository mCurrentRepository;

    public AppSyncAdapter(Context context, boolean autoSyncEnabled) {
        super(context, autoSyncEnabled);
    }

    public AppSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(
        Account account, Bundle extras, String authority, ContentProviderClient provider,
        final SyncResult syncResult) {
        super.onPerformSync(account, extras, authority, provider, syncResult);

        // Cleared first so that a cancel arriving before any repository starts finds nothing left
        // over from an earlier pass.
        synchronized (getLock()) {
            mCurrentRepository = null;
        }

        // The legacy import runs on every pass, even when no repositories were queried and the
        // pass aborts just below.
        legacyImport(new OAX(getContext()));

        // With nothing queried, listeners get START_ABORTED as the finish, without any start
        // notification before it.
        if (getQueriedRepositories().isEmpty()) {
            notifyFinish(SyncError.START_ABORTED);

            getRepositoryManager().getSyncLogger().e(getClass().getSimpleName(), "Sync failed: no repositories to sync specified");
            return;
        }

        notifyStart(null);

        List<Repository> repositories = getRepositoryManager().getRepositoriesByType(getQueriedRepositories());

        SyncTrigger syncTrigger = getSyncTrigger();
        getRepositoryManager().getSyncLogger().d(getClass().getSimpleName(),
            "Performing new Sync. Trigger: " + syncTrigger.mRawValue + ", ForcedSync: " + syncTrigger.isForcedSync());

        // Diagnostics are gathered only when sync logging is on. The catch keeps any failure while
        // collecting them from stopping the sync, and reports it through Android Log because the
        // sync logger itself may be what failed.
        if (getRepositoryManager().getSyncLogger().isLogEnabled().invoke()) {
            try {
                Logger logger = getRepositoryManager().getSyncLogger();
                final String totalMemorySize = MemoryUtils.getTotalInternalMemorySize(getContext());
                final String availableMemorySize = MemoryUtils.getAvailableInternalMemorySize(getContext());
                final String totalRAMSize = MemoryUtils.getTotalRAMSize(getContext());
                final String availableRAMSize = MemoryUtils.getAvailableRAMSize(getContext());
                final String RAMThreshold = MemoryUtils.getRAMThreshold(getContext());
                final boolean isRAMLow = MemoryUtils.isRAMLow(getContext());
                final int batteryLevel = MemoryUtils.batteryInfo(getContext());
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

                logger.d(getClass().getSimpleName(), "Total Memory Size: " + totalMemorySize);
                logger.d(getClass().getSimpleName(), "Available Memory Size: " + availableMemorySize);
                logger.d(getClass().getSimpleName(), "Total RAM: " + totalRAMSize);
                logger.d(getClass().getSimpleName(), "Available RAM: " + availableRAMSize);
                logger.d(getClass().getSimpleName(), "RAM Threshold: " + RAMThreshold);
                logger.d(getClass().getSimpleName(), "Is RAM Low: " + isRAMLow);
                logger.d(getClass().getSimpleName(), "Battery Level: " + batteryLevel + "%");
                logger.d(getClass().getSimpleName(),
                    "Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " (" + android.os.Build.DEVICE + ")");
                logger.d(getClass().getSimpleName(),
                    "Android-Version: API-Level " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")");
                logger.d(getClass().getSimpleName(), "Power save mode activated: " + pm.isPowerSaveMode());

                logger.d(getClass().getSimpleName(), "Is bad network connection: " + ConnectivityUtils.isBadNetworkConnection(getContext()));
                logger.d(getClass().getSimpleName(), "Is WIFI available: " + ConnectivityUtils.isWifiAvailable(getContext()));
                logger.d(getClass().getSimpleName(), "Is network available: " + ConnectivityUtils.isNetworkAvailable(getContext()));

                logger.d(getClass().getSimpleName(), "Build-Version: 2654731 (3.8.3)");
                logger.d(getClass().getSimpleName(), "Package-Name: " + getContext().getApplicationInfo().packageName);

                // The shared configuration can be null here, so the hostname and locale lines are
                // skipped rather than throwing.
                if (OA.getSharedConfiguration() != null) {
                    logger.d(getClass().getSimpleName(), "API-Hostname: " + OA.getSharedConfiguration().getApiServer().getValue());
                    logger.d(getClass().getSimpleName(), "Locale: " + OA.getSharedConfiguration().getLocale().toString());
                }

            } catch (Exception ex) {
                Log.e(getClass().getName(), "Error while logging Memory and RAM Size", ex);
            }
        }

        // Overwritten by each repository's sync call, so the value that reaches notifyFinish is
        // the last repository's outcome. The exception is a network error, which is kept for the
        // rest of the loop because no further sync call replaces it.
        SyncError syncError = null;

        for (Repository repository : repositories) {
            notifyRepositoryStart(repository, null);

            // Thread.interrupted() also clears the interrupt flag. Once cancelled, every remaining
            // repository is reported with SYNC_CANCELLED.
            if (!Thread.interrupted() && !isCancelled()) {

                // After a network error the remaining repositories are not synced. For example,
                // with repositories A, B and C and A failing on the network, B and C are still
                // marked done and finished with NETWORK_ERROR.
                if (syncError != SyncError.NETWORK_ERROR) {
                    synchronized (getLock()) {
                        // Set under the lock just before the blocking sync call, so a concurrent
                        // cancel always targets the repository actually running.
                        mCurrentRepository = repository;
                    }
                    syncError = repository.sync(syncTrigger, false);
                }
            } else {
                syncError = SyncError.SYNC_CANCELLED;
            }

            // Every repository is recorded as done whatever its outcome, so the done set alone
            // does not show success.
            addToDoneRepositories(repository.getType());

            if (syncError != null) {
                repository.getSyncLogger().e(getClass().getSimpleName(),
                    getClass().getName() + ": Sync-Error while syncing " + repository.getType() + ": " + syncError.name());
                notifyRepositoryFinish(repository, syncError);
            } else {
                Log.d(getClass().getName(), "Synced " + repository.getType() + " ...");
                notifyRepositoryFinish(repository, null);
            }
        }

        // The complete-sync timestamp requires both a null final result and a done set equal to
        // the authority's ordered default types.
        if (syncError == null) {
            // Compare types from authority with done repositories
            if (SyncAuthority.getDefaultSyncRepositoryTypesOrdered(getContext(), authority).equals(getDoneRepositories())) {
                // All done - update last complete sync timestamp
                updateLastCompleteSyncTimestamp();
            }
        }

        notifyFinish(syncError);
    }

    @Override
    public void onSyncCanceled(Thread thread) {
        // Listeners hear of the cancel before the running repository is stopped. The field is then
        // cleared under the lock so a second cancel callback does not cancel the same repository
        // again.
        notifyFinish(SyncError.SYNC_CANCELLED);

        synchronized (getLock()) {
            if (mCurrentRepository != null) {
                mCurrentRepository.cancelSync();
                mCurrentRepository = null;
            }
        }

        super.onSyncCanceled(thread);
    }

    @Override
    public void onSyncCanceled() {
        // Same steps as the overload that takes a thread, for the callback without a thread
        // argument.
        notifyFinish(SyncError.SYNC_CANCELLED);

        synchronized (getLock()) {
            if (mCurrentRepository != null) {
                mCurrentRepository.cancelSync();
                mCurrentRepository = null;
            }
        }

        super.onSyncCanceled();
    }

    /**
     * Moves baskets, routing tours and images from the older storage into the current
     * repositories. The old cache is deleted only after both imports have run.
     */
    private void legacyImport(OAX oax) {
        LegacyImporter legacyImporter = new LegacyImporter(oax);
        legacyImporter.importBaskets(getRepositoryManager().getBaskets());
        legacyImporter.importRoutingTours(getRepositoryManager().getTours(), getRepositoryManager().getImages());
        legacyImporter.deleteLegacyCache();
    }
}
