package com.zendelix.framework.util

/**
 * Base of a companion object that keeps one instance of its class per process, created on first
 * request from the argument given then (e.g. a Context). Later arguments are ignored.
 */
open class SingletonHolderBase<out T, in A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        // Fast path without locking; @Volatile makes an instance set by another thread visible
        // here.
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                // The second check under the lock makes the creator run once; it is then dropped
                // so it and anything it captured can be collected.
                creator = null
            }
        }
    }
}
