/*
 * Shows the signed-in user's private zones in a grid and handles their deletion. The fragment
 * observes the user data from the view model and feeds each user's zone list, or an empty list, to
 * the adapter. On the first emission after a fresh start, an empty list sends the user straight to
 * the zone editor. A delete click opens a confirmation dialog that carries the clicked position as
 * a string tag. The confirm handler reads that tag back and asks the view model to remove the
 * zone.
 */
package com.zendelix.showcase.settings.privatezone

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.UserPrivateZoneViewModel
import com.zendelix.showcase.framework.DividerConfig
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.header.ScrollRequest
import com.zendelix.showcase.R

/**
 * Represents a grid with the user's [PrivateZone]s.
 */
class PrivateZonesFragment : ModuleFragment(), Observer<User?>, AlertDialogFragment.ButtonClickListener {

    companion object {

        /**
         * The toolbar menu id under "module_toolbar_menu_id" attaches the create-zone menu to this
         * screen.
         */
        @JvmStatic
        fun newInstance(): PrivateZonesFragment {
            val args = Bundle()
            args.putInt(
                "module_title_id",
                com.zendelix.showcase.R.string.title_privacy_privacyZones
            )
            args.putInt("module_toolbar_menu_id", R.menu.create_private_zone_menu)

            return PrivateZonesFragment().apply { arguments = args }
        }
    }

    private lateinit var viewModel: UserPrivateZoneViewModel

    private var adapter: PrivateZoneAdapter? = null
    private var recyclerView: RecyclerView? = null

    /**
     * True only on a fresh start, not after recreation, and cleared after the first user update,
     * so the auto-open of the editor happens at most once.
     */
    private var firstLoad = true

    /**
     * Registered as the observer in onActivityCreated; every user emission refreshes the grid.
     */
    override fun onChanged(user: User?) {
        updateZones(user)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(UserPrivateZoneViewModel::class.java)
        firstLoad = savedInstanceState == null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This fragment itself is passed as the Observer, so onChanged is called with the user
        // data.
        viewModel.getUserData().observe(lifecycleOwner, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_edit_private_zones_module, inflater, container)
        setupToolbar(viewBinder.findView(R.id.toolbar))

        recyclerView = viewBinder.findView(com.zendelix.showcase.R.id.recycler_view)
        recyclerView?.addItemDecoration(
            ScrollRequest(
                DividerConfig.builder()
                    .spacing(4)
                    .build(requireContext())
            )
        )

        adapter = PrivateZoneAdapter(requireActivity())
        // The grid's span count comes from the adapter, and falls back to 1 if the adapter is
        // null.
        recyclerView?.setLayoutManager(GridLayoutManager(requireContext(), adapter?.columnCount ?: 1))
        // The Int from the adapter's delete callback is passed on to the dialog as the zone
        // identifier.
        adapter?.listener = object : PrivateZoneAdapter.OnDeleteClickListener { override fun onDeleteClick(position: Int) = showDeleteDialog(position) }
        recyclerView?.adapter = adapter

        onViewAttached(viewBinder.root)

        return viewBinder.root
    }

    /**
     * The Int is stored as the dialog's only tag, as a string, because onButtonClick gets it back
     * only through getTags.
     */
    private fun showDeleteDialog(privateZoneId: Int) {
        // Display a confirmation dialog.
        val dialogFragment =
            AlertDialogFragment.builder()
                .message(getString(com.zendelix.showcase.R.string.delete_from_account))
                .title(getString(com.zendelix.showcase.R.string.delete_privacy_zone))
                .positiveButton(getString(com.zendelix.showcase.R.string.ok))
                .negativeButton(getString(com.zendelix.showcase.R.string.cancel))
                .tags(listOf(privateZoneId.toString()))
                .build()

        // This tag must match the one checked in onButtonClick, or the confirmation is ignored.
        showDialog(dialogFragment, "delete_private_zone_tag")
    }

    fun updateZones(user: User?) {
        // A null user, null settings or null list all show an empty grid.
        adapter?.setZones(user?.accountSettings?.privateZones ?: emptyList())

        if (firstLoad) {
            // A missing or empty zone list both count as having no zones here.
            if (user?.accountSettings?.privateZones?.isNotEmpty() != true) {
                // No private zones -> Show editor first.
                navigationDelegate.navigateTo(EditPrivateZoneFragment.newInstance(), null)
            }
        }
        // Cleared after every update, so later emissions never reopen the editor.
        firstLoad = false
    }

    /**
     * The dialog is dismissed for every button, but only BUTTON_POSITIVE removes the zone. A
     * missing or empty tag list removes nothing, and a tag that is not a number makes toInt throw.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        when (fragment.getTag()) {
            "delete_private_zone_tag" -> {
                // Deletion has been canceled?
                fragment.dismiss()
                if (which != DialogInterface.BUTTON_POSITIVE) return

                // The zone id needs to be stored as a tag.
                fragment.getTags()?.let { it ->
                    it.firstOrNull()?.let { id ->
                        viewModel.removePrivateZone(id.toInt())
                    }
                }
            }
        }
    }
}
