package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.viewmodel.OoiEditViewModel

/**
 * Edits one of the user's condition reports in the condition repository; a new one starts at the
 * {@code location} of the screen's initial arguments. It also gives the trees that name the
 * report's activity and type, and the object a new report is about.
 */
class ConditionViewModel(application: Application) : OoiEditViewModel<Condition, Condition.Builder>(application) {

    private val oax = OAX(application)

    /** The activities (tour categories) a report can be about. */
    val activityTreeData: LiveData<CategoryTree?> by lazy { load(oax.routing().loadTree(OoiType.TOUR)) }

    /** The condition types. */
    val categoryTreeData: LiveData<CategoryTree?> by lazy { load(oax.category().loadTree(OoiType.CONDITION, false)) }

    override fun loadRequest(id: String): BaseRequest<Condition> = repositoryManager.getConditions().loadItem(id)

    override fun createOoi(initialArgs: Bundle?): Condition =
        Condition.builder().point(initialArgs?.let { BundleUtils.getApiLocation(it, "location") }).build()

    override fun newBuilder(ooi: Condition): Condition.Builder = ooi.newBuilder()

    override fun saveRequest(ooi: Condition): BaseRequest<Condition> = repositoryManager.getConditions().saveItem(ooi)

    override fun deleteRequest(ooi: Condition): BaseRequest<Boolean> =
        repositoryManager.getConditions().deleteItems(listOf(ooi.id))

    /** The object (the first of the comma separated ids) a new report is about; null when it cannot be loaded. */
    fun detailedByParentId(parentIds: String): LiveData<OoiDetailed?> =
        load(oax.contents().loadOoi(parentIds.split(',').first().trim()))

    /**
     * Each call makes a new LiveData that the request's answer sets once, to null when it fails.
     */
    private fun <R> load(request: BaseRequest<R>): LiveData<R?> {
        val data = MutableLiveData<R?>()
        request.async { data.value = it }
        return data
    }
}
