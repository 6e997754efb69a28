package com.zendelix.showcase.billing

import android.app.Activity
import androidx.lifecycle.LiveData

/**
 * The store's billing as the screens see it: the state of a product (can it be bought, its price)
 * and the purchase flows. The activity's billing view model ([com.zendelix.showcase.MainViewModel])
 * implements it.
 */
interface ActivityViewState {

    /** Whether a product can be bought on this device now. */
    enum class AvailabilityState {
        AVAILABLE,
        CURRENTLY_NOT_AVAILABLE,
        NOT_SUPPORTED,
        /**
         * Only AVAILABLE allows a purchase now; the other states say why not.
         */
        USER_NOT_LOGGED_IN
    }

    /** A product as the store offers it; the price texts are null while the store gave none. */
    class ProductState(
        val availability: AvailabilityState,
        val price: String? = null,
        val priceText: String? = null,
        val label: String? = null
    )

    /**
     * @param productId the store's product id
     * @param offerId   the store's offer (or product type) of the product, or null
     */
    fun getProductState(productId: String, offerId: String?): LiveData<ProductState?>

    /** Buys a product; [detailedOoiId] is the paid content or membership it unlocks. */
    fun purchase(activity: Activity, skuId: String, skuType: String?, detailedOoiId: String?)

    /** Replaces the subscription [oldProductId] with [newProductId]. */
    fun upgrade(activity: Activity, newProductId: String, oldProductId: String, offerId: String?, payedContentId: String?)

    /** Buys the product after showing its title and description. */
    fun startPurchase(activity: Activity, title: String, description: String, productId: String)
}
