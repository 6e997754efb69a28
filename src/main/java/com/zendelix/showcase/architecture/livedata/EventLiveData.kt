/*
 * Delivers each set value as a one-time event. It counts setValue calls and wraps every observer
 * so the wrapper forwards only values newer than the count it last saw. wrap() starts that count
 * at the current version, so the value LiveData replays to a new observer is dropped. The wrappers
 * map pairs each original observer with its wrapper so removal works with either.
 */
package com.zendelix.showcase.architecture.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A LiveData of events: each value set is handed to the observers once, and not again to an
 * observer that comes later (e.g. after a screen rotation).
 */
class EventLiveData<T> : MutableLiveData<T>() {

    private var version = 0

    private val wrappers = HashMap<Observer<in T>, Observer<in T>>()

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, wrap(observer))
    }

    override fun observeForever(observer: Observer<in T>) {
        super.observeForever(wrap(observer))
    }

    override fun removeObserver(observer: Observer<in T>) {
        val target: Observer<in T> = wrappers.remove(observer) ?: observer
        // Handles removal by the wrapper itself, as when LiveData drops the observers of a
        // destroyed owner, so the map entry goes away either way.
        wrappers.values.remove(observer)
        super.removeObserver(target)
    }

    override fun setValue(value: T) {
        // postValue also ends in setValue, so posted values are counted too.
        version++
        super.setValue(value)
    }

    private fun wrap(observer: Observer<in T>): Observer<in T> {
        // events set before the observer came are not handed to it
        var seen = version
        val wrapper = Observer<T> { value ->
            if (seen != version) {
                seen = version
                observer.onChanged(value)
            }
        }
        wrappers[observer] = wrapper
        return wrapper
    }
}
