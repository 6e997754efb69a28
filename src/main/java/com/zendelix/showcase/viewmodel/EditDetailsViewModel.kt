package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.platformdata.ResolvableView

/**
 * What the platform offers for editing the details of content in a category (its tag groups and
 * editing blocks), loaded from the server through the SDK.
 */
class EditDetailsViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    /** The category's editing blocks; empty when they cannot be loaded or there is no category (a GPX import). */
    fun resolvableViews(categoryId: String?): LiveData<List<ResolvableView>> {
        // A new LiveData and a new request on each call; nothing is cached.
        val views = MutableLiveData<List<ResolvableView>>()
        // Without a category it answers at once, with no request.
        if (categoryId == null) {
            views.value = emptyList()
            return views
        }
        // A failed load also gives an empty list, so the screen shows the same as for a category
        // without blocks.
        oax.platformData().loadResolvableViews(categoryId).async { views.value = it ?: emptyList() }
        return views
    }

    /** The category's tag groups; empty when they cannot be loaded. */
    fun tagGroups(categoryId: String): LiveData<List<TagGroup>> {
        val groups = MutableLiveData<List<TagGroup>>()
        // As with the blocks, a failure reads as no tag groups.
        oax.platformData().loadTagGroups(categoryId).async { groups.value = it ?: emptyList() }
        return groups
    }

    override fun onCleared() {
        oax.cancel()
    }
}
