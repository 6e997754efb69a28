/*
 * Builds a module screen whose layout holds a toolbar and a container for a settings child
 * fragment. newInstance stores the title's string resource id in the arguments; onCreateView
 * inflates the layout, sets up the toolbar, and ensures one SettingsFragment occupies the
 * container.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.settings.SettingsFragment
import com.zendelix.showcase.framework.ModuleFragment

import com.zendelix.showcase.R

class ModulePreferenceFragment : ModuleFragment() {

    companion object {
        /**
         * Lets Java callers invoke newInstance as a static method.
         */
        @JvmStatic
        fun newInstance(): ModulePreferenceFragment {
            val args = Bundle()
            args.putInt(
                "module_title_id",
                com.zendelix.showcase.R.string.buddybeacon_heading
            )
            val fragment = ModulePreferenceFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var settingsFragment: SettingsFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val binder =
            ViewBinder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)
        val toolbar = binder.findView(R.id.toolbar) as Toolbar
        setupToolbar(toolbar)
        // The child manager restores an earlier child after recreation, so it is reused; adding
        // unconditionally would stack a second SettingsFragment in the container.
        settingsFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment?
        if (settingsFragment == null) {
            val fragment = SettingsFragment()
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
            settingsFragment = fragment
        }
        val rootView = binder.getRoot()
        // Runs after toolbar setup and child attachment, so it receives the fully built view.
        onViewAttached(rootView)
        return rootView
    }

}
