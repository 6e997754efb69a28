package com.zendelix.showcase.data.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.viewmodel.OoiEditViewModel

/**
 * Edits one of the user's tours (or plans) in the tour repository; the next sync sends the changes.
 */
class TourViewModel(application: Application) : OoiEditViewModel<Tour, Tour.Builder>(application) {

    /**
     * Tours are read and written in the tour repository, not through the content service.
     */
    override fun loadRequest(id: String): BaseRequest<Tour> = repositoryManager.getTours().loadTour(id)

    /**
     * The arguments are ignored; a new tour starts empty.
     */
    override fun createOoi(initialArgs: Bundle?): Tour = Tour.builder().build()

    override fun newBuilder(ooi: Tour): Tour.Builder = ooi.newBuilder()

    override fun saveRequest(ooi: Tour): BaseRequest<Tour> = repositoryManager.getTours().saveTour(ooi)

    /**
     * Deletes by the tour's id alone.
     */
    override fun deleteRequest(ooi: Tour): BaseRequest<Boolean> = repositoryManager.getTours().deleteByIds(listOf(ooi.id))
}
