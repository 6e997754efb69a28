/*
 * Previews images related to one object in a pager and lets a logged-in user add an image.
 * onCreate reads the RelatedOoi and button flag from the arguments and gets an ImagesViewModel.
 * onCreateView only binds views, and onActivityCreated then marks them busy and observes the image
 * list for relatedOoi.id. Each result goes through onImagesLoaded, which sets the loading state,
 * shows or hides the pager and installs the click action. The reload button and refresh both ask
 * the view model to reload, and new results arrive through the same observer.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.ViewPagerPrimaryImageView
import com.zendelix.showcase.content.gallery.ImageFullscreenFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.dialogs.viewmodel.ImagesViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.modules.EditCommentFragment
import com.zendelix.showcase.modules.EditCommentFragment.CommentType
import com.zendelix.showcase.modules.OoiListModuleFragment
import com.zendelix.showcase.R

class ImagesModuleFragment : BaseFragment() {

    companion object {
        private const val BUNDLE_RELATEDOOI = "relatedOoi"
        private const val ARG_IMAGES_SHOW_CREATE_BUTTON = "show_create_button"

        @JvmStatic
        fun newInstance(relatedOoi: RelatedOoi, showCreateButton: Boolean): ImagesModuleFragment {
            val arguments = Bundle()
            BundleUtils.put(arguments, BUNDLE_RELATEDOOI, relatedOoi)
            arguments.putBoolean(ARG_IMAGES_SHOW_CREATE_BUTTON, showCreateButton)
            val fragment = ImagesModuleFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    private lateinit var viewModel: ImagesViewModel

    private lateinit var relatedOoi: RelatedOoi
    private var showCreateButton: Boolean = true

    private var loadingStateView: LoadingStateView? = null
    private var primaryImageView: ViewPagerPrimaryImageView? = null
    private var createImageButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unreadable RelatedOoi argument always throws here, because
        // requireNotNull(null) fails with the given message.
        relatedOoi = arguments?.let { BundleUtils.getRelatedOoi(it, BUNDLE_RELATEDOOI) } ?: requireNotNull(null) {
            "Must not be started without $BUNDLE_RELATEDOOI argument"
        }
        // getBoolean returns false for an absent key, so true is used only when there are no
        // arguments.
        showCreateButton = arguments?.getBoolean(ARG_IMAGES_SHOW_CREATE_BUTTON) ?: true
        // ViewModelProvider(this) scopes the view model to this fragment, so it outlives
        // configuration changes of the fragment.
        viewModel = ViewModelProvider(this).get(ImagesViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_community_images_preview, inflater, container)

        loadingStateView = viewBinder.findView(R.id.loading_state) as LoadingStateView?
        loadingStateView?.setOnReloadClickListener { onReloadClicked(it) }

        primaryImageView = viewBinder.findView(R.id.view_pager_primary_image_view) as ViewPagerPrimaryImageView?
        createImageButton = viewBinder.findView(R.id.button_create_image) as Button?
        if (!showCreateButton) {
            createImageButton?.visibility = View.GONE
        }
        // The click action is still set when the button is hidden, but a hidden button cannot be
        // clicked.
        createImageButton?.setOnClickListener { onCreateImageClicked(it) }
        return viewBinder.getRoot()
    }

    private fun onReloadClicked(view: View) {
        viewModel.reload()
    }

    private fun onCreateImageClicked(view: View) {
        FragmentLauncher.requireLogin(this) { isLoggedIn ->
            if (isLoggedIn) {
                // The editor is opened without an existing comment, for the images type and this
                // related object.
                navigationDelegate.navigateTo(
                        EditCommentFragment.create(null,
                                CommentType.IMAGES, relatedOoi), null)
            } else {
                NavigationActions.showCommunity(this@ImagesModuleFragment)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Shows busy until the first result; the observer then switches to erroneous, or to idle
        // with the pager shown or hidden.
        loadingStateView?.state = LoadingStateView.State.BUSY
        viewModel.getImages(relatedOoi.id).observe(lifecycleOwner,
                { onImagesLoaded(it) }
        )
    }

    private fun onImagesLoaded(images: List<Image>?) {
        val imageList = images
        // A null list means loading failed, and the loading view offers its reload action, which
        // calls viewModel.reload.
        if (imageList == null) {
            loadingStateView?.state = LoadingStateView.State.ERRONEOUS
            return
        }

        loadingStateView?.state = LoadingStateView.State.IDLE
        // An empty list is a successful load with nothing to show, so the pager is hidden rather
        // than showing an error.
        if (imageList.isEmpty()) {
            primaryImageView?.visibility = View.GONE
            return
        }

        primaryImageView?.visibility = View.VISIBLE
        primaryImageView?.bindImages(OAGlide.with(this),
                null, null, null,
                imageList.firstOrNull()?.id, imageList)
        // The listener is rebuilt on every load and captures that load's list.
        primaryImageView?.itemClickListener = { image: Image ->
            val fragment: ModuleFragment
            if (imageList.size > 1) {
                fragment = OoiListModuleFragment.newInstance(
                        R.string.gallery,
                        SnippetListFragment.builder()
                                .mode(4)
                                .items(imageList)
                                .setSwipeToRefresh(false)
                                .setActionMenus(*intArrayOf())
                )
            } else {
                fragment = ImageFullscreenFragment.newInstance(
                        imageList, imageList.indexOf(image))
            }
            navigationDelegate.navigateTo(fragment, primaryImageView?.getSharedElements())
        }
    }

    fun refresh() {
        // Skips reloading when detached or after state is saved, so nothing is requested for a
        // screen that is not active.
        if (isDetached || isStateSaved) {
            return
        }
        viewModel.reload()
    }

}
