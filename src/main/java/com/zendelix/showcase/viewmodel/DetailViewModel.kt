package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The content object that a detail page and its nested pages show, loaded from the server through
 * the SDK; the pages under one parent share it.
 */
class DetailViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val ooi = MutableLiveData<OoiDetailed?>()

    private var ooiId: String? = null

    /**
     * The object, loaded on the first call for its id; null when it cannot be loaded. The type and
     * the share token do not change what the server answers for the id.
     */
    fun loadOoi(ooiId: String, ooiType: OoiType?, shareToken: String?): LiveData<OoiDetailed?> {
        if (this.ooiId != ooiId) {
            this.ooiId = ooiId
            oax.contents().loadOoi(ooiId).async { ooi.value = it }
        }
        return ooi
    }

    /** Shows the given object (a preview) instead of loading it; its id then loads nothing more. */
    fun show(detailed: OoiDetailed) {
        ooiId = detailed.id
        ooi.value = detailed
    }

    /** The object shown, whatever loaded or gave it. */
    fun current(): LiveData<OoiDetailed?> = ooi

    override fun onCleared() {
        oax.cancel()
    }
}
