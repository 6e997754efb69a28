package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Loads content snippets by id, in the order of the ids; `reload` loads the last ids again.
 */
class SnippetsViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val snippets = MutableLiveData<List<OoiSnippet>?>()

    private var ids: List<String> = emptyList()

    /** The snippets; null when they could not be loaded. */
    fun loadSnippets(ids: List<String>): LiveData<List<OoiSnippet>?> {
        // Copied so that later changes to the caller's list do not change what reload asks for.
        this.ids = ArrayList(ids)
        reload()
        return snippets
    }

    fun reload() {
        // Before loadSnippets this asks for an empty list. Overlapping loads all set the same
        // LiveData, and the last to answer wins.
        oax.contents().loadOoiSnippets(ids).async { snippets.value = it }
    }

    override fun onCleared() {
        oax.cancel()
    }
}
