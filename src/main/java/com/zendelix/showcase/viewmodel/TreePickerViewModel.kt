package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.search.SearchType

/**
 * The users a person picker offers (e.g. the responsibles of a facility or the assignees of a
 * task): the project's users, found through the SDK's search for the user type.
 */
class TreePickerViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private var snippets: MutableLiveData<List<UserSnippet>?>? = null

    /** The users; null when they cannot be loaded. Loaded on the first call. */
    fun getSnippets(): LiveData<List<UserSnippet>?> {
        // The first call makes the LiveData and starts the load; later calls return the same one.
        return snippets ?: MutableLiveData<List<UserSnippet>?>().also {
            snippets = it
            // After the assignment, since the load's callback writes through snippets.
            reload()
        }
    }

    /** Loads the users again; the answer replaces the value. */
    fun reload() {
        val query = FilterQueryX.builder().type(SearchType.USER).build()
        // Only the first page of up to MAX_USERS users is asked for; results other than users are
        // dropped, and a failed search gives null.
        oax.contents().search(query, 0, MAX_USERS).async { response ->
            snippets?.value = response?.results?.filterIsInstance<UserSnippet>()
        }
    }

    override fun onCleared() {
        oax.cancel()
    }

    private companion object {
        const val MAX_USERS = 500
    }
}
