package com.zendelix.showcase.framework.geo

import android.os.Handler
import android.os.Looper
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.engine.SyncError

/**
 * Repository work that answers when it is done.
 */
object RepositoryUtils {

    /**
     * Syncs the repository and hands over the sync's error (null when it went well) on the main
     * thread once the sync has run.
     */
    @JvmStatic
    fun sync(manager: RepositoryManager, trigger: SyncTrigger?, type: Repository.Type, callback: (SyncError?) -> Unit) {
        // The callback is posted to the main thread, because the status listener may be called on
        // another thread.
        val main = Handler(Looper.getMainLooper())
        val listener = object : RepositoryManager.SyncStatusListener {
            override fun onStatusChanged(authority: SyncAuthority, syncStatus: SyncStatus) {
                // Updates while running, or for runs that do not list this type, are ignored. If
                // no such run finishes, the listener stays registered and the callback never
                // comes.
                if (syncStatus.isRunning || !syncStatus.doneRepositories.contains(type)) {
                    return
                }
                manager.unregisterSyncStatusListener(this)
                main.post { callback(syncStatus.syncError) }
            }
        }
        // Registered before requestSync, so a sync that ends quickly is not missed.
        manager.registerSyncStatusListener(listener)
        manager.requestSync(trigger ?: SyncTrigger.AUTOMATIC, type)
    }
}
