package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.data.repository.MapStyleStore
import com.zendelix.showcase.map.style.MapStyleUrl
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.OfflineUtils

/**
 * An offline map's detail page: the map's snippet and data, the style it was saved in, and the
 * actions on it (rename, delete from the account, remove its tiles from the device).
 */
class OfflineMapDetailsViewModel(application: Application) : AndroidViewModel(application) {

    enum class ViewState { IDLE, BUSY, DELETED }

    private val mutableViewState = MutableLiveData(ViewState.IDLE)
    private val mutableSnippetPair = MutableLiveData<Pair<OtherSnippet, OfflineMapSnippetData>?>()

    val viewState: LiveData<ViewState> = mutableViewState

    /** The map's snippet with its offline map data. */
    val snippetPair: LiveData<Pair<OtherSnippet, OfflineMapSnippetData>?> = mutableSnippetPair

    var offlineMapId: String? = null
        private set

    /** The style the map was saved in; null when the catalog no longer has it. */
    var mapStyle: MapStyleUrl? = null
        private set

    /**
     * Reads the snippet the module was opened with.
     *
     * @throws IllegalArgumentException when the arguments hold no offline map snippet
     */
    fun loadArguments(arguments: Bundle?) {
        // Both casts give null for missing arguments or a snippet of another kind, and the next
        // line then throws.
        val snippet = arguments?.let { BundleUtils.getOoiSnippet(it, "ooi_snippet") } as? OtherSnippet
        val data = snippet?.data as? OfflineMapSnippetData
            ?: throw IllegalArgumentException("No offline map snippet")
        offlineMapId = snippet.id
        val config = data.offlineMap?.mapConfig
        // The style is looked up in the catalog as it is held now; while the catalog has no value,
        // or there is no map config, mapStyle stays null.
        mapStyle = config?.let {
            MapStyleStore.getCatalog(getApplication()).value?.getMapStyleUrl(getApplication(), it.name, it.style)
        }
        mutableSnippetPair.value = snippet to data
    }

    /** A failed download of this map leaves the page usable again. */
    fun handleDownloadState(downloadState: DownloadState) {
        mutableViewState.value = ViewState.IDLE
    }

    /** Removes the map's saved tiles from the device (before a new download, or on request). */
    fun runPendingAction() {
        // Without a loaded snippet there is no map whose tiles could be removed, so nothing
        // happens.
        val offlineMap = mutableSnippetPair.value?.second?.offlineMap ?: return
        OfflineUtils.deleteRegionsOfMap(getApplication(), offlineMap)
    }

    /** Deletes the map from the user's account and from the device; the page then closes. */
    fun deleteFromAccount() {
        val id = offlineMapId ?: return
        // The tiles are removed before the account deletion answers, so when that deletion fails
        // the page goes back to IDLE with the tiles already gone.
        mutableViewState.value = ViewState.BUSY
        runPendingAction()
        // Only an answer of true closes the page; false or null goes back to IDLE.
        RepositoryManager.instance(getApplication()).getOfflineMaps().deleteByIds(listOf(id)).async { deleted ->
            mutableViewState.value = if (deleted == true) ViewState.DELETED else ViewState.IDLE
        }
    }

    /** Gives the map a new title in the user's offline maps; the page shows the map as the list reads it then. */
    fun renameMap(name: String) {
        val id = offlineMapId ?: return
        // A blank name is ignored; any other name is stored trimmed, e.g. "  Alps " as "Alps".
        if (name.isBlank()) {
            return
        }
        val manager = RepositoryManager.instance(getApplication())
        manager.getOfflineMaps().rename(id, name.trim()).async {
            // The whole offline map list is read again and the renamed map picked out by id;
            // whatever the rename answered, the page keeps its old snippet when the map is not in
            // that list.
            manager.loadSnippets(Repository.Type.OFFLINE_MAPS, null).async { snippets ->
                (snippets?.firstOrNull { it.id == id } as? OtherSnippet)?.let { mutableSnippetPair.value = it to it.data as OfflineMapSnippetData }
            }
        }
    }
}
