package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.viewmodel.OoiEditViewModel
import java.util.UUID

/**
 * Edits one of the user's comments (review, question, answer, post) in the comment repository; a
 * new one is about the {@code relatedOoi} of the screen's initial arguments and takes their
 * {@code label} and {@code assessment}. A new one has its id from the start, so the screen knows the
 * user's review it saves as its own.
 */
class CommentEditViewModel(application: Application) : OoiEditViewModel<Comment, Comment.Builder>(application) {

    override fun loadRequest(id: String): BaseRequest<Comment> = repositoryManager.getComments().loadItem(id)

    /**
     * Without initial arguments the comment is about no object, has no labels and has an
     * assessment of 0.0; a label that is not a Label is left out.
     */
    override fun createOoi(initialArgs: Bundle?): Comment = Comment.builder()
        .id(UUID.randomUUID().toString())
        .forOoi(initialArgs?.let { BundleUtils.getRelatedOoi(it, "relatedOoi") })
        .labels(listOfNotNull(initialArgs?.getSerializable("label") as? Label))
        .assessment(initialArgs?.getDouble("assessment", 0.0) ?: 0.0)
        .build()

    override fun newBuilder(ooi: Comment): Comment.Builder = ooi.newBuilder()

    override fun saveRequest(ooi: Comment): BaseRequest<Comment> = repositoryManager.getComments().saveItem(ooi)

    /**
     * Deletes by id, with a list of one.
     */
    override fun deleteRequest(ooi: Comment): BaseRequest<Boolean> = repositoryManager.getComments().deleteItems(listOf(ooi.id))
}
