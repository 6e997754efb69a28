package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.utils.BundleUtils

/**
 * Edits one of the user's points of interest in the POI repository; a new one starts at the
 * {@code location} of the screen's initial arguments.
 */
class PoiEditViewModel(application: Application) : OoiEditViewModel<Poi, Poi.Builder>(application) {

    override fun loadRequest(id: String): BaseRequest<Poi> = repositoryManager.getPois().loadItem(id)

    override fun createOoi(initialArgs: Bundle?): Poi =
        Poi.builder().point(initialArgs?.let { BundleUtils.getApiLocation(it, "location") }).build()

    override fun newBuilder(ooi: Poi): Poi.Builder = ooi.newBuilder()

    override fun saveRequest(ooi: Poi): BaseRequest<Poi> = repositoryManager.getPois().saveItem(ooi)

    /**
     * The stored POI is deleted by its id, as a list of one.
     */
    override fun deleteRequest(ooi: Poi): BaseRequest<Boolean> = repositoryManager.getPois().deleteByIds(listOf(ooi.id))
}
