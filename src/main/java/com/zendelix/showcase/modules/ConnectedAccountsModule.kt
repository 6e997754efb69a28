/*
 * Inflates the preference module layout, sets up its toolbar and places a
 * ConnectedAccountsFragment in the child container; newInstance gives the module its title through
 * the arguments.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.settings.ConnectedAccountsFragment
import com.zendelix.showcase.R

/** The settings' connected accounts: hosts a ConnectedAccountsFragment, which navigates through this module. */
class ConnectedAccountsModule : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // ViewBinder keeps the inflated root, and the toolbar and root are both read from it.
        val viewBinder = ViewBinder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)
        setupToolbar(viewBinder.findView(R.id.toolbar))

        // A fragment restored after recreation stays; a new one is added only into an empty container.
        if (FragmentUtils.isAttached(this) && childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, ConnectedAccountsFragment.newInstance())
                .commit()
        }

        val rootView = viewBinder.root
        // Called after the child transaction is queued. commit() runs asynchronously, so the
        // child's view may not exist yet at this point.
        onViewAttached(rootView)

        return rootView
    }

    companion object {
        @JvmStatic
        fun newInstance(): ConnectedAccountsModule {
            val args = Bundle().apply {
                // Only the title's string resource id goes into the arguments, under
                // "module_title_id"; no other argument is set.
                putInt("module_title_id", R.string.community_connectedAccounts)
            }

            return ConnectedAccountsModule().apply {
                arguments = args
            }
        }
    }
}
