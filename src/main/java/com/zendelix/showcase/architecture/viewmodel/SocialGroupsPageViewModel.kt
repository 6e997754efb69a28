package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.search.SearchType

/**
 * The social groups page: the user's groups (stored by the sync), the server's groups, and of
 * those the ones the user is not in yet as recommendations. They are loaded again whenever one of
 * the user's groups is stored, changed or deleted.
 */
class SocialGroupsPageViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val repositoryManager = RepositoryManager.instance(application)

    private val mutableMyGroups = MutableLiveData<List<SocialGroup>?>()
    private val mutableRecommendedGroups = MutableLiveData<List<OoiSnippet>?>()
    private val mutableAllGroups = MutableLiveData<List<OoiSnippet>?>()

    /** The user's groups; null when they could not be read. */
    val myGroups: LiveData<List<SocialGroup>?> = mutableMyGroups

    /** The server's groups that the user is not in; null when they could not be loaded. */
    val recommendedGroups: LiveData<List<OoiSnippet>?> = mutableRecommendedGroups

    /** The server's groups; null when they could not be loaded. */
    val allGroups: LiveData<List<OoiSnippet>?> = mutableAllGroups

    /**
     * One receiver serves all three filters; any change to any of the user's groups triggers a
     * full refresh.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refresh()
        }
    }

    init {
        val manager = LocalBroadcastManager.getInstance(application)
        // ANY_ID: the broadcasts for every group are received, not those of one group.
        manager.registerReceiver(receiver, Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, Repository.Broadcast.ANY_ID))
        manager.registerReceiver(receiver, Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, Repository.Broadcast.ANY_ID))
        manager.registerReceiver(receiver, Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, Repository.Broadcast.ANY_ID))
        refresh()
    }

    fun refresh() {
        // The server's groups are searched only after the user's own have answered, so the
        // recommendations can leave those out.
        repositoryManager.socialGroups.loadSocialGroups().async { mine ->
            mutableMyGroups.value = mine
            val query = FilterQueryX.builder().type(SearchType.SOCIAL_GROUP).build()
            // Only the first page (offset 0, PAGE_SIZE results) is loaded; groups beyond it are
            // neither listed nor recommended.
            oax.contents().search(query, 0, PAGE_SIZE).async { page ->
                val all = page?.results
                // When the user's groups could not be read, nothing is left out and every group is
                // recommended.
                val myIds = mine.orEmpty().map { it.id }.toSet()
                mutableAllGroups.value = all
                // Null when the search failed, like allGroups.
                mutableRecommendedGroups.value = all?.filter { it.id !in myIds }
            }
        }
    }

    override fun onCleared() {
        // Unregisters the receiver for all three filters.
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver)
        oax.cancel()
    }

    private companion object {
        const val PAGE_SIZE = 100
    }
}
