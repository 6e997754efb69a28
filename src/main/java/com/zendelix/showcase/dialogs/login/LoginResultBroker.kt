package com.zendelix.showcase.dialogs.login

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.showcase.framework.BaseFragment

/**
 * Hands a screen of the sign-in the outcome of the community sign-in: at once when a user is
 * signed in, else once the next community sync (which signs in with the prepared credentials)
 * has ended. The outcome goes to the listener only while the screen is alive.
 */
object LoginResultBroker {

    @JvmStatic
    fun register(fragment: BaseFragment, listener: ResultListener<LoginResult>) {
        // The application context is kept so the SDK calls and the later delivery do not hold on
        // to the screen's context.
        val context = fragment.requireContext().applicationContext
        val repositoryManager = RepositoryManager.instance(context)

        fun deliver() {
            // DESTROYED and INITIALIZED are below CREATED, so a screen that is gone never gets the
            // outcome.
            if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                val token = OAX(context).communityX().user().activeSession?.token
                // Built as JSON and mapped, so success is true exactly when a session token
                // exists, and the session is left out without one.
                val json = ObjectMappers.getSharedMapper().createObjectNode().put("success", token != null)
                token?.let { json.putObject("session").put("token", it) }
                listener.onResult(ObjectMappers.getSharedMapper().treeToValue(json, LoginResult::class.java))
            }
        }

        if (OAX(context).communityX().user().activeSession != null) {
            // Posted even when a session already exists, so the listener is always called on the
            // main thread after register returns.
            Handler(Looper.getMainLooper()).post { deliver() }
            return
        }

        repositoryManager.registerSyncStatusListener(object : RepositoryManager.SyncStatusListener {
            // A stopped status before any running one is ignored, so only the end of a sync that
            // was seen to start delivers.
            private var sawRunning = false

            override fun onStatusChanged(authority: SyncAuthority, syncStatus: SyncStatus) {
                if (authority != SyncAuthority.COMMUNITY) return
                if (syncStatus.isRunning) {
                    sawRunning = true
                } else if (sawRunning) {
                    // Unregistered before delivering, so one sync end delivers once.
                    repositoryManager.unregisterSyncStatusListener(this)
                    Handler(Looper.getMainLooper()).post { deliver() }
                }
            }
        })
        // Requested after the listener is registered, so the sync's running status cannot be
        // missed.
        repositoryManager.requestCommunitySync()
    }
}
