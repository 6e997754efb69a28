package com.zendelix.showcase.dialogs

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Launches work and screens once their host is ready.
 */
object FragmentLauncher {

    /**
     * Runs the block once the owner has started: at once if it has, else on its next start.
     */
    @JvmStatic
    fun runWhenReady(context: Context, owner: LifecycleOwner, block: () -> Unit) {
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            block()
            return
        }

        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                owner.lifecycle.removeObserver(this)
                block()
            }
        })
    }
}
