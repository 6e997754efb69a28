package com.zendelix.showcase.navigation

import android.content.Context
import com.zendelix.showcase.R

/**
 * Whether the app offers turn-by-turn navigation (feature flag `navigation__enabled`).
 */
object NavigationAvailability {

    /**
     * A boolean resource, so resource overlays can switch the feature without code changes.
     */
    @JvmStatic
    fun isAvailable(context: Context): Boolean = context.resources.getBoolean(R.bool.navigation__enabled)
}
