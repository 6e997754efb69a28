package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.ContentType

/**
 * The project's content types for the category picker, loaded through the SDK.
 */
class ContentTypesViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val contentTypes = MutableLiveData<List<ContentType>?>()

    /** The content types; null when they could not be loaded. Loaded on first call. */
    fun getContentTypes(): LiveData<List<ContentType>?> {
        // A null value means not loaded yet or a failed load, so both cases load again.
        if (contentTypes.value == null) {
            refresh()
        }
        return contentTypes
    }

    fun refresh() {
        oax.project().contentTypes().async { contentTypes.value = it }
    }

    override fun onCleared() {
        // Cancels a load still running so that its answer is not set after clearing.
        oax.cancel()
    }
}
