package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.showcase.R

/**
 * The user's lists (baskets) for the bookmark sheet, read from and written to the device's store
 * through the SDK (the sync sends the changes): it lists them, puts objects into a list or takes
 * them out again, and makes a new list holding them.
 */
class BasketsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * LOADING_BASKETS and BOOKMARKING keep the lists already shown. ERROR after a failed load has
     * no payload, but after a failed bookmark it keeps the lists.
     */
    enum class BasketsStatus {
        LOADING_BASKETS,
        LOADED_BASKETS,
        BOOKMARKING,
        BOOKMARKED,
        ERROR
    }

    /** The lists, and after a bookmark the list that changed. */
    class BasketsPayload(val baskets: List<BasketSnippet>, val basket: Basket?)

    /**
     * The repository reads and writes the device's store; no request here waits for the sync.
     */
    private val repository = RepositoryManager.instance(application).baskets

    private val state = MutableLiveData<ViewState<BasketsPayload, BasketsStatus>>()

    fun getViewState(): LiveData<ViewState<BasketsPayload, BasketsStatus>> {
        // Only the first observer starts a load. Later calls return the same LiveData without
        // reading again.
        if (state.value == null) {
            load()
        }
        return state
    }

    fun reload(): LiveData<ViewState<BasketsPayload, BasketsStatus>> {
        load()
        return state
    }

    private fun load() {
        // The previous payload stays while loading, so the sheet keeps its lists until the answer
        // arrives.
        state.value = ViewState(BasketsStatus.LOADING_BASKETS, state.value?.data)
        repository.loadBaskets().async { baskets ->
            state.value = if (baskets != null) {
                ViewState(BasketsStatus.LOADED_BASKETS, BasketsPayload(withPredefined(baskets), null))
            } else {
                ViewState(BasketsStatus.ERROR, null)
            }
        }
    }

    /**
     * The lists every user has ([BasketsRepository.BasketId], but for the recently viewed) come
     * first, also before anything is put in them (they are made then); the user's own lists follow.
     */
    private fun withPredefined(baskets: List<BasketSnippet>): List<BasketSnippet> {
        // The predefined lists are built as snippets from a plain map through the shared mapper,
        // titled in the app's language. They exist here even when the store has no such list yet.
        val predefined = listOf(
            BasketsRepository.BasketId.DEFAULT to R.string.basket_defaultTitle,
            BasketsRepository.BasketId.DONE to R.string.basket_done_short,
            BasketsRepository.BasketId.PLANNED to R.string.basket_planned_short,
            BasketsRepository.BasketId.MY_MAP to R.string.basket_myMapTitle
        ).map { (id, title) ->
            ObjectMappers.getSharedMapper().convertValue(
                mapOf("id" to id.localId, "type" to "basket", "title" to getApplication<Application>().getString(title)),
                BasketSnippet::class.java
            )
        }
        // Stored lists whose id is a predefined one are dropped, so each predefined list shows
        // once, at its fixed place. A stored default list is not listed twice.
        return predefined + baskets.filter { BasketsRepository.BasketId.asBasketId(it.id) == null }
    }

    /**
     * Puts the objects into the list [basketId], or takes them out when it holds them all; without
     * an id it makes a new list named [title] holding them.
     */
    fun bookmark(basketId: String?, title: String?, ooiIds: Set<String>) {
        // The lists are kept for the whole bookmark, so the sheet never goes empty while it runs.
        val baskets = state.value?.data?.baskets.orEmpty()
        state.value = ViewState(BasketsStatus.BOOKMARKING, BasketsPayload(baskets, null))
        if (basketId == null) {
            repository.create(title.orEmpty(), ooiIds).async { basket -> onBookmarked(baskets, basket) }
            return
        }
        // When the list already holds every object, this removes them; otherwise it adds all,
        // including those already in. An empty set picks REMOVE and, with nothing to send, ends in
        // ERROR.
        val operation = if (ooiIds.all { repository.isContainedIn(basketId, it) }) {
            BasketsRepository.Utils.BasketOp.REMOVE
        } else {
            BasketsRepository.Utils.BasketOp.ADD
        }
        update(baskets, basketId, operation, ooiIds.toList(), null)
    }

    /**
     * Sends one object per request and waits for each answer before the next. The first failure
     * stops the rest, and objects already changed stay changed.
     */
    private fun update(
        baskets: List<BasketSnippet>, basketId: String, operation: BasketsRepository.Utils.BasketOp,
        remaining: List<String>, last: Basket?
    ) {
        if (remaining.isEmpty()) {
            onBookmarked(baskets, last)
            return
        }
        // For three ids this sends three requests in order, and BOOKMARKED carries the list as the
        // third answer returned it.
        repository.updateItems(basketId, operation, remaining.first()).async { basket ->
            if (basket == null) {
                onBookmarked(baskets, null)
            } else {
                update(baskets, basketId, operation, remaining.drop(1), basket)
            }
        }
    }

    /**
     * A null list means a failed step, or nothing to send.
     */
    private fun onBookmarked(baskets: List<BasketSnippet>, basket: Basket?) {
        state.value = if (basket != null) {
            ViewState(BasketsStatus.BOOKMARKED, BasketsPayload(baskets, basket))
        } else {
            ViewState(BasketsStatus.ERROR, BasketsPayload(baskets, null))
        }
    }
}
