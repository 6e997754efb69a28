package com.zendelix.showcase.data.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zendelix.showcase.map.style.MapCatalog;

/**
 * Holds the project's map catalog for the whole app, read once on first use.
 */
public final class MapStyleStore {

    private static MutableLiveData<MapCatalog> catalog;

    private MapStyleStore() {
    }

    /**
     * Synchronized so that two threads asking first load the catalog only once.
     */
    public static synchronized LiveData<MapCatalog> getCatalog(Context context) {
        if (catalog == null) {
            // Loaded with the application context, as the static field outlives every screen.
            catalog = new MutableLiveData<>(MapCatalog.load(context.getApplicationContext()));
        }
        return catalog;
    }
}
