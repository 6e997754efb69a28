package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils

/**
 * Edits one of the user's images in the image repository (licence, author, source, point).
 */
class ImageEditViewModel(application: Application) : OoiEditViewModel<Image, Image.Builder>(application) {

    /** The image handed to the screen, as it is there (a new one is not in the repository yet). */
    override fun loadRequest(id: String): BaseRequest<Image> =
        arguments?.let { BundleUtils.getImage(it, "image") }?.let { ResultRequest(it) } ?: repositoryManager.getImages().loadItem(id)

    /**
     * Whether an image is new comes from the repository's draft state, not from the id.
     */
    override fun isNew(id: String): Boolean = repositoryManager.getImages().isDraft(id)

    /**
     * Without initial arguments the repository still gets a Bundle, an empty one.
     */
    override fun createOoi(initialArgs: Bundle?): Image = repositoryManager.getImages().newItem(initialArgs ?: Bundle())

    override fun newBuilder(ooi: Image): Image.Builder = ooi.newBuilder()

    /**
     * New images and existing ones both go through saveItem.
     */
    override fun saveRequest(ooi: Image): BaseRequest<Image> = repositoryManager.getImages().saveItem(ooi)

    override fun deleteRequest(ooi: Image): BaseRequest<Boolean> = repositoryManager.getImages().deleteItems(listOf(ooi.id))
}
