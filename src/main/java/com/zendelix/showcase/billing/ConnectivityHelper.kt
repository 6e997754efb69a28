package com.zendelix.showcase.billing

import android.content.Context
import com.zendelix.sdk.utils.ConnectivityUtils

/**
 * Whether the device can reach the network, and whether the store's billing can sell and has sold
 * a subscription to this device. There is no store here: billing is a stand-in that answers
 * unavailable and unpaid until its state is set (see [BillingAvailability]).
 */
class ConnectivityHelper(@Suppress("UNUSED_PARAMETER") context: Context) {

    /**
     * @return whether the store knows a running subscription bought on this device
     */
    fun isSubscribed(): Boolean {
        return BillingAvailability.subscribed
    }

    /**
     * What the store's billing on this device answers: whether it can sell subscriptions and
     * whether one was bought. The stand-in answers no to both unless its state is set.
     */
    object BillingAvailability {

        /**
         * Starts false, so isBillingAvailable answers false until something sets it, whatever the
         * network's state.
         */
        @JvmStatic
        var available: Boolean = false

        /**
         * Starts false; isSubscribed returns it as is, with no network check.
         */
        @JvmStatic
        var subscribed: Boolean = false
    }

    companion object {

        /**
         * @return whether a network connection is up
         */
        @JvmStatic
        fun isConnected(context: Context): Boolean {
            return ConnectivityUtils.isNetworkAvailable(context)
        }

        /**
         * @return whether subscriptions can be bought on this device: the store's billing answers
         * and the network is up
         */
        @JvmStatic
        fun isBillingAvailable(context: Context): Boolean {
            // The flag is checked first, so the network is only queried when billing answers.
            return BillingAvailability.available && isConnected(context)
        }
    }
}
