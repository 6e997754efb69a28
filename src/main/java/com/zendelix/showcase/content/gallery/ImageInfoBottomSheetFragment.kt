/*
 * Presents a bottom sheet for one Image read from the arguments. It shows a toolbar, a
 * StaticMapView bound to that image, a nested gallery of content related to the image, and a
 * details button. newInstance is how the image gets in, and onCreate throws if it is missing, so
 * the view code can rely on image being set. The details button and the back arrow both dismiss
 * the sheet; the details button then also navigates to the detail screen. Clicks on items in the
 * nested snippet list arrive through onItemClicked.
 */
package com.zendelix.showcase.content.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.snippet.OoiSnippetsGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.views.StaticMapView
import com.zendelix.showcase.framework.dialog.SheetDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.OoiDetailFragment
import com.zendelix.showcase.R

/**
 * Shows details about an image.
 */
class ImageInfoBottomSheetFragment : SheetDialogFragment(), SnippetListFragment.ItemClickListener {

    private lateinit var image: Image

    private var staticMapView: StaticMapView? = null

    private var detailsButton: StandardButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the arguments are null or when BundleUtils finds no image under ARG_IMAGE,
        // so any later use of the lateinit image is only reached once it has been assigned.
        image = arguments?.let { BundleUtils.getImage(it, ARG_IMAGE) } ?: throw IllegalArgumentException("Must not be started without image argument")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(R.layout.fragment_image_info_bottom_sheet_dialog, inflater, container)

        // The lookup is nullable; when the layout has no toolbar, the title, back icon and back
        // handling are all skipped.
        val toolbar = binder.findView<Toolbar?>(R.id.toolbar)
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp)
            toolbar.setNavigationContentDescription(R.string.back)
            toolbar.setTitle(R.string.info)
            toolbar.setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__app_bar_text))
            toolbar.setNavigationOnClickListener(::onBackClicked)
        }

        staticMapView = binder.findView(R.id.static_map_view)
        // Binding needs the image set in onCreate, so onCreate has to run before onCreateView, as
        // it does in the fragment lifecycle.
        staticMapView?.bind(OAX(requireContext()), OAGlide.with(this), OoiFormatter.create(requireContext()), image)

        // The gallery is only added when the container is empty; after recreation the child
        // fragment manager already holds the restored gallery, and replacing it would throw that
        // restored instance away.
        if (childFragmentManager.findFragmentById(R.id.fragment_container_list) == null) {
            val fragmentTransaction = childFragmentManager.beginTransaction()
            // The nested list queries ALL_CONTENTS related to this image's id, shows the
            // nothing-found text when empty, and uses the same gray background as the gallery
            // header.
            fragmentTransaction.replace(R.id.fragment_container_list,
                OoiSnippetsGalleryFragment.newBuilder().setTitle(getString(R.string.relatedContent)).setBackgroundColorResId(R.color.oa_gray_e7).setUseLargeHeaderPadding(true).setArgumentsFactory(
                    SnippetListFragment.newBuilder().setMode(5).setOrientation(0).setEmptyViewConfiguration(EmptyViewConfiguration.builder().setText(getString(R.string.nothing_found_title)).build())
                        .setBackgroundColor(R.color.oa_gray_e7).setActionMenus().setRelatedQuery(
                            RelatedQuery.builder().id(image.id).type(RelatedQuery.Type.ALL_CONTENTS).build()
                        )
                ).build()).commit()
        }

        detailsButton = binder.findView(R.id.btn_details)
        detailsButton?.setOnClickListener(::onDetailsClicked)

        return binder.root
    }

    private fun onBackClicked(view: View) {
        dismiss()
    }

    private fun onDetailsClicked(view: View) {
        // The sheet is dismissed first, then the detail screen is opened through
        // navigationDelegate with this image passed as the snippet.
        dismiss()

        val navigator = navigationDelegate
        navigator.navigateTo(OoiDetailFragment.newInstance(image as OoiSnippet), null)
    }

    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Snippet clicks are forwarded along with the list fragment they came from, so the
        // navigation starts from that list.
        NavigationActions.showSnippetFromFragment(fragment, snippet)
    }

    companion object {

        private const val ARG_IMAGE = "image"

        @JvmStatic
        fun newInstance(image: Image): ImageInfoBottomSheetFragment {
            val fragment = ImageInfoBottomSheetFragment()
            val args = Bundle()
            // BundleUtils stores the image under the same key that onCreate reads back.
            BundleUtils.put(args, ARG_IMAGE, image)
            fragment.arguments = args
            return fragment
        }
    }
}
