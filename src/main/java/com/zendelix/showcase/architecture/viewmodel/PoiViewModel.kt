package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Loads the snippets of points of interest (e.g. those along a tour's elevation profile).
 */
class PoiViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    /** The POIs' snippets in the given order; null when they could not be loaded. */
    fun getPois(ids: List<String>): LiveData<List<OoiSnippet>?> {
        val pois = MutableLiveData<List<OoiSnippet>?>()
        // One request per call; failure gives null.
        oax.contents().loadOoiSnippets(ids).async { pois.value = it }
        return pois
    }

    override fun onCleared() {
        // Loads still running do not answer after the model is cleared.
        oax.cancel()
    }
}
