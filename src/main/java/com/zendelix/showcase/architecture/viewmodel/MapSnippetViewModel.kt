package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The data behind the map's snippet sheet: the bound snippet, its detailed object for the map,
 * and a buddy beacon's latest message. Loads for a snippet that is no longer bound are dropped.
 */
class MapSnippetViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Cancelling it drops every load still running here, detailed objects and messages alike.
     */
    private val oax = OAX(application)

    private var boundSnippet: OoiSnippet? = null

    /** Binds the shown snippet; null unbinds it and drops the loads still running. */
    fun bindSnippet(owner: LifecycleOwner, snippet: OoiSnippet?) {
        // Only a change of the bound id cancels, so binding the same snippet again keeps its
        // loads.
        if (snippet?.id != boundSnippet?.id) {
            oax.cancel()
        }
        boundSnippet = snippet
    }

    /** The detailed object; null when it could not be loaded. */
    fun detailedLiveData(id: String, type: OoiType?): LiveData<OoiDetailed?> {
        val detailed = MutableLiveData<OoiDetailed?>()
        // Each call makes a new LiveData and a new request.
        oax.contents().loadOoi(id).async { detailed.value = it }
        return detailed
    }

    /** The beacon's latest message read again from its snippet; null when the buddy has none. */
    fun buddyBeaconLiveData(buddyBeaconId: String, buddyId: String): LiveData<BuddyBeaconMessage?> {
        val message = MutableLiveData<BuddyBeaconMessage?>()
        // Only OtherSnippet entries that carry buddy beacon data are read. The first message from
        // the given buddy is taken; failure or no match gives null.
        oax.contents().loadOoiSnippets(listOf(buddyBeaconId)).async { snippets ->
            message.value = snippets.orEmpty()
                .mapNotNull { ((it as? OtherSnippet)?.data as? BuddyBeaconSnippetData)?.buddyBeacon?.message }
                .firstOrNull { it.buddy?.id == buddyId }
        }
        return message
    }

    override fun onCleared() {
        oax.cancel()
    }
}
