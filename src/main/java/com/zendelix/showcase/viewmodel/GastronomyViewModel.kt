package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.utils.BundleUtils

/**
 * Edits one of the user's gastronomy entries in the gastronomy repository; a new one starts at the
 * {@code location} of the screen's initial arguments.
 */
class GastronomyViewModel(application: Application) : OoiEditViewModel<Gastronomy, Gastronomy.Builder>(application) {

    override fun loadRequest(id: String): BaseRequest<Gastronomy> = repositoryManager.getGastronomies().loadItem(id)

    /**
     * Without initial arguments the point is null.
     */
    override fun createOoi(initialArgs: Bundle?): Gastronomy =
        Gastronomy.builder().point(initialArgs?.let { BundleUtils.getApiLocation(it, "location") }).build()

    override fun newBuilder(ooi: Gastronomy): Gastronomy.Builder = ooi.newBuilder()

    /**
     * New and existing entries are both stored through saveItem.
     */
    override fun saveRequest(ooi: Gastronomy): BaseRequest<Gastronomy> = repositoryManager.getGastronomies().saveItem(ooi)

    /**
     * Deletes by id, as a list of one.
     */
    override fun deleteRequest(ooi: Gastronomy): BaseRequest<Boolean> =
        repositoryManager.getGastronomies().deleteItems(listOf(ooi.id))
}
