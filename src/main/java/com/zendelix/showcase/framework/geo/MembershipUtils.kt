package com.zendelix.showcase.framework.geo

import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Rules on a user's membership as the server reports it.
 */
object MembershipUtils {

    @JvmStatic
    fun isProPlusUser(membership: User.Membership): Boolean {
        return membership.isProPlusMember
    }

    /**
     * @return whether the membership is a paid one (level or business level above 1) that is
     * still running: with subscriptions, at least one is active or cancelled but not yet ended
     */
    @JvmStatic
    fun hasValidMembership(membership: User.Membership): Boolean {
        val paid = membership.level > 1 || membership.businessLevel > 1
        // Null subscriptions leave the level to decide alone.
        val subscriptions = membership.subscriptions ?: return paid

        // An empty list counts as running. A paid level whose subscriptions are all in other
        // states gives false.
        return paid && (subscriptions.isEmpty() || subscriptions.any {
            it.status == Subscription.Status.ACTIVE || it.status == Subscription.Status.CANCELLED
        })
    }
}
