/*
 * Module screen that embeds an AccountPrivacyFragment, built with "privacy" and false, in its
 * container. It reuses a child that the fragment manager already holds there after recreation. The
 * title resource id goes into the arguments under "module_title_id".
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.settings.AccountPrivacyFragment
import com.zendelix.showcase.R

class PrivacySettingsModule : ModuleFragment() {
    private var privacyFragment: AccountPrivacyFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_edit_user_privacy_settings_module, inflater, container)
        setupToolbar(viewBinder.findView(R.id.toolbar))

        // A child of another type in the container makes this cast throw; an empty container gives
        // null.
        privacyFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as AccountPrivacyFragment?
        if (FragmentUtils.isAttached(this) && privacyFragment == null) {
            // Created only when attached and no child was found, so recreation does not stack a
            // second copy.
            AccountPrivacyFragment.newInstance("privacy", false)
                .also {
                    // The asynchronous commit adds the child after this method returns; the field
                    // already points to it.
                    childFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, it)
                        .commit()

                    privacyFragment = it
                }
        }

        val rootView = viewBinder.root
        // Receives the root view, as in the notifications module.
        onViewAttached(rootView)

        return rootView
    }

    companion object {
        @JvmStatic
        fun newInstance(): PrivacySettingsModule {
            val args = Bundle().apply {
                // Title resource id stored under the shared module title key.
                putInt("module_title_id", R.string.community_privacy)
            }

            return PrivacySettingsModule().apply {
                arguments = args
            }
        }
    }
}
