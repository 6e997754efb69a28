package com.zendelix.showcase.framework.lifecycle;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

/** Observing live data for as long as an owner lives. */
public final class LifecycleUtils {

    private LifecycleUtils() {
    }

    /**
     * LiveData delivers updates only while the owner is at least started, and removes the observer
     * when the owner is destroyed.
     */
    public static <T> void observe(LiveData<T> liveData, LifecycleOwner owner, Observer<? super T> observer) {
        liveData.observe(owner, observer);
    }
}
