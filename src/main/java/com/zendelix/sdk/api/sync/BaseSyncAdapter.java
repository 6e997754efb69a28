package com.zendelix.sdk.api.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.zendelix.sdk.api.sync.engine.SyncError;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's sync adapter: reads which repositories a sync covers (extra
 * {@link #EXTRA_REPOSITORIES}, else the authority's default repositories) and what triggered it,
 * keeps track of the repositories done, and reports start, progress and finish to the
 * {@link RepositoryManager}'s sync status. Errors are also told to the sync framework through the
 * {@link SyncResult}, so that it retries after network errors.
 */
public abstract class BaseSyncAdapter extends AbstractThreadedSyncAdapter {

    /** Sync extra: the identifiers of the repositories to sync, comma separated. */
    public static final String EXTRA_REPOSITORIES = "com.zendelix.sdk.sync.REPOSITORIES";
    /** Sync extra: the raw value of the {@link SyncTrigger}. */
    public static final String EXTRA_TRIGGER = "com.zendelix.sdk.sync.TRIGGER";

    private final Object lock = new Object();
    private final List<Repository.Type> queriedRepositories = new ArrayList<>();
    private final List<Repository.Type> doneRepositories = new ArrayList<>();

    private volatile SyncAuthority syncAuthority;
    private volatile SyncTrigger syncTrigger = SyncTrigger.AUTOMATIC;
    private volatile SyncResult syncResult;
    private volatile Repository.Type currentRepository;
    private volatile boolean cancelled;

    public BaseSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public BaseSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    /** Prepares a sync; subclasses call it first and then sync the queried repositories. */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        // Parsed before taking the lock. Names that give no type are skipped, a repeated name is
        // kept once, and the order of the extra is kept.
        final List<Repository.Type> queried = new ArrayList<>();
        final String names = extras.getString(EXTRA_REPOSITORIES);

        if (names != null) {
            for (String name : names.split(",")) {
                final Repository.Type type = Repository.Type.from(name);

                if (type != null && !queried.contains(type)) {
                    queried.add(type);
                }
            }
        } else {
            // Without the extra, the sync covers the authority's default repositories in their
            // default order.
            queried.addAll(SyncAuthority.getDefaultSyncRepositoryTypesOrdered(getContext(), authority));
        }

        // All state is reset under the lock, so a reader holding it never sees the queried list of
        // this sync together with the done list of the previous one. Resetting cancelled keeps an
        // earlier cancel from stopping this sync.
        synchronized (lock) {
            this.cancelled = false;
            this.syncAuthority = SyncAuthority.from(getContext(), authority);
            this.syncTrigger = SyncTrigger.from(extras.getString(EXTRA_TRIGGER));
            this.syncResult = syncResult;
            this.currentRepository = null;
            queriedRepositories.clear();
            queriedRepositories.addAll(queried);
            doneRepositories.clear();
        }
    }

    @Override
    public void onSyncCanceled() {
        // Volatile, so the syncing thread sees the flag through isCancelled without taking the
        // lock.
        cancelled = true;
        super.onSyncCanceled();
    }

    @Override
    public void onSyncCanceled(Thread thread) {
        cancelled = true;
        super.onSyncCanceled(thread);
    }

    /** The lock that guards the state of the running sync. */
    public Object getLock() {
        return lock;
    }

    public List<Repository.Type> getQueriedRepositories() {
        synchronized (lock) {
            return new ArrayList<>(queriedRepositories);
        }
    }

    public List<Repository.Type> getDoneRepositories() {
        synchronized (lock) {
            return new ArrayList<>(doneRepositories);
        }
    }

    public void addToDoneRepositories(Repository.Type type) {
        synchronized (lock) {
            doneRepositories.add(type);
        }
    }

    public SyncTrigger getSyncTrigger() {
        return syncTrigger;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public RepositoryManager getRepositoryManager() {
        return RepositoryManager.instance(getContext());
    }

    /** Reports that the sync started. */
    public void notifyStart(SyncError syncError) {
        // No current repository, so the status names none.
        currentRepository = null;
        report(true, syncError);
    }

    /** Reports that the sync of a repository started. */
    public void notifyRepositoryStart(Repository repository, SyncError syncError) {
        currentRepository = repository.getType();
        report(true, syncError);
    }

    /** Reports that the sync of a repository finished, with its error or null. */
    public void notifyRepositoryFinish(Repository repository, SyncError syncError) {
        // The current repository is left set, so the report still names the repository that just
        // finished.
        report(true, syncError);
    }

    /** Reports that the sync finished, with its error or null. */
    public void notifyFinish(SyncError syncError) {
        currentRepository = null;
        report(false, syncError);

        // The field is read once because the next onPerformSync may replace it. Network errors
        // count as I/O exceptions, which the framework treats as soft errors and retries. Login
        // and server errors count as hard errors. Any other error, such as a cancel, leaves the
        // stats unchanged.
        final SyncResult result = syncResult;
        if (result != null && syncError != null) {
            switch (syncError) {
                case NETWORK_ERROR:
                    result.stats.numIoExceptions++;
                    break;
                case NOT_LOGGED_IN:
                case LOGIN_FAILED:
                    result.stats.numAuthExceptions++;
                    break;
                case SERVER_ERROR:
                    result.stats.numParseExceptions++;
                    break;
                default:
                    break;
            }
        }
    }

    /** Stores now as the time of the last sync of all the authority's repositories. */
    public void updateLastCompleteSyncTimestamp() {
        // Null until the first onPerformSync; before then nothing is stored.
        final SyncAuthority authority = syncAuthority;

        if (authority != null) {
            getRepositoryManager().setLastCompleteSyncTimestamp(authority);
        }
    }

    private void report(boolean running, SyncError syncError) {
        // Null until the first onPerformSync; before then nothing is reported.
        final SyncAuthority authority = syncAuthority;

        if (authority != null) {
            // The lists are copies taken under the lock, so the manager never holds the adapter's
            // own lists.
            getRepositoryManager().updateSyncStatus(authority, running, getQueriedRepositories(),
                    getDoneRepositories(), currentRepository, syncError);
        }
    }
}
