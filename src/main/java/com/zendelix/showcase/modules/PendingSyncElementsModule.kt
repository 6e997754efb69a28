/*
 * Lists objects still waiting for a community sync, with the time of the last complete sync and a
 * button to sync now. onCreate prepares the view model and tracking settings, and onCreateView
 * binds the views and keeps the button hidden. onActivityCreated shows a busy state, clears any
 * leftover child list and observes syncEnabled. Each emission either gathers the unsynced ids into
 * a fresh SnippetListFragment or shows an error state whose reload calls back into the view model.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.architecture.viewmodel.SyncStateViewModel
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.datasource.IdListDataSource
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.R

/**
 * A [Fragment] subclass that shows all sync-pending OOIs.
 */
class PendingSyncElementsModule : ModuleFragment(), SnippetListFragment.ItemClickListener {
    /**
     * Created in onCreate, which must run before onActivityCreated observes syncEnabled.
     */
    private lateinit var viewModel: SyncStateViewModel

    private lateinit var trackingSettings: TrackingSettings

    /**
     * Views held from onCreateView; the button stays hidden until a syncEnabled emission of true
     * arrives.
     */
    private var synchronizeButton: Button? = null
    private var loadingStateView: LoadingStateView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        trackingSettings = TrackingSettings(requireContext())
        viewModel = ViewModelProvider(this).get(SyncStateViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binder = ViewBinder.inflate(R.layout.fragment_pending_sync_elements_module, inflater, container)

        setupToolbar(binder.findView(R.id.toolbar))

        // Reads the COMMUNITY sync status; with no completed sync the label shows the "never"
        // string instead of a date.
        val lastCompleteSyncTimestamp = RepositoryManager.instance(context)
            .getSyncStatus(SyncAuthority.COMMUNITY)
            .lastCompleteSyncTimestamp
        val lastCompleteSyncDate = if (lastCompleteSyncTimestamp != null) {
            OoiFormatter.create(requireContext()).dateFormatter.format(lastCompleteSyncTimestamp).format(17)
        } else {
            getString(com.zendelix.showcase.R.string.never)
        }

        binder.findView<TextView>(R.id.text_last_updated).text =
            TextBuilder.from(requireContext(), com.zendelix.showcase.R.string.sync_last_update)
                .append(lastCompleteSyncDate)
                .build()
        loadingStateView = binder.findView(R.id.loading_state)
        synchronizeButton = binder.findView(R.id.button_synchronize)
        synchronizeButton?.visibility = View.GONE
        synchronizeButton?.setOnClickListener { view -> handleSyncClick(view) }

        onViewAttached(binder.findView(R.id.fragment_container))

        return binder.root
    }

    private fun handleSyncClick(view: View) {
        // Requests a community sync and then refreshes the navigation host; the clicked view is
        // not used.
        RepositoryManager.instance(context).requestCommunitySync()
        navigationHost.refresh()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // BUSY stays until the first syncEnabled emission switches to IDLE or ERRONEOUS.
        loadingStateView?.setState(LoadingStateView.State.BUSY)

        // A child already in the container, such as one restored after recreation, is removed so
        // only the list built by onSyncStateChanged is shown.
        val existingChild = childFragmentManager.findFragmentById(R.id.fragment_container)
        if (existingChild != null && FragmentUtils.isAttached(this)) {
            childFragmentManager.beginTransaction()
                .remove(existingChild)
                .commit()
        }

        // Each syncEnabled emission (one follows every finished sync) reads the unsynced ids anew.
        viewModel.syncEnabled.observe(viewLifecycleOwner) { isEnabled ->
            onSyncStateChanged(RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY), isEnabled)
        }
    }

    /**
     * Both null and false take the error branch; only true builds the list.
     */
    private fun onSyncStateChanged(syncStatus: SyncStatus, syncEnabled: Boolean?) {
        if (syncEnabled == true) {
            synchronizeButton?.visibility = View.VISIBLE
            loadingStateView?.setState(LoadingStateView.State.IDLE)

            val unsyncedObjectIds = mutableListOf<String>()
            // Flattens the per-key id lists in map order, e.g. {a:[1,2], b:[3]} becomes [1,2,3].
            for (unsyncedIds in syncStatus.unsyncedObjectIds.values) {
                unsyncedObjectIds.addAll(unsyncedIds)
            }

            // Drops the id returned by currentTrackId() so it is not listed; remove takes out only
            // the first occurrence if it appears under several keys.
            unsyncedObjectIds.remove(trackingSettings.currentTrackId())

            // The replace is skipped while FragmentUtils reports this fragment as not attached, so
            // that emission leaves the container unchanged.
            if (FragmentUtils.isAttached(this)) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, SnippetListFragment.builder().setDataSource(IdListDataSource(unsyncedObjectIds).withUnsynced()).createFragment())
                    .commit()
            }
        } else {
            synchronizeButton?.visibility = View.GONE
            loadingStateView?.setState(LoadingStateView.State.ERRONEOUS)
            // The reload listener is set again on every failed emission and calls
            // viewModel.reload().
            loadingStateView?.setOnReloadClickListener { view -> onReloadClicked(view) }
        }
    }

    private fun onReloadClicked(view: View) {
        viewModel.reload()
    }

    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // The list fragment, not this module, is passed as the origin of the navigation.
        NavigationActions.showSnippetFromFragment(fragment, snippet)
    }

    companion object {
        /**
         * @return A new sync-pending OOIs module.
         */
        @JvmStatic
        fun newInstance(): PendingSyncElementsModule {
            val args = Bundle()
            // The title goes in as a string resource id under module_title_id, whereas
            // AppWebModule passes text under module_title.
            args.putInt("module_title_id", com.zendelix.showcase.R.string.sync_title_pending_elements)
            return PendingSyncElementsModule().also {
                it.arguments = args
            }
        }
    }
}
