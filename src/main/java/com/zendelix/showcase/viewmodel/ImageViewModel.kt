package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image

/**
 * The images of the fullscreen gallery as snippets, each brought up to date from the server
 * through the SDK.
 */
class ImageViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val snippets = MutableLiveData<List<ImageSnippet>>()

    private var images: List<Image>? = null

    /**
     * The images' snippets, in their order. An image the server does not answer for keeps the
     * values it was handed in with; a null list gives an empty one.
     */
    fun getImages(images: List<Image>?): LiveData<List<ImageSnippet>> {
        if (this.images != images) {
            val requested = images.orEmpty().toList()
            this.images = images
            oax.util().block(Block<List<ImageSnippet>> {
                val mapper = ObjectMappers.getSharedMapper()
                requested.map { image ->
                    val loaded = image.id?.let { oax.contents().loadOoi(it).sync() } as? Image
                    mapper.convertValue(loaded ?: image, ImageSnippet::class.java)
                }
            }).async { result -> snippets.value = result ?: emptyList() }
        }
        return snippets
    }

    override fun onCleared() {
        oax.cancel()
    }
}
