package com.zendelix.showcase.architecture.livedata

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * The signed-in user: the SDK's user profile as the device keeps it, or null when nobody is signed
 * in. It is read when the holder is made and again on [load]; while observed, it follows the
 * profile's changes (sign-in, profile sync, sign-out).
 */
class CurrentUserHolder private constructor(private val application: Application) : LiveData<User?>() {

    /**
     * The read in flight, null when none runs; only this read's answer may set the value.
     */
    private var request: BaseRequest<User>? = null

    private val profileChanges = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            load()
        }
    }

    init {
        load()
    }

    /**
     * Reads the profile again; the holder's value changes on the main thread when it is read.
     */
    fun load() {
        // Cancelling the earlier read keeps an older profile from overwriting the answer of this
        // newer one.
        request?.cancel()

        val next = RepositoryManager.instance(application).userProfile.load()
        request = next
        next.async { user ->
            if (request === next) {
                request = null
                value = user
            }
        }
    }

    /**
     * Drops a read that is still running.
     */
    fun release() {
        request?.cancel()
        request = null
    }

    /** Whether somebody is signed in, i.e. the holder holds a user. */
    val isLoggedIn: Boolean
        get() = value != null

    /**
     * Stores the changed user on the device, holds it, and asks for the sync that sends it to the
     * server.
     */
    fun updateUser(changed: User) {
        val repositoryManager = RepositoryManager.instance(application)
        repositoryManager.userProfile.update(changed).async { stored ->
            if (stored != null) {
                value = stored
            }
            repositoryManager.requestSync(Repository.Type.USER_PROFILE)
        }
    }

    /**
     * Stops following the profile's changes once nothing observes the holder any more.
     */
    fun disconnect() {
        // Unregisters only when no observer is left, so a call while observed keeps following the
        // profile.
        if (!hasActiveObservers()) {
            LocalBroadcastManager.getInstance(application).unregisterReceiver(profileChanges)
        }
    }

    override fun onActive() {
        val broadcasts = LocalBroadcastManager.getInstance(application)
        // Create, update and delete of the profile each reload it, with any id, so sign-out also
        // reaches the holder.
        broadcasts.registerReceiver(profileChanges, Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.USER_PROFILE, Repository.Broadcast.ANY_ID))
        broadcasts.registerReceiver(profileChanges, Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, Repository.Broadcast.ANY_ID))
        broadcasts.registerReceiver(profileChanges, Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.USER_PROFILE, Repository.Broadcast.ANY_ID))
        // Changes made while inactive were not followed, so the profile is read again on becoming
        // active.
        load()
    }

    override fun onInactive() {
        disconnect()
    }

    companion object {

        private var instance: CurrentUserHolder? = null

        /**
         * @return the application's holder
         */
        @JvmStatic
        @Synchronized
        fun getInstance(application: Application): CurrentUserHolder {
            val holder = instance
            // A holder made for another Application object is replaced, not shared.
            if (holder != null && holder.application === application) {
                return holder
            }

            return CurrentUserHolder(application).also { instance = it }
        }
    }
}
