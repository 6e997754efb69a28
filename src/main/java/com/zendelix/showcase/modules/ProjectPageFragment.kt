/*
 * Shows a project page: the view model's page is observed from onActivityCreated, and each
 * emission goes through showProjectPage. That method builds one child-fragment transaction. It
 * adds a header (a featured gallery, a single image slider or an image gallery) plus widget
 * fragments for each basic content section. When the transaction commits, it either binds the
 * static content views or shows an error state. lastLoadedHashCode is kept across saved state, so
 * a page whose hash has not changed does not rebuild the child fragments the FragmentManager
 * already holds. Pull-to-refresh calls refresh on the view model, while the error view's reload
 * button calls loadPage.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.viewmodel.ProjectPageViewModel
import com.zendelix.showcase.content.PageWidgetFragmentFactory
import com.zendelix.showcase.content.gallery.ImageSliderFragment
import com.zendelix.showcase.content.projectpage.ProjectPageAction
import com.zendelix.showcase.content.projectpage.ProjectPageActionListener
import com.zendelix.showcase.content.projectpage.ProjectPageContentView
import com.zendelix.showcase.content.snippet.OoiSnippetsGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.AdManager
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.ResourceUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.geo.ViewUtils
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.R

class ProjectPageFragment : ModuleFragment(), ImageSliderFragment.OnImageClickListener, ProjectPageActionListener, SnippetListFragment.ItemClickListener, OoiSnippetsGalleryFragment.GalleryActionListener {
    private lateinit var viewModel: ProjectPageViewModel
    private lateinit var formatter: OoiFormatter

    /**
     * Hash of the last page shown, with 0 meaning none. It is restored in onCreate and saved in
     * onSaveInstanceState.
     */
    private var lastLoadedHashCode: Int = 0

    private var loadingStateView: LoadingStateView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var contentContainer: ViewGroup? = null
    private var adMobView: AdMobView? = null

    private var contentViews: MutableList<ProjectPageContentView>? = null
    private var mainContainer: LinearLayout? = null

    private var discoverPage: ProjectPage? = null

    override val isToolbarEnabled: Boolean
        get() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ProjectPageViewModel::class.java)

        val context = requireContext()
        formatter = OoiFormatter.create(context)

        // Guarantees a non-null arguments Bundle even when the fragment was created without one.
        if (arguments == null) {
            arguments = Bundle()
        }

        lastLoadedHashCode = savedInstanceState?.getInt(STATE_LAST_LOADED_DISCOVER_PAGE_HASH_CODE, 0) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(
            R.layout.fragment_discover_page_module,
            inflater,
            container
        )

        val toolbar = binder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        val context = requireContext()
        // The logo drawable is looked up by name, and 0 means the app has none. In that case the
        // toolbar keeps its title. Otherwise the title is cleared and the logo is centered in its
        // place.
        val headerLogoResId = ResourceUtils.getResourceId(context, "discover__header_logo", "drawable")
        if (headerLogoResId != 0) {
            toolbar.setTitle("")
            val headerLogoImageView = ImageView(context)
            headerLogoImageView.setImageResource(headerLogoResId)
            headerLogoImageView.adjustViewBounds = true
            val layoutParams = Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            toolbar.addView(headerLogoImageView, layoutParams)
        }

        swipeRefreshLayout = binder.findView(R.id.swipe_refresh_layout) as SwipeRefreshLayout?
        swipeRefreshLayout?.setDistanceToTriggerSync(DisplayUtils.dpToPx(context, 180f))
        swipeRefreshLayout?.setOnRefreshListener { reloadData() }

        loadingStateView = binder.findView(R.id.loading_state) as LoadingStateView?
        loadingStateView?.setOnReloadClickListener(::onReloadClicked)
        // Starts busy. Only onPageLoaded or onPageLoadFailed move it out of this state.
        loadingStateView?.setState(LoadingStateView.State.BUSY)

        contentContainer = binder.findView(R.id.discover_content_container) as ViewGroup?
        contentViews = arrayListOf()
        mainContainer = binder.findView(R.id.discover_content_main_container) as LinearLayout?

        mainContainer?.let {
            val horizontalPadding = LayoutHelper.getHorizontalPadding(requireActivity())
            it.setPadding(horizontalPadding, it.paddingTop, horizontalPadding, it.paddingBottom)

            // Only direct children of the main container that are ProjectPageContentView are
            // collected. These are bound with the page data in onPageLoaded.
            ViewUtils.children(it)?.forEach { view ->
                if (view is ProjectPageContentView) contentViews?.add(view)
            }
        }

        adMobView = binder.findView(R.id.ad_view_top) as AdMobView?
        onViewAttached(mainContainer)

        return binder.root
    }

    private fun reloadData() {
        viewModel.refresh()
    }

    private fun onReloadClicked(it: View) {
        // The reload button shows busy again itself, unlike pull-to-refresh, which relies on the
        // swipe indicator that onPageLoaded clears.
        viewModel.loadPage()
        loadingStateView?.setState(LoadingStateView.State.BUSY)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observing with the view lifecycle stops updates when the view is destroyed, so
        // showProjectPage never touches stale views.
        viewModel.page.observe(viewLifecycleOwner, ::onPageChanged)
    }

    private fun onPageChanged(it: ProjectPage?) {
        showProjectPage(it)
    }

    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationActions.showSnippetFromFragment(fragment, snippet)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saving the hash lets a recreated fragment see its restored child fragments as current,
        // so it does not add them a second time.
        outState.putInt(STATE_LAST_LOADED_DISCOVER_PAGE_HASH_CODE, lastLoadedHashCode)
        super.onSaveInstanceState(outState)
    }

    private fun showProjectPage(discoverPageInner: ProjectPage?) {
        // A page arriving after detachment is dropped, because childFragmentManager and
        // requireContext need an attached fragment.
        if (!FragmentUtils.isAttached(this)) return

        val fragmentManager = childFragmentManager
        var transaction = fragmentManager.beginTransaction()

        // For example, the first page with hash 12345 against a stored 0 gives refresh true. The
        // same page again gives false, so only the commit callbacks run. A null page gives null !=
        // 0, which is always true, so all children are removed and the stored hash becomes 0.
        val refresh = discoverPageInner?.hashCode() != lastLoadedHashCode

        lastLoadedHashCode = discoverPageInner?.hashCode() ?: 0
        discoverPage = discoverPageInner

        if (refresh) {
            // The list is copied before the loop, and every child fragment is removed: the header
            // and the widgets alike.
            for (fragment in fragmentManager.fragments.toList()) {
                transaction.remove(fragment)
            }
        }

        discoverPageInner?.let {
            // The header is chosen in this order: featured snippets first, then a single image
            // with a primary image, then more than one image. With no featured snippets, a primary
            // image and three images, the image gallery is used. With no featured snippets and no
            // images, there is no header.
            if (it.featured.isNotEmpty()) {
                OoiSnippetsGalleryFragment.newBuilder().setArgumentsFactory(
                    SnippetListFragment.builder()
                        .setMode(7)
                        .setSnippetIds(CollectionUtils.asIdList(it.featured))
                        .setItemSnappingEnabled(true)
                        .setItemPadding(
                            0, 0, 0, DisplayUtils.dpToPx(
                                requireContext(),
                                16f
                            )
                        )
                        .setBackgroundColor(R.color.oa_gray_background)
                        .setOrientation(LinearLayout.HORIZONTAL)
                ).build().takeIf {
                    // The header fragment is built on every call but added only when the page
                    // changed.
                    refresh
                }?.let {
                    transaction.add(R.id.discover_content_header_container, it, "featured")
                }
            } else if (it.primaryImage != null && it.images.size == 1) {
                // The slider gets a new Image that carries only the primary image's id.
                ImageSliderFragment.newInstance(
                    true, null, null, CollectionUtils.wrap(
                        Image.builder()
                            .id(it.primaryImage.id)
                            .build()
                    )
                ).takeIf { refresh }?.let { fragment ->
                    transaction.add(
                        R.id.discover_content_header_container, fragment,
                        "primaryImage"
                    )
                }
            } else if (it.images.size > 1) {
                OoiSnippetsGalleryFragment.newBuilder().setArgumentsFactory(
                    SnippetListFragment.builder()
                        .setMode(7)
                        .setImages(it.images)
                        .setItemSnappingEnabled(true)
                        .setItemPadding(
                            0, 0, 0, DisplayUtils.dpToPx(
                                requireContext(),
                                16f
                            )
                        )
                        .setBackgroundColor(R.color.oa_gray_background)
                        .setOrientation(LinearLayout.HORIZONTAL)
                ).build().takeIf {
                    refresh
                }?.let {
                    transaction.add(R.id.discover_content_header_container, it, "images")
                }
            }

            if (refresh) {
                // Each basic section adds its widgets to the main container, and the factory
                // returns the transaction to keep using. The prefix joins the page hash and the
                // section index, for example "12345_0_" for the first section. If the main
                // container is missing, no widgets are added.
                for ((index, pageContent) in it.getBasic().withIndex()) {
                    mainContainer?.let { container ->
                        transaction =
                            PageWidgetFragmentFactory.addPageWidgets(
                                requireContext(),
                                pageContent.items,
                                it.type,
                                fragmentManager,
                                transaction,
                                container,
                                "${it.hashCode()}_${index}_"
                            )
                    }
                }
            }

            // runOnCommit defers the binding until the transaction has been committed, so the
            // content views are bound after the child fragments are in place.
            transaction.runOnCommit {
                onPageLoaded(it)
            }
        } ?: transaction.runOnCommit {
            onPageLoadFailed()
        }

        transaction.commit()
    }

    private fun onPageLoaded(discoverPage: ProjectPage) {
        loadingStateView?.setState(LoadingStateView.State.IDLE)
        swipeRefreshLayout?.isRefreshing = false
        contentContainer?.visibility = View.VISIBLE
        // Each content view gets the page and this fragment as its action listener. The ad load
        // call sits inside the loop, so it runs once per content view and not at all when there
        // are none.
        contentViews?.forEach {
            it.bind(oa(), formatter, discoverPage)
            it.setListener(this)
            AdManager.loadAd(this, adMobView)
        }
    }

    private fun onPageLoadFailed() {
        contentContainer?.visibility = View.GONE
        loadingStateView?.setState(LoadingStateView.State.ERRONEOUS)
    }

    override fun onActionRequested(fragment: OoiSnippetsGalleryFragment) {
        NavigationActions.showSnippetList(this, fragment)
    }

    override fun onImageClick(fragment: ImageSliderFragment, images: List<Image>, image: Image) {
        ImageSliderFragment.openImageDetail(this, fragment, images, image)
    }

    override fun onProjectPageAction(action: ProjectPageAction) {
        // Actions are ignored until a non-null page has been shown, since they need the last page
        // stored by showProjectPage.
        discoverPage?.let { action.perform(this, it, null) }
    }

    companion object {
        private const val STATE_LAST_LOADED_DISCOVER_PAGE_HASH_CODE =
            "state_last_loaded-project_page_hash_code"
    }
}
