package com.zendelix.showcase.data.viewmodels

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.ooi.GroupState
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder
import com.zendelix.showcase.viewmodel.OoiEditViewModel

/**
 * Edits a social group in the social group repository, for the signed-in [user].
 */
class SocialGroupViewModel(application: Application) : OoiEditViewModel<SocialGroup, SocialGroup.Builder>(application) {

    /** The signed-in user (null while nobody is signed in). */
    val user: LiveData<User?> = CurrentUserHolder.getInstance(application)

    /**
     * Groups are loaded from the social group repository.
     */
    override fun loadRequest(id: String): BaseRequest<SocialGroup> = repositoryManager.getSocialGroups().loadItem(id)

    /** A new group starts public. */
    override fun createOoi(initialArgs: Bundle?): SocialGroup = SocialGroup.builder().groupState(GroupState.PUBLIC).build()

    /**
     * Edits start from a builder of the loaded group, so unchanged fields are kept.
     */
    override fun newBuilder(ooi: SocialGroup): SocialGroup.Builder = ooi.newBuilder()

    /** A group the user may not change is not stored (the request answers null). */
    override fun saveRequest(ooi: SocialGroup): BaseRequest<SocialGroup> =
        if (isNewOoi) repositoryManager.getSocialGroups().saveItem(ooi)
        else repositoryManager.getSocialGroups().tryUpdate(ooi) ?: repositoryManager.getSocialGroups().loadItem("")

    /**
     * Deletes by the group's id alone; the rest of the group is not sent.
     */
    override fun deleteRequest(ooi: SocialGroup): BaseRequest<Boolean> =
        repositoryManager.getSocialGroups().deleteItems(listOf(ooi.id))
}
