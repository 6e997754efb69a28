package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.objects.search.SearchType

/**
 * The project's challenges and its challenges page, loaded from the server through the SDK.
 */
class ChallengeViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private var challenges: MutableLiveData<List<OoiDetailed>?>? = null

    private var page: MutableLiveData<ProjectPage?>? = null

    /** The challenges with their details, loaded on the first call; null when they cannot be loaded. */
    fun challenges(): LiveData<List<OoiDetailed>?> {
        // Created and loaded on the first call only; later calls return the same LiveData.
        return challenges ?: MutableLiveData<List<OoiDetailed>?>().also {
            challenges = it
            loadChallenges(it)
        }
    }

    /** The project's challenges page, loaded on the first call; null when it cannot be loaded. */
    fun pageData(): LiveData<ProjectPage?> {
        return page ?: MutableLiveData<ProjectPage?>().also {
            page = it
            loadPage(it)
        }
    }

    /** Loads what has been asked for again; the answers replace the values. */
    fun refresh() {
        // Only what has been asked for is loaded again.
        challenges?.let { loadChallenges(it) }
        page?.let { loadPage(it) }
    }

    /** Loads again after a failed load. */
    fun reload() {
        refresh()
    }

    private fun loadChallenges(target: MutableLiveData<List<OoiDetailed>?>) {
        val query = FilterQueryX.builder().type(SearchType.CHALLENGE).build()
        oax.util().block(Block<List<OoiDetailed>?> {
            // Only the first MAX_CHALLENGES hits are taken. A failed search makes the whole answer
            // null.
            val snippets = oax.contents().search(query, 0, MAX_CHALLENGES).sync()?.results
                    ?: return@Block null
            // Details are loaded one at a time after the search. Hits without an id or whose
            // details fail are left out, so the list may be shorter than the hits.
            snippets.mapNotNull { snippet -> snippet.id?.let { oax.contents().loadOoi(it).sync() } }
        }).async { target.value = it }
    }

    private fun loadPage(target: MutableLiveData<ProjectPage?>) {
        oax.project().projectPage(ProjectPage.Type.CHALLENGES_PAGE).async { target.value = it }
    }

    override fun onCleared() {
        oax.cancel()
    }

    private companion object {
        /**
         * The most challenges one search asks for.
         */
        const val MAX_CHALLENGES = 100
    }
}
