package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.utils.BundleUtils

/**
 * Edits one of the user's tasks or inspections in the task repository; a new one takes
 * {@code is_open}, {@code dateOfInspection} and the objects it is about ({@code relatedOois}) from the screen's initial arguments.
 */
class TaskViewModel(application: Application) : OoiEditViewModel<Task, Task.Builder>(application) {

    override fun loadRequest(id: String): BaseRequest<Task> = repositoryManager.getTasks().loadItem(id)

    /**
     * Without arguments a new task is open, with no inspection date and no related objects; a
     * missing is_open also means open.
     */
    override fun createOoi(initialArgs: Bundle?): Task = Task.builder()
        .isOpen(initialArgs?.getBoolean("is_open", true) ?: true)
        .dateOfInspection(initialArgs?.getString("dateOfInspection"))
        .forContentList(initialArgs?.let { BundleUtils.getRelatedOois(it, "relatedOois") })
        .build()

    override fun newBuilder(ooi: Task): Task.Builder = ooi.newBuilder()

    override fun saveRequest(ooi: Task): BaseRequest<Task> = repositoryManager.getTasks().saveItem(ooi)

    /**
     * Deletes through a list of just this task's id.
     */
    override fun deleteRequest(ooi: Task): BaseRequest<Boolean> = repositoryManager.getTasks().deleteItems(listOf(ooi.id))
}
