package com.zendelix.showcase.billing

/**
 * The paid memberships. [id] is the paid content id of the membership's subscriptions
 * (`Subscription.payedContentId`) and the id of the subscription the paywall's buttons sell.
 */
enum class MembershipLevel(val id: String) {
    PRO("pro"),
    PRO_PLUS("pro_plus");

    /**
     * The paid content id, subscription id and product id are one string, e.g. "pro" for PRO.
     */
    val payedContentId: String
        get() = id

    val subscriptionId: String
        get() = id

    /** @return the store's product id of the membership's subscription */
    fun toProductId(): String = id
}
