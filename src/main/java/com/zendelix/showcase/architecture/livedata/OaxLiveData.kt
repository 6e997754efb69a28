package com.zendelix.showcase.architecture.livedata

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX

/**
 * A LiveData whose value an SDK request chain loads: [start] runs [load] once, [stop] cancels the
 * requests still running, so that a late answer of a stopped loader is dropped.
 */
abstract class OaxLiveData<T>(private val application: Application) : MutableLiveData<T>() {

    /**
     * Made on first use, so a loader that never loads makes no SDK.
     */
    private val sdk: OAX by lazy { OAX(application) }

    private var started = false

    /** Loads the value and sets it (null when it cannot be loaded); called again, it reloads. */
    abstract fun load()

    fun getApplication(): Application = application

    /** The SDK for [load]; its requests are cancelled by [stop]. */
    fun getOax(): OAX = sdk

    fun isStarted(): Boolean = started

    /** Starts loading; a started loader does not load again. */
    fun start() {
        if (!started) {
            started = true
            load()
        }
    }

    /**
     * After stop, start loads again, since start only loads when not started.
     */
    fun stop() {
        if (started) {
            started = false
            sdk.cancel()
        }
    }
}
