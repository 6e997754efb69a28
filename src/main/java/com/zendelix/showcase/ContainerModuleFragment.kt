/*
 * Hosts a module screen with a toolbar, a loading state view and a fragment container, which
 * onCreateView passes to the base ModuleFragment through setupToolbar and onViewAttached. On every
 * resume it launches the Intent stored under the "intent" argument, if there is one, and then
 * navigates back.
 */
package com.zendelix.showcase

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.R

class ContainerModuleFragment : ModuleFragment() {

    private var loadingStateView: LoadingStateView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val views = ViewBinder.inflate(R.layout.fragment_container_module, inflater, container)
        setupToolbar(views.findView(R.id.toolbar))
        loadingStateView = views.findView(R.id.loading_state)
        onViewAttached(views.findView(R.id.fragment_container))
        return views.root
    }

    override fun onResume() {
        super.onResume()
        // Start the intent passed in the arguments, if any, then leave this module again
        val intent: Intent? = arguments?.getParcelable("intent")
        // A missing argument only skips the launch; navigateBack still runs, so the fragment
        // leaves again on each resume whether or not an intent was started.
        if (intent != null) {
            activity?.startActivity(intent)
        }
        navigateBack()
    }

    companion object
}
