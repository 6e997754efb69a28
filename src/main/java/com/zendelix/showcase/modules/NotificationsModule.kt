/*
 * Module screen that embeds a ConsentPreferenceFragment, built with "notif" and true, in its
 * container. It reuses a child that is already in the container after recreation instead of adding
 * another one. The title resource id goes into the arguments under "module_title_id".
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.settings.ConsentPreferenceFragment
import com.zendelix.showcase.R

class NotificationsModule : ModuleFragment() {

    private var notificationsFragment: ConsentPreferenceFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)
        setupToolbar(viewBinder.findView(R.id.toolbar))

        notificationsFragment =
            childFragmentManager.findFragmentById(R.id.fragment_container) as ConsentPreferenceFragment?
        if (FragmentUtils.isAttached(this) && notificationsFragment == null) {
            // Reached only when this fragment is attached and the container holds no child; the
            // lookup by container id finds a restored child.
            ConsentPreferenceFragment.newInstance("notif", true)
                .also {
                    // commit is asynchronous, so the child's view appears after onCreateView
                    // returns, but the field is assigned straight away.
                    childFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, it)
                        .commit()

                    notificationsFragment = it
                }
        }

        val rootView = viewBinder.root
        // Here the root view is handed over, not the child container.
        onViewAttached(rootView)

        return rootView
    }

    companion object {
        @JvmStatic
        fun newInstance(): NotificationsModule {
            val args = Bundle().apply {
                // Title resource id stored under the key the other modules also use.
                putInt("module_title_id", R.string.notifications)
            }

            return NotificationsModule().apply {
                arguments = args
            }
        }
    }
}
