package com.zendelix.showcase.modules

import androidx.fragment.app.FragmentOnAttachListener

/**
 * Hands the apply listener to the filter modules that are attached to a fragment manager under a
 * tag, e.g. after the module was restored with its host.
 */
class FilterModuleListenerFactory(private val listener: FilterModuleFragment.FilterApplyListener) {

    /**
     * Runs for every fragment attached to the manager; only filter modules with exactly this tag
     * get the listener.
     */
    fun forTag(tag: String): FragmentOnAttachListener = FragmentOnAttachListener { _, fragment ->
        if (fragment is FilterModuleFragment && fragment.tag == tag) {
            fragment.setFilterApplyListener(listener)
        }
    }
}
