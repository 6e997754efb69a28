package com.zendelix.showcase.modules

/**
 * A screen that handles the back key itself.
 */
interface BackPressListener {
    /** @return true when the back press was handled here */
    fun onBackPressed(): Boolean
}
