package com.zendelix.showcase.viewmodel

import android.app.Application
import android.graphics.BitmapFactory
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.ImageApi
import com.zendelix.showcase.content.gallery.ImageStorage

/**
 * Downloads images from the server in full size and saves them to the device's pictures.
 */
class ImageDownloadViewModel(application: Application) : AndroidViewModel(application) {

    class ImageDownloadState(val isActive: Boolean)

    private val oax = OAX(application)
    /**
     * Uses the same OAX and configuration as the other requests of this model.
     */
    private val imageApi = ImageApi(oax, oax.configuration)

    private val mutableState = MutableLiveData<ImageDownloadState>()
    val state: LiveData<ImageDownloadState> = mutableState

    /**
     * Downloads and saves the images one after another; the state is active until all are done.
     * An image that cannot be loaded or saved is skipped.
     */
    fun download(imageIds: List<String>) {
        mutableState.value = ImageDownloadState(true)
        val context = getApplication<Application>()
        // All requests are built first and only run when iterative starts them.
        val saves = imageIds.mapTo(mutableListOf()) { id ->
            val load = imageApi.loadImage(imageApi.imageUrl(OAImage.builder(id).build(), 0, 0))
            oax.util().after(load) { stream ->
                stream.use { BitmapFactory.decodeStream(it) }?.let { ImageStorage.saveImage(context, it) }
            }
        }
        // Inactive only after the last image has finished, saved or not.
        oax.util().iterative(saves).async { mutableState.value = ImageDownloadState(false) }
    }
}
