/*
 * Shows a list-only module of content saved offline, narrowed to one download target type taken
 * from its arguments. While the fragment is resumed it listens for local download-state
 * broadcasts. A progress event for the same type raises an indefinite snackbar whose action opens
 * the offline dialog, and a success, cancellation or failure of any type dismisses it. The
 * receiver is created in onCreate, registered in onResume and unregistered in onPause, so events
 * are handled only between those two calls. newInstance picks the list configuration and title for
 * the type, and the extension at the end opens the object variant.
 */
package com.zendelix.showcase.modules

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.snackbar.Snackbar
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.data.paging.PagedResult
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.DownloadStateReceiver
import com.zendelix.showcase.offline.SaveOfflineService
import com.zendelix.showcase.offline.OfflineDownloadTask.TargetType as OfflineType
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.R
import com.zendelix.showcase.R as NavigationR

class OfflineDownloadsModule : ListMapModuleFragment(),
    SnippetListFragment.ItemClickGuard, SnippetListFragment.ItemClickListener {

    /**
     * Only one snackbar is kept; refreshFrom reuses the slot and the receiver dismisses it.
     */
    private var snackbar: Snackbar? = null
    private var downloadReceiver: BroadcastReceiver? = null

    private var offlineType: OfflineType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stays null when the argument is missing or of another type, and then no progress event
        // matches.
        offlineType = arguments?.getSerializable(ARGUMENT_OFFLINE_TYPE) as? OfflineType
        downloadReceiver = object : DownloadStateReceiver() {
            override fun onProgress(downloadState: DownloadState) {
                if (downloadState.targetType == offlineType) {
                    refreshFrom()
                }
            }

            override fun onSuccess(downloadState: DownloadState) {
                snackbar?.dismiss()
            }

            override fun onCancelled(downloadState: DownloadState) {
                snackbar?.dismiss()
            }

            override fun onFailure(downloadState: DownloadState) {
                snackbar?.dismiss()
            }
        }
    }

    /**
     * Does nothing without a view or while a snackbar is already shown or queued. Repeated
     * progress broadcasts therefore produce a single snackbar rather than a stack.
     */
    private fun refreshFrom() {
        val localView = view ?: return
        if (snackbar?.isShownOrQueued == true) {
            return
        }
        val requireContext = requireContext()
        snackbar = Snackbar.make(
            localView,
            TextBuilder.from(
                requireContext,
                NavigationR.string.map_save_offline_in_progress
            ).build(),
            Snackbar.LENGTH_INDEFINITE
        ).setAction(NavigationR.string.details) {
            // Calls requireContext when tapped, which throws if the fragment is detached by then.
            startActivity(IntentFactory.createOfflineDialogIntent(requireContext()))
        }
        LayoutHelper.setSnackbarTextColors(snackbar!!, NavigationR.color.oa_white, NavigationR.color.oa_white)
        snackbar?.show()
    }

    override fun onResume() {
        super.onResume()
        downloadReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                it,
                DownloadStateReceiver.intentFilter()
            )
        }
        // A running service is started again with the broadcast_progress extra so that it reports
        // progress to the receiver just registered. With no service running, any leftover snackbar
        // is stale and is dismissed.
        if (SaveOfflineService.isRunning()) {
            requireContext()
                .startService(
                    Intent(requireContext(), SaveOfflineService::class.java)
                        .putExtra("broadcast_progress", true)
                )
        } else {
            snackbar?.dismiss()
        }
    }

    /**
     * Only the object type gets the parent's bounding box; offline maps return null.
     */
    override fun computeBoundingBox(pagerData: PagedResult<OoiSnippet>): BoundingBox? {
        return if (offlineType == OfflineType.OOI) {
            super.computeBoundingBox(pagerData)
        } else null
    }

    /**
     * Pairs with the registration in onResume, so no broadcasts reach a paused fragment.
     */
    override fun onPause() {
        super.onPause()
        downloadReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
        }
    }

    override fun onItemClicked(fragment: SnippetListFragment, item: OoiSnippet) {
        NavigationActions.showSnippetFromFragment(fragment, item)
    }

    /**
     * Example: an OtherSnippet carrying OfflineMapSnippetData with a non-null localOfflineMapId
     * passes, while any other snippet kind or data returns false.
     */
    override fun allowLongClick(fragment: SnippetListFragment, item: OoiSnippet): Boolean {
        // Only offline maps that have a local id
        return (item is OtherSnippet)
                && ((item.data as? OfflineMapSnippetData)?.localOfflineMapId != null)
    }

    /**
     * Every item accepts a normal click.
     */
    override fun allowClick(fragment: SnippetListFragment, item: OoiSnippet): Boolean {
        return true
    }

    companion object {
        private const val ARGUMENT_OFFLINE_TYPE = "offline_type"

        @JvmStatic
        fun newInstance(context: Context, type: OfflineType): OfflineDownloadsModule {
            // The when covers both target types, so builder and title are always assigned. Only
            // the object type gets the delete action menu.
            val (builder, title) = when (type) {
                OfflineType.MAP -> Pair(
                    SnippetListFragment.builder()
                        .clearActionMenus()
                        .setSwipeToRefresh(false)
                        .setFlags(false, true)
                        .setEmptyViewConfiguration(
                            EmptyViewConfiguration.builder()
                                .setImageRes(R.drawable.tours_empty)
                                .setText(context.getString(NavigationR.string.message_no_offline_maps_yet))
                                .build()
                        ), context.getString(NavigationR.string.offline_maps)
                )
                OfflineType.OOI -> Pair(
                    SnippetListFragment.builder()
                        .setActionMenus(R.menu.delete_menu)
                        .setSwipeToRefresh(false)
                        .setFlags(true, false)
                        .setEmptyViewConfiguration(
                            EmptyViewConfiguration.builder()
                                .setImageRes(R.drawable.tours_empty)
                                .setText(context.getString(NavigationR.string.tours_no_content))
                                .build()
                        ), context.getString(NavigationR.string.offline_content)
                )
            }
            // A single-element view-mode array limits the module to the list view.
            val arguments = ListMapModuleFragment.buildArguments(
                title,
                false,
                0,
                arrayOf(ListMapModuleFragment.ViewMode.LIST),
                builder
            )
            // Stored next to the parent's arguments so that onCreate can read the type back.
            arguments.putSerializable(ARGUMENT_OFFLINE_TYPE, type)

            return OfflineDownloadsModule().also {
                it.arguments = arguments
            }
        }
    }
}

/**
 * Hands over the list of the objects saved offline on this device (My Page's downloads) once the
 * screen has started.
 */
fun FragmentLauncher.openDownloads(fragment: BaseFragment, callback: (Fragment) -> Unit) {
    // The callback runs through runWhenReady with the fragment's context, and always receives a
    // new module of the object type, never the map type.
    runWhenReady(fragment.requireContext(), fragment) {
        callback(OfflineDownloadsModule.newInstance(fragment.requireContext(), OfflineType.OOI))
    }
}
