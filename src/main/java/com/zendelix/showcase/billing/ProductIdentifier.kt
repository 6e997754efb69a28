package com.zendelix.showcase.billing

import android.content.Context
import com.zendelix.sdk.objects.ooi.PriceInfo
import com.zendelix.showcase.R

/**
 * The products the app sells through the store: the memberships' subscriptions. The store's
 * product id is the membership's id; a subscription has no separate offer.
 */
enum class ProductIdentifier(val membershipLevel: MembershipLevel?) {
    SUBSCRIPTION_PRO(MembershipLevel.PRO),
    SUBSCRIPTION_PRO_PLUS(MembershipLevel.PRO_PLUS);

    /** @return the store's product id */
    fun getProductId(@Suppress("UNUSED_PARAMETER") context: Context): String {
        // The lowercase name, e.g. "subscription_pro", is used only for a constant without a
        // membership.
        return membershipLevel?.toProductId() ?: name.lowercase()
    }

    /** @return the store's offer of the product, or null for the product's plain offer */
    fun getOfferId(@Suppress("UNUSED_PARAMETER") context: Context): String? {
        return null
    }

    /** @return whether this build sells the product in the app */
    fun isPurchasable(context: Context): Boolean {
        // Both are needed: the build's flag and a membership to sell.
        return context.resources.getBoolean(R.bool.in_app_purchases__enabled) && membershipLevel != null
    }

    fun getTitle(context: Context): String {
        // Any product but Pro Plus, including one without a membership, takes the Pro title.
        return context.getString(if (membershipLevel == MembershipLevel.PRO_PLUS) R.string.purchase_proMemberPlus_none else R.string.purchase_proMember_none)
    }

    fun getDescription(context: Context): String {
        return context.getString(if (membershipLevel == MembershipLevel.PRO_PLUS) R.string.community_pro_plus_headline else R.string.community_pro_headline)
    }

    companion object {

        /**
         * @param premium the premium price of a content object
         * @return the product that unlocks the content (all premium content is part of Pro), or
         * null for content that is not premium
         */
        @JvmStatic
        fun fromPriceInfo(premium: PriceInfo?): ProductIdentifier? {
            // Any premium price gives Pro, never Pro Plus; only the price's presence counts.
            return if (premium != null) SUBSCRIPTION_PRO else null
        }

        /**
         * @param name the product's store id or the name of the constant (case ignored)
         * @return the product, or null for an unknown name
         */
        @JvmStatic
        fun fromName(name: String?): ProductIdentifier? {
            return values().firstOrNull {
                // Either form matches, so "SUBSCRIPTION_PRO", "subscription_pro" and "pro" all
                // give SUBSCRIPTION_PRO. A null name matches no constant, since every constant has
                // a membership.
                it.name.equals(name, ignoreCase = true) || it.membershipLevel?.toProductId().equals(name, ignoreCase = true)
            }
        }
    }
}
