package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.objects.ooi.verbose.Image

/**
 * The images of the fullscreen gallery, each brought up to date from the server through the SDK.
 */
class ImageViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val loadedImages = MutableLiveData<List<Image>>()

    private var images: List<Image>? = null

    /**
     * The images, in their order. An image the server does not answer for keeps the values it was
     * handed in with; a null list gives an empty one.
     */
    fun getImages(images: List<Image>?): LiveData<List<Image>> {
        // The lists are compared by value, so an equal list handed in again, e.g. after the view
        // is made again, does not start another load.
        if (this.images != images) {
            // A copy taken now, so the block works on the list as it was handed in, and a null
            // list becomes an empty one.
            val requested = images.orEmpty().toList()
            this.images = images
            oax.util().block(Block<List<Image>> {
                requested.map { image ->
                    image.id?.let { oax.contents().loadOoi(it).sync() } as? Image ?: image
                }
            }).async { result -> loadedImages.value = result ?: emptyList() }
        }
        return loadedImages
    }

    override fun onCleared() {
        oax.cancel()
    }
}
