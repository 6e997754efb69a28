package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.platformdata.PlatformDataObject

/**
 * The licenses an image can be published under, loaded from the server through the SDK.
 */
class ImageLicenseViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val licenses = MutableLiveData<List<PlatformDataObject>?>()

    /**
     * Guards the first load only. reload always sends a request.
     */
    private var loaded = false

    /** The licenses, loaded on the first call; null when they cannot be loaded. */
    fun licenses(): LiveData<List<PlatformDataObject>?> {
        if (!loaded) {
            loaded = true
            reload()
        }
        return licenses
    }

    /** Loads the licenses again; the answer replaces the value. */
    fun reload() {
        // A failed load sets null and replaces a list loaded before.
        oax.platformData().loadPlatformData("licenses").async { licenses.value = it }
    }

    override fun onCleared() {
        oax.cancel()
    }
}
