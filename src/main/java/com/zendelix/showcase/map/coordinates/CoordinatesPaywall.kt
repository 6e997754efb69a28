/*
 * Builds the coordinates paywall dialog by passing a fixed PaywallConfig to PaywallDialogFragment:
 * pro-only access, an image, a header, four benefit strings and the coordinates analytics event.
 */
package com.zendelix.showcase.map.coordinates

import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.community.PaywallDialogFragment
import com.zendelix.showcase.R as NavigationR
import com.zendelix.showcase.R

/**
 * NavigationR and R both alias com.zendelix.showcase.R, so every resource here comes from one
 * resource class.
 */
class CoordinatesPaywall: PaywallDialogFragment(
    PaywallDialogFragment.PaywallConfig(
        featureType = PaywallDialogFragment.FeatureType.PRO_ONLY,
        code = R.drawable.coordinates_paywall,
        titleRes = NavigationR.string.coordinates_paywall_header,
        benefitsRes = listOf(
            NavigationR.string.coordinates_paywall_bullet1,
            NavigationR.string.coordinates_paywall_bullet2,
            NavigationR.string.coordinates_paywall_bullet3,
            NavigationR.string.coordinates_paywall_bullet4
        ),
        analytics = listOf(AnalyticsTracker.AnalyticsEvent.COORDINATES))) {

    companion object {

        /**
         * JvmStatic lets Java call CoordinatesPaywall.create() without going through Companion;
         * each call returns a new instance.
         */
        @JvmStatic
        fun create(): CoordinatesPaywall = CoordinatesPaywall()
    }

}
