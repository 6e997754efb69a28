package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder

/**
 * A knowledge page (loaded through the SDK under its name) with the signed-in user, and whether a
 * sign-in was started from the pages.
 */
class KnowledgePageViewModel(application: Application) : AndroidViewModel(application) {

    /** Whether a sign-in was started from the pages, and whether it goes on to the community. */
    enum class LoginState { NONE, REQUESTED, REQUESTED_WITH_REDIRECT }

    /**
     * Its loads end in onCleared, so no answer reaches a cleared model.
     */
    private val oax = OAX(application)

    /**
     * Null when the page could not be loaded. A pair is only built once a page has loaded.
     */
    private val page = MediatorLiveData<Pair<KnowledgePageSnippet, User?>?>()

    private var pageName: String? = null

    private var loaded: KnowledgePageSnippet? = null

    var loginState = LoginState.NONE

    /** The signed-in user; null while nobody is signed in. */
    val user: LiveData<User?> = CurrentUserHolder.getInstance(application)

    /** The page with the user; null when the page could not be loaded. */
    fun loadKnowledgePage(name: String): LiveData<Pair<KnowledgePageSnippet, User?>?> {
        // The user source is added on the first load only. MediatorLiveData throws when the same
        // source is added again with another observer.
        if (pageName == null) {
            // Before a page has loaded, a change of user emits nothing.
            page.addSource(user) { current -> loaded?.let { page.value = Pair(it, current) } }
        }
        // A later name replaces the page's name; the user source stays.
        pageName = name
        reload()
        return page
    }

    fun reload() {
        // No page asked for yet: nothing to load.
        val name = pageName ?: return
        oax.contents().loadOoiSnippets(listOf(name)).async { snippets ->
            loaded = snippets?.filterIsInstance<KnowledgePageSnippet>()?.firstOrNull()
            // Pairs the page with the user as known now; later changes come through the source
            // above.
            page.value = loaded?.let { Pair(it, user.value) }
        }
    }

    override fun onCleared() {
        oax.cancel()
    }
}
