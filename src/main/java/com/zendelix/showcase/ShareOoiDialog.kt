/*
 * Shows a bottom sheet where the user pages through share images for one OOI snippet, then sends
 * the current one to an Instagram or Facebook story, saves it, or opens a general share dialog.
 * newInstance packs the arguments and onCreate reads them back, failing if either is missing.
 * onCreateView builds a pager whose page 0 is the snippet itself and whose later pages are its
 * images; the share and save buttons pass the current page to the view model. The view model
 * reports back through shareState, which handleState turns into a toast or a story intent. The
 * imageWidth set in onCreate is passed to both the pager's image requests and the share and save
 * calls.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.util.ScreenMetrics
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.socialshareimage.SocialShareImage
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.dialog.SheetDialogFragment
import com.zendelix.showcase.framework.views.HeightWrapViewPager
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.viewmodel.OoiViewModel
import java.util.Locale
import kotlin.math.min

class ShareOoiDialog : SheetDialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(ooiSnippet: OoiSnippet, images: List<Image>): ShareOoiDialog = ShareOoiDialog().apply {
            val arguments = Bundle().apply {
                BundleUtils.put(this, "images", images)
                BundleUtils.put(this, "ooi_snippet", ooiSnippet)
                putBoolean("start_expanded", true)
            }
            setArguments(arguments)
        }
    }

    /**
     * Only the constant itself is used here: IntentFactory receives it, and its lowercased name is
     * the analytics label, e.g. FACEBOOK becomes "facebook".
     */
    enum class ShareTarget constructor(val rawValue: String) {
        INSTAGRAM("com.instagram.android"),
        FACEBOOK("com.facebook.katana"),
        SAVEPHOTOS("save")
    }

    private lateinit var viewModel: OoiViewModel
    private var viewPager: HeightWrapViewPager? = null
    private var instagramButton: Button? = null
    private var facebookButton: Button? = null
    private var othersButton: Button? = null
    private var saveButton: Button? = null
    private var buttonsView: LinearLayout? = null
    private var images: List<Image> = listOf()
    private lateinit var snippet: OoiSnippet
    /**
     * Stays 0 until onCreate runs, so it is valid by the time onCreateView and the click handlers
     * use it.
     */
    private var imageWidth: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(OoiViewModel::class.java)

        images = BundleUtils.getImages(arguments, "images")
                ?: throw IllegalArgumentException("Must not be started without images argument")

        snippet = BundleUtils.getOoiSnippet(arguments, "ooi_snippet")
                ?: throw IllegalArgumentException("Must not be started without snippet argument")

        // share images are requested at three quarters of the shorter screen side
        val shortestWidth = min(ScreenMetrics.from(requireContext()).width(), ScreenMetrics.from(requireContext()).height())
        // Example: on a 1080 by 2400 screen the shorter side is 1080, so imageWidth is 810.
        imageWidth = (shortestWidth * 3) / 4
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so
        // handleState never runs without a view.
        viewModel.shareState.observe(viewLifecycleOwner) { handleState(it) }
    }

    /**
     * ERROR shows a generic toast; SUCCESS either launches a story intent or confirms a save; all
     * other state types are ignored.
     */
    private fun handleState(shareState: OoiViewModel.ShareState) {
        when (shareState.type) {
            OoiViewModel.ShareState.ShareStateType.ERROR -> {
                Toast.makeText(requireContext(), getString(R.string.error_unknown), Toast.LENGTH_SHORT).show()
            }
            OoiViewModel.ShareState.ShareStateType.SUCCESS -> {
                // A file and a target are both needed to build the story intent; the share is
                // tracked before the intent is built, even if IntentFactory then returns null and
                // nothing is launched.
                if (shareState.file != null && shareState.target != null) {
                    AnalyticsTracker.Analytics.trackShare(snippet.id, snippet.title, snippet.type.mRawValue, snippet.category?.id, shareState.target!!.name.lowercase(Locale.ENGLISH))
                    val intent = IntentFactory.createStoryIntent(requireContext(), shareState.target!!, shareState.file!!)
                    if (intent != null) {
                        startActivity(intent)
                    }
                } else if (shareState.target == ShareTarget.SAVEPHOTOS) {
                    Toast.makeText(requireContext(), getString(R.string.skyline_screenshot_saved_to_photos), Toast.LENGTH_LONG).show()
                }
            }
            else -> {}
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(R.layout.fragment_share_ooi_stories_dialog, inflater, container)

        // setup header toolbar
        val toolbar: Toolbar = binder.findView(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp)
        toolbar.setNavigationContentDescription(R.string.back)

        toolbar.setTitle(R.string.share)
        toolbar.setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__app_bar_text))
        toolbar.setNavigationOnClickListener(this::onCloseClicked)

        // hide the toolbar in landscape mode unless we are in splitscreen mode
        val paddingHorizontal: Int
        val margin: Int
        // Portrait and split screen both keep the toolbar and size the side padding from the
        // screen width; full-screen landscape hides it and uses a fixed 40dp.
        if (!LayoutHelper.isLandscape(requireContext()) || LayoutHelper.isSplitScreen(requireActivity())) {
            toolbar.visibility = View.VISIBLE

            // Example: a 1080 px wide screen gives padding 108 and, by integer division, a page
            // margin of 13.
            paddingHorizontal = (1 * ScreenMetrics.from(requireContext()).width()) / 10
            margin = paddingHorizontal / 8
        } else {
            toolbar.visibility = View.GONE

            paddingHorizontal = DisplayUtils.dpToPx(requireContext(), 40f)
            margin = paddingHorizontal / 2
        }

        buttonsView = binder.findView(R.id.buttons_view)

        // Pager position and list index match: index 0 is the snippet id and each later index is
        // an image id, in the order of the images argument.
        val pageIds = mutableListOf(snippet.id)
        pageIds.addAll(images.map { it.id })

        viewPager = binder.findView(R.id.view_pager)
        // Keeps up to two pages on each side of the current one alive instead of re-inflating and
        // reloading them.
        viewPager?.offscreenPageLimit = 2
        // Without this, the side padding would hide the neighbouring pages rather than letting
        // them show at the edges.
        viewPager?.clipToPadding = false
        viewPager?.setPadding(paddingHorizontal, 0, paddingHorizontal, 0)
        viewPager?.pageMargin = margin
        viewPager?.adapter = ImagePagerAdapter(this, pageIds)

        instagramButton = binder.findView(R.id.instagram)
        // The button is hidden when IntentFactory reports the target is unavailable, and no click
        // listener is set.
        if (IntentFactory.isStoryTargetAvailable(context, ShareTarget.INSTAGRAM)) {
            instagramButton?.visibility = View.VISIBLE
            instagramButton?.setOnClickListener { view -> onInstagramClicked(pageIds, view) }
        } else {
            instagramButton?.visibility = View.GONE
        }

        facebookButton = binder.findView(R.id.facebook)
        if (IntentFactory.isStoryTargetAvailable(context, ShareTarget.FACEBOOK)) {
            facebookButton?.visibility = View.VISIBLE
            facebookButton?.setOnClickListener { view -> onFacebookClicked(pageIds, view) }
        } else {
            facebookButton?.visibility = View.GONE
        }

        othersButton = binder.findView(R.id.others)
        // This path ignores the current pager page and passes only the snippet id and title.
        othersButton?.setOnClickListener { view -> onOthersClicked(view) }

        saveButton = binder.findView(R.id.save)
        saveButton?.setOnClickListener { view -> onSaveClicked(pageIds, view) }

        return binder.root
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun onInstagramClicked(imageIds: List<String>, @Suppress("UNUSED_PARAMETER") view: View) {
        shareTo(ShareTarget.INSTAGRAM, imageIds)
    }

    private fun onFacebookClicked(imageIds: List<String>, @Suppress("UNUSED_PARAMETER") view: View) {
        shareTo(ShareTarget.FACEBOOK, imageIds)
    }

    private fun onOthersClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        val shareDialog: BaseDialogFragment = OoiShareDialogFragment.create(snippet.id, snippet.title)
        showDialog(shareDialog, OoiShareDialogFragment::class.java.name)
    }

    private fun onSaveClicked(imageIds: List<String>, @Suppress("UNUSED_PARAMETER") view: View) {
        // Page 0 sends a null image id, the same request the adapter makes for that page; a null
        // pager also falls back to page 0.
        val pos = viewPager?.currentItem ?: 0
        viewModel.savePhoto(requireContext(), snippet.id, if (pos != 0) imageIds[pos] else null, imageWidth, ShareTarget.SAVEPHOTOS)
    }

    /**
     * Mirrors onSaveClicked but calls shareImage, so the result arrives later through shareState
     * and handleState.
     */
    private fun shareTo(target: ShareTarget, imageIds: List<String>) {
        val pos = viewPager?.currentItem ?: 0
        viewModel.shareImage(requireContext(), snippet.id, if (pos != 0) imageIds[pos] else null, imageWidth, target)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Lets the back button and a tap outside the sheet dismiss it.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        return dialog
    }

    /**
     * Builds one page per entry in pageIds; pages are plain views, tracked by the view object
     * itself.
     */
    private inner class ImagePagerAdapter(fragment: BaseDialogFragment, private val pageIds: List<String>) : PagerAdapter() {

        /**
         * Glide requests are tied to the fragment's lifecycle.
         */
        private val glide: GlideRequests = OAGlide.with(fragment)

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Inflated with attachToRoot false, because the page is added to the container
            // explicitly further down.
            val view = LayoutInflater.from(context)?.inflate(R.layout.list_item_social_sharing_image, container, false) as ViewGroup

            val loadingView: LoadingStateView = view.findViewById(R.id.loading_state)
            loadingView.state = LoadingStateView.State.BUSY

            val pageImageView = view.findViewById<ImageView>(R.id.page_image)
            val pageId = pageIds[position]

            // Position 0 requests the snippet's own share image with no image id, as the share and
            // save calls do; the request is square at imageWidth, and SIZE_ORIGINAL stops Glide
            // from scaling the result to the ImageView's size.
            glide.asDrawable()
                    .load(SocialShareImage
                            .builder(snippet.id)
                            .imageId(if (position != 0) pageId else null)
                            .maintainAspect(imageWidth, imageWidth)
                            .build()
                    )
                    .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                    .error(R.drawable.ic_image_snippet_fg_48dp)
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .listener(object : RequestListener<Drawable> {
                        // Returning false lets Glide go on to show the error drawable; the spinner
                        // is hidden either way.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            loadingView.visibility = View.GONE
                            return false
                        }

                        // Returning false lets Glide set the drawable on the ImageView itself.
                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            loadingView.visibility = View.GONE
                            return false
                        }
                    })
                    .into(pageImageView)

            container.addView(view)

            return view
        }

        /**
         * Equals the snippet page plus one page per image.
         */
        override fun getCount(): Int {
            return pageIds.size
        }

        /**
         * instantiateItem returns the page view itself, so identity comparison is enough.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The key object is the page view that instantiateItem added, so removing it undoes
            // that add.
            container.removeView(`object` as View)
        }
    }
}
