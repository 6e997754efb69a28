package com.zendelix.sdk.api.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service through which Android's sync framework runs the app's {@link AppSyncAdapter}
 * (declared in the manifest with the sync adapter descriptor).
 */
public class SyncService extends Service {

    private static final Object LOCK = new Object();
    /**
     * One adapter for the process, shared by every instance of the service. It is created under
     * LOCK so that two instances cannot make two adapters.
     */
    private static AppSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();

        synchronized (LOCK) {
            if (syncAdapter == null) {
                syncAdapter = new AppSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate runs before onBind, so the adapter is already set here.
        return syncAdapter.getSyncAdapterBinder();
    }
}
