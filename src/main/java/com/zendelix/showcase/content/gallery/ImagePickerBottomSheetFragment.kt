package com.zendelix.showcase.content.gallery

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.SheetDialogFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.R
import kotlin.jvm.JvmStatic

/**
 * Bottom sheet with take-photo and choose-photo actions above a selectable list of the user's
 * images.
 */
class ImagePickerBottomSheetFragment : SheetDialogFragment(),
    SnippetListFragment.ActionModeCallback, SnippetListFragment.ItemClickListener {

    /**
     * When no listener is injected, all button and item clicks do nothing.
     */
    @BaseFragment.Inject
    private var listener: Listener? = null

    private var toolbar: Toolbar? = null
    private var takePhotoButton: SelectionButton? = null
    private var choosePhotoButton: SelectionButton? = null
    private var addSelectedButton: StandardButton? = null

    @SuppressLint("RestrictedApi")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = ViewBinder.inflate(
            R.layout.fragment_image_picker_bottom_sheet_dialog, inflater, container
        )

        toolbar = layout.findView<Toolbar>(R.id.toolbar)?.also {
            it.setNavigationIcon(R.drawable.ic_arrow_back_24dp)
            it.setNavigationContentDescription(R.string.back)
            it.setTitle(R.string.add_photo)
            it.setTitleTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.customer_colors__app_bar_text
                )
            )
            it.setNavigationOnClickListener { dismiss() }
        }

        val iconPadding = DisplayUtils.dpToPx(requireContext(), 4f)

        takePhotoButton = layout.findView<SelectionButton>(R.id.btn_take_photo)?.apply {
            setIcon(R.drawable.ic_camera_gray_24dp, iconPadding)
            setOnClickListener { listener?.onTakePhoto(this@ImagePickerBottomSheetFragment) }
        }

        // Hides take-photo on devices that report no camera. With no context the button stays
        // visible.
        context?.packageManager?.run {
            if (!this.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                takePhotoButton?.visibility = View.GONE
            }
        }

        choosePhotoButton = layout.findView<SelectionButton>(R.id.btn_choose_photo)?.apply {
            setIcon(R.drawable.ic_folder_gray_24dp, iconPadding)
            setOnClickListener { listener?.onChoosePhoto(this@ImagePickerBottomSheetFragment) }
        }

        addSelectedButton = layout.findView<StandardButton>(R.id.btn_add_selected)?.apply {
            setOnClickListener {
                // If the list fragment is not present, the click is ignored.
                val fragment =
                    childFragmentManager.findFragmentById(R.id.fragment_container_list) as? SnippetListFragment
                        ?: return@setOnClickListener

                val selectedItems = CollectionUtils.asIdList(fragment.selectedItems)
                listener?.onImagesAdded(this@ImagePickerBottomSheetFragment, selectedItems)
            }
        }

        // Only adds the list when none exists. After recreation the fragment manager restores the
        // earlier one, and adding again would stack a second list.
        if (childFragmentManager.findFragmentById(R.id.fragment_container_list) == null) {
            childFragmentManager.a()
                .b(
                    R.id.fragment_container_list,
                    SnippetListFragment.builder().apply {
                        mode(4)

                        emptyView(EmptyViewConfiguration.builder()
                                      .imageRes(R.drawable.images_empty)
                                      .text(getString(R.string.notice_noImages))
                                      .build())

                        filter(intArrayOf(0))
                        showCopyrights(false)
                        query(ImagesRepositoryQuery.builder().build())
                    }.build()
                )
                .b()
        }

        // Missing argument counts as true, so only an explicit false hides the own-images section.
        if (arguments?.getBoolean(IP_SHOW_OWN_IMAGES, true) == false) {
            layout.findView<View>(R.id.layout_own_images)?.apply {
                visibility = View.GONE
            }
        }

        return layout.root
    }

    /**
     * A plain tap adds just the tapped image, without entering selection mode.
     */
    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        listener?.onImagesAdded(this, listOf(snippet.id))
    }

    /**
     * The add-selected button is shown only while selection action mode is active.
     */
    override fun onActionModeCreated(mode: ActionMode?) {
        addSelectedButton?.visibility = View.VISIBLE
    }

    override fun onActionModeDestroyed(mode: ActionMode?) {
        addSelectedButton?.visibility = View.GONE
    }

    override fun onActionItemSelected(fragment: SnippetListFragment?, mode: ActionMode?, item: MenuItem?): Boolean {
        return true
    }

    interface Listener {
        fun onTakePhoto(sheet: ImagePickerBottomSheetFragment)
        fun onChoosePhoto(sheet: ImagePickerBottomSheetFragment)
        fun onImagesAdded(sheet: ImagePickerBottomSheetFragment, ids: List<String>)
    }

    companion object {
        private const val IP_SHOW_OWN_IMAGES = "show_own_images"

        @JvmStatic
        fun newInstance(showOwnImages: Boolean): ImagePickerBottomSheetFragment {
            // showOwnImages is stored in arguments so the setting survives recreation of the
            // fragment.
            return ImagePickerBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("lock_bottom_sheet", true)
                    putBoolean(IP_SHOW_OWN_IMAGES, showOwnImages)
                }
            }
        }
    }
}
