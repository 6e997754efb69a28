package com.zendelix.showcase.dialogs

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder
import com.zendelix.showcase.framework.BaseFragment

/**
 * Launches work and screens once their host is ready, and the gates in front of them: each gate
 * reads the signed-in user (the SDK's user profile) and answers on the main thread, as long as the
 * asking screen (or service) is alive. The membership rules are [isPro], [isBasic], [isAdmin],
 * [hasMembership] and [hasSubscription].
 */
object FragmentLauncher {

    /**
     * Runs the block once the owner has started: at once if it has, else on its next start.
     */
    @JvmStatic
    fun runWhenReady(context: Context, owner: LifecycleOwner, block: () -> Unit) {
        // STARTED covers RESUMED as well, so a resumed owner runs the block at once.
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            block()
            return
        }

        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // Removed before the block runs, so the block runs on the first start only.
                owner.lifecycle.removeObserver(this)
                block()
            }
        })
    }

    /**
     * Answers whether a user is signed in; the caller sends anyone else to the login.
     */
    @JvmStatic
    fun requireLogin(owner: LifecycleOwner, callback: (Boolean) -> Unit) {
        loadUser(owner) { user -> callback(user != null) }
    }

    /**
     * Answers whether the signed-in user has a paid membership ([hasMembership]); false for
     * everyone else, the caller offers the membership or the help page.
     */
    @JvmStatic
    fun requireMembership(owner: LifecycleOwner, callback: (Boolean) -> Unit) {
        loadUser(owner) { user -> callback(hasMembership(user)) }
    }

    /**
     * Hands over the signed-in user, or null, once.
     */
    @JvmStatic
    fun loadUser(owner: LifecycleOwner, callback: (User?) -> Unit) {
        RepositoryManager.instance(contextOf(owner)).userProfile.load().async { user ->
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                callback(user)
            }
        }
    }

    /**
     * Hands over the signed-in user (or null) now and on every change, while the owner (the view
     * of a screen that has one) lives.
     */
    @JvmStatic
    fun observeUser(owner: LifecycleOwner, callback: (User?) -> Unit) {
        currentUser(owner).observe(observingOwner(owner), Observer { user -> callback(user) })
    }

    /**
     * Hands over whether the signed-in user is Pro ([isPro]) now and on every change of it.
     */
    @JvmStatic
    fun observeProState(owner: LifecycleOwner, callback: (Boolean) -> Unit) {
        // distinctUntilChanged calls back only when the Pro state flips, not on every change of
        // the user.
        currentUser(owner).map { isPro(it) }.distinctUntilChanged().observe(observingOwner(owner), Observer { pro -> callback(pro) })
    }

    /**
     * Answers whether the app may read the device's location.
     */
    @JvmStatic
    fun withPermission(owner: LifecycleOwner, callback: (Boolean) -> Unit) {
        val context = contextOf(owner)

        // Either fine or coarse location is enough. The answer comes at once, and nothing is
        // requested.
        callback(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * @return whether the user is a Pro member
     */
    @JvmStatic
    fun isPro(user: User?): Boolean {
        // A user without membership, or without a Pro flag, is not Pro.
        return user?.membership?.isProUser == true
    }

    /**
     * @return whether the user has at least the basic membership (level 1 or more)
     */
    @JvmStatic
    fun isBasic(user: User?): Boolean {
        // A missing user or membership counts as level 0.
        return (user?.membership?.level ?: 0) >= 1
    }

    /**
     * @return whether the user holds a business membership (business level above 1)
     */
    @JvmStatic
    fun isAdmin(user: User?): Boolean {
        // A missing business level counts as 0, so only level 2 or more is admin.
        return (user?.membership?.businessLevel ?: 0) > 1
    }

    /**
     * @return whether the user has a paid membership: Pro, or a level or business level above 1
     * (level 1 alone is the free one)
     */
    @JvmStatic
    fun hasMembership(user: User?): Boolean {
        val membership = user?.membership ?: return false

        // For example, level 1 with business level 1 and no Pro flag has no paid membership. Level
        // 2 has one.
        return membership.isProUser || membership.level > 1 || membership.businessLevel > 1
    }

    /**
     * @return whether one of the user's subscriptions runs: active, or cancelled but still paid
     */
    @JvmStatic
    fun hasSubscription(user: User?): Boolean {
        // A user, membership or subscription list that is null counts as no subscription.
        return user?.membership?.subscriptions.orEmpty().any {
            it.status == Subscription.Status.ACTIVE || it.status == Subscription.Status.CANCELLED
        }
    }

    private fun contextOf(owner: LifecycleOwner): Context {
        // An owner that is not a fragment must itself be a Context, such as an activity or a
        // service. A fragment must be attached.
        return if (owner is Fragment) owner.requireContext() else owner as Context
    }

    private fun currentUser(owner: LifecycleOwner): CurrentUserHolder {
        // The holder is taken from the Application, so every caller shares the same user.
        return CurrentUserHolder.getInstance(contextOf(owner).applicationContext as Application)
    }

    private fun observingOwner(owner: LifecycleOwner): LifecycleOwner {
        return if (owner is BaseFragment) owner.lifecycleOwner else owner
    }
}
