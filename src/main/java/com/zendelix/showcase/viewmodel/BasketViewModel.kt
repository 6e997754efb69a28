package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.ooi.verbose.Basket
import java.util.UUID

/**
 * Edits one of the user's lists in the basket repository; its entries stay as they are stored.
 */
class BasketViewModel(application: Application) : OoiEditViewModel<Basket, Basket.Builder>(application) {

    override fun loadRequest(id: String): BaseRequest<Basket> = repositoryManager.getBaskets().loadItem(id)

    // a new list has its id from the start: its entries are searched by it
    override fun createOoi(initialArgs: Bundle?): Basket = Basket.builder().id(UUID.randomUUID().toString()).build()

    override fun newBuilder(ooi: Basket): Basket.Builder = ooi.newBuilder()

    /**
     * Saves the whole list under its id; a new list keeps the id given by createOoi.
     */
    override fun saveRequest(ooi: Basket): BaseRequest<Basket> = repositoryManager.getBaskets().saveItem(ooi)

    /**
     * Only the id is used: the list is deleted as stored, whatever was edited.
     */
    override fun deleteRequest(ooi: Basket): BaseRequest<Boolean> = repositoryManager.getBaskets().deleteItems(listOf(ooi.id))
}
