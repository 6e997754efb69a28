package com.zendelix.showcase.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.Block
import com.zendelix.showcase.map.style.MapCatalog

/**
 * The map catalog for the layer picker: the base maps and styles to choose from, read off the
 * main thread; `reload` reads it again after a failure.
 */
class MapLayersViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val mapCatalog = MutableLiveData<MapCatalog?>()

    /** The catalog; null when it could not be read. Read on first call. */
    fun getMapCatalog(): LiveData<MapCatalog?> {
        // A null value means not read yet or a failed read, so both cases read the catalog again
        // here.
        if (mapCatalog.value == null) {
            reload()
        }
        return mapCatalog
    }

    fun reload() {
        // MapCatalog.load runs inside the Block, off the main thread; only its answer is set on
        // the value.
        oax.util().block(Block { MapCatalog.load(getApplication()) }).async { mapCatalog.value = it }
    }

    override fun onCleared() {
        // Cancels a read still running so that no answer is set after the view model is gone.
        oax.cancel()
    }
}
