package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.Image

/**
 * Takes an image that an image edit screen hands back: a null image means the image with this id
 * was removed, any other is its new state.
 */
interface ImageSaver {
    /**
     * Both may be null; a removal comes as a null image with the removed image's id.
     */
    fun onImageSelectionChanged(imageId: String?, image: Image?)
}
