package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.ProjectPage

/**
 * The project's discover page, loaded from the server through the SDK; null when it cannot be
 * loaded.
 */
class ProjectPageViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val pageData = MutableLiveData<ProjectPage?>()

    /** The page, loaded on first use. */
    val page: LiveData<ProjectPage?>
        get() {
            // loaded is set before the request answers, so reading page again while the page is
            // loading does not start a second load.
            if (!loaded) loadPage()
            return pageData
        }

    private var loaded = false

    fun loadPage() {
        loaded = true
        // Each call starts a new request; every answer sets the page, so the last one to answer is
        // shown.
        oax.project().projectPage(ProjectPage.Type.DISCOVER_PAGE).async { pageData.value = it }
    }

    /** Loads the page again (pull to refresh). */
    fun refresh() {
        loadPage()
    }

    override fun onCleared() {
        oax.cancel()
    }
}
