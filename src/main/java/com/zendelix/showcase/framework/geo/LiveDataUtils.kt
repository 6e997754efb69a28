/*
 * Wraps LiveData observation in four forms: forever, bound to a lifecycle, one-shot with
 * self-removal, and throttled. Each throttled call registers its own ThrottledObserver. It keeps
 * the time of its last hand-off and at most one waiting value, and posts one delayed delivery on
 * the main looper. It also watches the owner's lifecycle, so a value that falls due while the
 * owner is stopped is handed on at the next ON_START.
 */
package com.zendelix.showcase.framework.geo

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Ways to observe LiveData beyond plain `observe`: for as long as the app lives, once, or at most
 * once per interval.
 */
object LiveDataUtils {

    /**
     * Observes for as long as the app lives, for holders without a lifecycle (e.g. the track
     * recorder).
     */
    @JvmStatic
    fun <T> observe(liveData: LiveData<T>, observer: Observer<T>) {
        // Nothing here removes this observer; the caller must call removeObserver.
        liveData.observeForever(observer)
    }

    /**
     * Observes while the owner is at least started.
     */
    @JvmStatic
    fun <T> observe(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<T>) {
        liveData.observe(owner, observer)
    }

    /**
     * Hands the first value (e.g. the current user, null when signed out) to [onUser] once, then
     * stops observing.
     */
    @JvmStatic
    fun <T> observeUser(liveData: LiveData<T>, owner: LifecycleOwner, onUser: (T) -> Unit) {
        liveData.observe(owner, object : Observer<T> {
            override fun onChanged(value: T) {
                // Removed before onUser runs, so a value set from inside onUser does not reach it
                // again.
                liveData.removeObserver(this)
                onUser(value)
            }
        })
    }

    /**
     * Hands values on at most once per [intervalMillis]: a value that comes sooner waits until the
     * interval is over, and only the latest waiting value is handed on.
     */
    @JvmStatic
    fun <T> observeThrottled(liveData: LiveData<T>, owner: LifecycleOwner, intervalMillis: Long, observer: Observer<T>) {
        liveData.observe(owner, ThrottledObserver(owner, intervalMillis, observer))
    }

    private class ThrottledObserver<T>(
        private val owner: LifecycleOwner,
        private val intervalMillis: Long,
        private val target: Observer<T>
    ) : Observer<T> {

        private val handler = Handler(Looper.getMainLooper())
        /**
         * Half of Long.MIN_VALUE keeps lastDelivery + intervalMillis - now from overflowing while
         * staying far below zero, so the first value is handed on at once.
         */
        private var lastDelivery = Long.MIN_VALUE / 2
        private var pending: T? = null
        private var scheduled = false
        /**
         * pending cannot show whether a value is waiting, since T may be nullable; held marks a
         * value kept back while the owner was stopped.
         */
        private var held = false

        init {
            owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START && held && !scheduled) {
                    @Suppress("UNCHECKED_CAST")
                    deliver(pending as T, SystemClock.uptimeMillis())
                }
            })
        }

        override fun onChanged(value: T) {
            val now = SystemClock.uptimeMillis()
            val wait = lastDelivery + intervalMillis - now
            // While a delivery is posted, even a late value goes to pending, so values stay in
            // order. With interval 1000 and the last hand-off at 5000, a value at 5300 waits 700
            // ms; one at 5600 replaces it, so only the 5600 value arrives at 6000.
            if (wait <= 0 && !scheduled) {
                deliver(value, now)
            } else {
                pending = value
                if (!scheduled) {
                    scheduled = true
                    handler.postDelayed({
                        scheduled = false
                        // a value still waiting when the owner has gone is held until it starts again
                        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                            @Suppress("UNCHECKED_CAST")
                            deliver(pending as T, SystemClock.uptimeMillis())
                        } else {
                            held = true
                        }
                    }, wait)
                }
            }
        }

        private fun deliver(value: T, time: Long) {
            // The next interval counts from the actual hand-off, not from when the value arrived.
            lastDelivery = time
            pending = null
            held = false
            target.onChanged(value)
        }
    }
}
