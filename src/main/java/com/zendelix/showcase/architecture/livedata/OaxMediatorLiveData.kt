package com.zendelix.showcase.architecture.livedata

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

/**
 * A LiveData that combines others: each linked source hands its values to its handler, which sets
 * this value. Between [start] and [stop] the sources are followed even without an observer of this
 * one (e.g. while a service records a track and no screen shows it).
 */
class OaxMediatorLiveData<T>(private val application: Application) : MediatorLiveData<T>() {

    /**
     * An empty observer that keeps this one active, and so its sources followed, between start and
     * stop.
     */
    private val keepActive = Observer<T> { }

    private var started = false

    fun getApplication(): Application = application

    /** Follows the source: each of its values goes to [handler]. A source is linked once. */
    fun <S> link(source: LiveData<S>, handler: (S?) -> Unit) {
        // Linking a source again throws, since each call hands addSource a new observer.
        addSource(source) { value -> handler(value) }
    }

    fun <S> unlink(source: LiveData<S>) {
        removeSource(source)
    }

    fun start() {
        if (!started) {
            started = true
            observeForever(keepActive)
        }
    }

    fun stop() {
        if (started) {
            started = false
            removeObserver(keepActive)
        }
    }
}
