package com.zendelix.showcase

import android.content.Context

/**
 * The paywall's A/B test: which variant of a slot this installation was given. The variants are
 * kept in the app's preferences (`paywall_variants`, key: the slot's key); an installation that was
 * given none shows the default paywall. This build has no A/B test service that assigns them.
 */
class PaywallVariant(context: Context) {

    /** The places a variant decides. */
    enum class Slot(val key: String) {
        /**
         * key is the preferences key the variant is stored under.
         */
        PAYWALL("paywall")
    }

    /** The variants a slot can have. */
    enum class Variant(val value: String) {
        CAROUSEL("carousel")
    }

    private val preferences = context.getSharedPreferences("paywall_variants", Context.MODE_PRIVATE)

    /** @return the variant of the slot, or null when this installation has none */
    fun variantFor(slot: Slot): String? {
        // The raw stored string, not mapped to Variant; compare it with a Variant's value.
        return preferences.getString(slot.key, null)
    }

    companion object {

        /** @return whether the build runs the paywall's A/B test */
        @JvmStatic
        fun isEnabled(context: Context): Boolean {
            // A resource boolean, so it is fixed for the build, not per installation.
            return context.resources.getBoolean(R.bool.paywall_variant__enabled)
        }
    }
}
