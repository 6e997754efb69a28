/*
 * Hosts two SnippetListFragment children, stacked in top and bottom containers, under a shared
 * header and an optional large "see all" button. Builder writes the arguments; onCreateView reads
 * them to set up header texts, paddings, button visibility and background. It then creates the top
 * child from those same arguments and the bottom child from a nested bundle, unless the child
 * fragment manager already holds them. Children report their loads through onItemsLoaded and are
 * told apart by tag. With auto-hide enabled, an empty child hides itself, and the header and
 * button hide only once the other child is hidden too. Both header buttons go to the injected
 * OnActionListener.
 */
package com.zendelix.showcase.content.snippet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.data.paging.PagedResult
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.R

/**
 * A fragment for a user basket gallery.
 *
 */
class SnippetListFragment2 : BaseFragment(), SnippetListFragment.LoadListener,
    SnippetListFragment.ItemClickListener {

    companion object Factory {

        /**
         * Argument keys read in onCreateView; the nested-bundle key below is filled by
         * Builder.buildArguments.
         */
        private const val ARGUMENT_HEADER_TITLE = "header_title"
        private const val ARGUMENT_HEADER_DESCRIPTION = "header_subtitle"
        private const val ARGUMENT_HEADER_SHOW_BUTTON = "header_show_button"
        private const val ARGUMENT_AUTO_HIDE_IF_EMPTY = "auto_hide_if_empty"
        private const val ARGUMENT_USE_LARGE_HEADER_PADDINGS = "use_large_header_padding"
        private const val ARGUMENT_BACKGROUND_COLOR_RES_ID = "background_color_res_id"
        private const val ARGUMENT_LARGE_BUTTON_TEXT_RES_ID = "large_button_text_res_id"
        private const val ARGUMENT_SECOND_SNIPPET_BUILDER = "ARG_SECOND_SNIPPET_BUILDER"

        /**
         * Both the header button and the see-all button call this same method, so the listener
         * cannot tell which button was pressed.
         */
        interface OnActionListener {
            fun onAction(fragment: SnippetListFragment2)
        }

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }

        /**
         * Does nothing while no listener is set; the clicked view is not used.
         */
        private fun onHeaderButtonClick(fragment: SnippetListFragment2, view: View) {
            fragment.listener?.onAction(fragment)
        }

        private fun onSeeAllButtonClick(fragment: SnippetListFragment2, view: View) {
            fragment.listener?.onAction(fragment)
        }
    }

    @BaseFragment.Inject
    private var listener: OnActionListener? = null

    private var autoHideIfEmpty: Boolean = false

    private var topFragment: SnippetListFragment? = null
    private var bottomFragment: SnippetListFragment? = null

    private var headerLayout: ViewGroup? = null
    private var seeAllContainer: View? = null
    /**
     * -1 means no large button. onCreateView stores it here so updateVisibility can later decide
     * whether to show the see-all container again.
     */
    private var largeButtonTextResId: Int = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val vb: ViewBinder = ViewBinder.inflate(
            R.layout.fragment_user_baskets_gallery_snippets, inflater, container
        )

        headerLayout = vb.findView(R.id.header_layout)

        seeAllContainer = vb.findView(R.id.large_see_all_button_container)

        val headerTextTitle: TextView = vb.findView(R.id.header_text_title)
        val headerTextDescription: TextView = vb.findView(R.id.header_text_subtitle)
        val headerButton: View = vb.findView(R.id.header_button)
        val largeSeeAllButton: StandardButton = vb.findView(R.id.large_see_all_button)

        // These defaults apply only when there are no arguments at all. When arguments exist,
        // missing large paddings default to false instead of true.
        var headerTitle: String? = null
        var headerDescription: String? = null
        var headerShowButton = true
        var backgroundColor: Int = -1
        var useLargePaddings = true
        var secondSnippetFragmentArgument: Bundle? = null

        arguments?.let {
            headerTitle = it.getString(ARGUMENT_HEADER_TITLE)
            headerDescription = it.getString(ARGUMENT_HEADER_DESCRIPTION)
            headerShowButton = it.getBoolean(ARGUMENT_HEADER_SHOW_BUTTON, true)
            autoHideIfEmpty = it.getBoolean(ARGUMENT_AUTO_HIDE_IF_EMPTY, false)
            useLargePaddings = it.getBoolean(ARGUMENT_USE_LARGE_HEADER_PADDINGS, false)
            // Holds a color resource id, not a color value; -1 keeps the layout's own background.
            backgroundColor = it.getInt(ARGUMENT_BACKGROUND_COLOR_RES_ID, -1)
            largeButtonTextResId = it.getInt(ARGUMENT_LARGE_BUTTON_TEXT_RES_ID, -1)
            secondSnippetFragmentArgument = it.getBundle(ARGUMENT_SECOND_SNIPPET_BUILDER)
        }

        // The GONE checks further down read these views' visibility, so they must run after the
        // texts are set.
        TextViewUtils.setText(headerTextTitle, headerTitle)
        TextViewUtils.setText(headerTextDescription, headerDescription)

        // Adds 16dp above the title and 16dp below the description and keeps their other paddings.
        if (useLargePaddings) {
            val generalPadding: Int =
                DisplayUtils.dpToPx(requireContext(), 16f)
            headerTextTitle.setPadding(
                headerTextTitle.paddingLeft, generalPadding,
                headerTextTitle.paddingRight, headerTextTitle.paddingBottom
            )
            headerTextDescription.setPadding(
                headerTextDescription.paddingLeft,
                headerTextDescription.paddingTop,
                headerTextDescription.paddingRight, generalPadding
            )
        }

        if (!headerShowButton) {
            headerButton.visibility = View.GONE
        } else {
            headerButton.setOnClickListener { v: View -> onHeaderButtonClick(this@SnippetListFragment2, v) }

            // Without a title, the description is anchored below the header button. The cast
            // requires the description's parent to be a RelativeLayout.
            if (headerTextTitle.visibility == View.GONE) {
                val layoutParams =
                    headerTextDescription.layoutParams as RelativeLayout.LayoutParams
                layoutParams.addRule(RelativeLayout.BELOW, R.id.header_button)
                headerTextDescription.layoutParams = layoutParams
            }
        }

        if (largeButtonTextResId != -1) {
            seeAllContainer?.visibility = View.VISIBLE
            largeSeeAllButton.setOnClickListener { v: View -> onSeeAllButtonClick(this@SnippetListFragment2, v) }
            largeSeeAllButton.setText(largeButtonTextResId)
        } else {
            seeAllContainer?.visibility = View.GONE
        }

        // The whole header collapses only when the title, the description and the button are all
        // GONE.
        if (headerTextTitle.visibility == View.GONE &&
            headerTextDescription.visibility == View.GONE &&
            headerButton.visibility == View.GONE
        ) {
            headerLayout?.visibility = View.GONE
        }

        if (backgroundColor != -1) {
            val backgroundColorValue: Int =
                ContextCompat.getColor(requireContext(), backgroundColor)
            vb.root.setBackgroundColor(backgroundColorValue)
        }

        // Reuses an existing child, e.g. after recreation, so no second copy is added. The
        // nullable cast lets null through but throws if another fragment type occupies the
        // container.
        topFragment =
            childFragmentManager.findFragmentById(R.id.fragment_container_top) as SnippetListFragment?

        if (topFragment == null && FragmentUtils.isAttached(this)) {
            // The top list is built from this fragment's own arguments. The tag "fragment_top"
            // must match the tag that onItemsLoaded dispatches on.
            val builder: SnippetListFragment.Builder =
                SnippetListFragment.builderFromArguments(arguments)
            topFragment = builder.createFragment()
            if (topFragment != null) {
                // commitAllowingStateLoss does not throw when this runs after the state has been
                // saved.
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_top, topFragment!!, "fragment_top")
                    .commitAllowingStateLoss()
            }
        }

        bottomFragment =
            childFragmentManager.findFragmentById(R.id.fragment_container_bottom) as SnippetListFragment?

        if (bottomFragment == null && FragmentUtils.isAttached(this)) {
            // The bottom list is built from the nested bundle written by Builder; its tag
            // "fragment_bottom" is matched in onItemsLoaded.
            val builder: SnippetListFragment.Builder =
                SnippetListFragment.builderFromArguments(secondSnippetFragmentArgument)
            bottomFragment = builder.createFragment()
            if (bottomFragment != null) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_bottom, bottomFragment!!, "fragment_bottom")
                    .commitAllowingStateLoss()
            }
        }

        return vb.root
    }

    override fun onItemsLoaded(
        fragment: SnippetListFragment,
        pagerData: PagedResult<OoiSnippet>?
    ) {
        // Each child is checked against the other one as its counterpart; children with any other
        // tag are ignored.
        when (fragment.tag) {
            "fragment_top" -> {
                updateVisibility(fragment, pagerData, bottomFragment)
            }
            "fragment_bottom" -> {
                updateVisibility(fragment, pagerData, topFragment)
            }
        }
    }

    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationActions.showSnippetFromFragment(fragment, snippet)
    }

    /**
     * Does nothing unless auto-hide was requested. Null pager data or an empty list counts as
     * empty. Example: the top list loads empty while the bottom is visible, so only the top hides.
     * When the bottom later loads empty, it hides and so do the header and the see-all container.
     */
    private fun updateVisibility(
        fragment: SnippetListFragment,
        pagerData: PagedResult<OoiSnippet>?,
        counterpartFragmentWithTheSameLayoutStructure: SnippetListFragment?
    ) {
        if (autoHideIfEmpty) {
            val items: List<*>? = pagerData?.items

            if (items.isNullOrEmpty()) {
                fragment.view?.visibility = View.GONE

                // In case of two fragments with the same layout structure we need to manage header
                // and large button visibilities here
                val counterpartFragmentHidden: Boolean =
                    counterpartFragmentWithTheSameLayoutStructure?.view?.let {
                        // A missing counterpart or one without a view counts as not hidden, so the
                        // header stays visible.
                        it.visibility == View.GONE
                    } ?: false

                if (counterpartFragmentHidden) {
                    headerLayout?.visibility = View.GONE
                    seeAllContainer?.visibility = View.GONE
                }
            } else {
                // Any non-empty result shows the header again, even if an earlier empty load had
                // hidden it.
                fragment.view?.visibility = View.VISIBLE
                headerLayout?.visibility = View.VISIBLE
                // takeIf yields VISIBLE only when a large button text was configured; otherwise it
                // falls back to GONE.
                seeAllContainer?.visibility = View.VISIBLE.takeIf {
                    largeButtonTextResId != -1
                } ?: View.GONE
            }
        }
    }

    class Builder : OoiSnippetsGalleryFragment.BaseBuilder<Builder, SnippetListFragment2>() {

        /**
         * Describes the bottom list; it starts as an empty builder until one is set.
         */
        private var snippetBuilder: SnippetListFragment.Builder =
            SnippetListFragment.newBuilder()

        override fun self(): Builder {
            return builder()
        }

        fun setSnippetBuilder(snippetBuilder: SnippetListFragment.Builder): Builder {
            this.snippetBuilder = snippetBuilder
            return builder()
        }

        /**
         * Alias for setSnippetBuilder; both replace the same builder, which becomes the bottom
         * list's bundle.
         */
        fun setSecondSnippetsBuilder(snippetBuilder: SnippetListFragment.Builder): Builder = setSnippetBuilder(snippetBuilder)

        /**
         * Adds the bottom list's bundle under its own key next to the base arguments. onCreateView
         * builds the top list from these same base arguments.
         */
        override fun buildArguments(): Bundle {
            val args: Bundle = super.buildArguments()
            args.putBundle(ARGUMENT_SECOND_SNIPPET_BUILDER, snippetBuilder.build())
            return args
        }

        /**
         * Each call creates a new fragment carrying a freshly built argument bundle.
         */
        fun build(): SnippetListFragment2 {
            val fragment: SnippetListFragment2 = SnippetListFragment2()
            fragment.arguments = buildArguments()
            return fragment
        }

        protected fun builder(): Builder {
            return this
        }
    }
}
