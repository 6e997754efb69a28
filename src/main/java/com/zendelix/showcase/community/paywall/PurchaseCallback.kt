package com.zendelix.showcase.community.paywall

import android.app.Activity
import androidx.lifecycle.ViewModelProvider
import androidx.fragment.app.FragmentActivity
import com.zendelix.showcase.MainViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationActions

/**
 * What a paywall button does once the login check answered: a signed-in user buys the
 * subscription through the activity's billing, anybody else gets the login sheet.
 */
class PurchaseCallback(
    private val subscriptionId: String,
    private val fragment: BaseFragment,
    private val activity: Activity
) : (Boolean) -> Unit {

    override fun invoke(loggedIn: Boolean) {
        // The answer can come after the fragment is gone; then neither the purchase nor the login
        // runs.
        if (!FragmentUtils.isAttached(fragment)) {
            return
        }

        if (loggedIn) {
            // The activity must be a FragmentActivity, or this cast throws a ClassCastException.
            ViewModelProvider(activity as FragmentActivity)[MainViewModel::class.java]
                .purchase(activity, subscriptionId, null, subscriptionId)
        } else {
            // Not signed in: the login sheet instead of the purchase.
            NavigationActions.showCommunity(fragment)
        }
    }
}
