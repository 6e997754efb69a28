package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion

/**
 * The buddy beacon's sharing, kept on the server through the SDK: the users who follow the
 * signed-in user's beacon (added and removed by id), and the follow link (requested and revoked).
 */
class ShareViewModel(application: Application) : AndroidViewModel(application) {

    private val beacon = OAX(application).buddyBeacon()

    private val buddies = MutableLiveData<List<UserSuggestion>>()

    private val linkUrl = MutableLiveData<String?>()

    /** The followers; loaded on the first call, an unanswered load leaves it empty. */
    fun getBuddies(): LiveData<List<UserSuggestion>> {
        // The list has no value until the first answer comes, so every call before then starts
        // another load.
        if (buddies.value == null) {
            // A null answer gives an empty list, which also stops further calls from loading
            // again.
            beacon.loadFollowers().async { buddies.value = it.orEmpty() }
        }
        return buddies
    }

    fun addFollowers(ids: List<String?>) {
        // Null ids are dropped; an update that answers null leaves the list as it was.
        beacon.updateFollowers(ids.filterNotNull(), emptyList()).async { followers -> followers?.let { buddies.value = it } }
    }

    fun removeFollowers(ids: List<String>) {
        beacon.updateFollowers(emptyList(), ids).async { followers -> followers?.let { buddies.value = it } }
    }

    /** The follow link, null while there is none; loaded on the first call. */
    fun getLinkUrl(): LiveData<String?> {
        // isInitialized is used because a null link set by an answer still counts as loaded, which
        // a check of value against null would not see.
        if (!linkUrl.isInitialized) {
            beacon.loadFollowLink().async { linkUrl.value = it }
        }
        return linkUrl
    }

    fun requestLink() {
        // A null answer keeps the link shown now.
        beacon.createFollowLink().async { url -> url?.let { linkUrl.value = it } }
    }

    fun revokeLink() {
        // Only an answer of true clears the link.
        beacon.revokeFollowLink().async { revoked -> if (revoked == true) linkUrl.value = null }
    }
}
