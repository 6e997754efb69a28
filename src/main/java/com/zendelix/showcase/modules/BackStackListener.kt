package com.zendelix.showcase.modules

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zendelix.showcase.search.SearchBarFragment

/**
 * Watches a module's child back stack for the entry that shows a child fragment (e.g. the
 * suggestion list under the search bar): once that entry has been popped, the module's search bar
 * collapses again.
 */
class BackStackListener(private val fragment: Fragment) {

    /** @return the listener to add to the module's child fragment manager */
    fun forTag(tag: String): FragmentManager.OnBackStackChangedListener {
        // Holds whether the tagged entry was on the stack at the last change, so the bar collapses
        // once, on the change that pops it, and not on every later change.
        var shown = false
        return FragmentManager.OnBackStackChangedListener {
            // Reading the child manager of a fragment that is no longer added can throw, so such
            // changes are skipped.
            if (!fragment.isAdded) {
                return@OnBackStackChangedListener
            }
            val manager = fragment.childFragmentManager
            val onStack = (0 until manager.backStackEntryCount).any { manager.getBackStackEntryAt(it).name == tag }
            if (shown && !onStack) {
                manager.fragments.filterIsInstance<SearchBarFragment>().forEach { it.collapseSearch() }
            }
            shown = onStack
        }
    }
}
