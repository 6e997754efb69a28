package com.zendelix.showcase

import android.app.Activity
import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder
import com.zendelix.showcase.billing.ActivityViewState
import com.zendelix.showcase.billing.ActivityViewState.AvailabilityState
import com.zendelix.showcase.billing.ActivityViewState.ProductState
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.framework.Logger2

/**
 * The activity's billing state: the store's products and purchases through the billing stand-in
 * ([ConnectivityHelper.BillingAvailability]). A product is available only while the store's billing
 * is available and somebody is signed in; no purchase goes through (the stand-in sells nothing),
 * the user is told that the store could not complete it.
 */
class MainViewModel(application: Application) : AndroidViewModel(application), ActivityViewState {

    private val user = CurrentUserHolder.getInstance(application)

    override fun getProductState(productId: String, offerId: String?): LiveData<ProductState?> {
        val state = MediatorLiveData<ProductState?>()
        // A new live state per call; its value is computed again on every change of the current
        // user, not when billing availability changes.
        state.addSource(user) { current -> state.value = ProductState(availability(current != null)) }

        return state
    }

    private fun availability(loggedIn: Boolean): AvailabilityState {
        return when {
            // Checked before sign-in, so without store billing a signed-out user also gets
            // NOT_SUPPORTED.
            !ConnectivityHelper.isBillingAvailable(getApplication()) -> AvailabilityState.NOT_SUPPORTED
            !loggedIn -> AvailabilityState.USER_NOT_LOGGED_IN
            // the store answers, but gives no price for the product
            else -> AvailabilityState.CURRENTLY_NOT_AVAILABLE
        }
    }

    override fun purchase(activity: Activity, skuId: String, skuType: String?, detailedOoiId: String?) {
        // Every purchase path ends in refuse; nothing is bought or upgraded.
        refuse(activity, skuId)
    }

    override fun upgrade(activity: Activity, newProductId: String, oldProductId: String, offerId: String?, payedContentId: String?) {
        refuse(activity, newProductId)
    }

    override fun startPurchase(activity: Activity, title: String, description: String, productId: String) {
        refuse(activity, productId)
    }

    private fun refuse(activity: Activity, productId: String) {
        Logger2.log(MainViewModel::class.java.name, "Purchase of $productId not completed: the store's billing is not available")
        // The user gets the same price error whichever path refused.
        Toast.makeText(activity, R.string.error_price, Toast.LENGTH_LONG).show()
    }
}
