/*
 * Builds a screen module that stacks up to two snippet lists, filled from data sources passed in
 * through its arguments, one above the other inside a single container. ModuleBuilder turns
 * titles, sources and flags into an arguments Bundle, and onCreateView reads them back, moving a
 * lone second source into the first slot. The first list is added when the view is created. The
 * second list, with an optional divider before it, is added only from the first list's
 * onItemsLoaded callback, and only once that list has returned items. Fragment tags keep each list
 * from being added twice when the fragment is recreated.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.data.paging.PagedResult
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.datasource.IdListDataSource
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.content.snippet.datasource.RepositoryDataSource
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.DividerConfig
import com.zendelix.showcase.framework.DividerModule
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.R
import com.zendelix.showcase.R as NavigationR

/**
 * Acts as load and click listener for the snippet lists it hosts, so it can chain the second list
 * after the first one loads.
 */
class MyListsModule : ModuleFragment(), SnippetListFragment.LoadListener, SnippetListFragment.ItemClickListener {

    private var firstSource: OoiDataSource? = null
    private var secondSource: OoiDataSource? = null
    private var showDivider = false
    private var autoHideIfEmpty = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_my_lists_module, inflater, container)
        val toolbar = viewBinder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        arguments?.apply {
            firstSource = getParcelable(ARG_SECOND_FIRST_SOURCE)
            secondSource = getParcelable(ARG_SECOND_DATA_SOURCE)
            showDivider = getBoolean(ARG_SHOW_DIVIDER)
            autoHideIfEmpty = getBoolean(ARG_AUTO_HIDE_IF_EMPTY)
            // With only a second source given, it moves to the first slot and the divider is
            // switched off, because there is nothing below it to separate.
            if (secondSource != null && firstSource == null) {
                firstSource = secondSource
                secondSource = null
                showDivider = false
            }
        }

        // The create-basket menu appears when the observed pro state is true or the device is
        // online; either condition is enough.
        FragmentLauncher.observeProState(this) {
            if (it || ConnectivityHelper.isConnected(requireContext())) {
                toolbar.inflateMenu(R.menu.create_basket_menu)
            }
        }

        if (FragmentUtils.isAttached(this)) {
            var showFragment = true
            // Restored child fragments keep their tag, so checking by tag stops a second copy of
            // the first list being added after recreation.
            if (childFragmentManager.findFragmentByTag(TAG_FIRST_FRAGMENT) == null) {
                // The list is skipped when the first source has no repository query and no ids. A
                // null firstSource fails both casts, so ids is null, isNullOrEmpty is true and
                // nothing is added.
                if ((firstSource as? RepositoryDataSource)?.query == null) {
                    val firstDataSource = firstSource as? IdListDataSource
                    if (firstDataSource?.ids.isNullOrEmpty()) {
                        showFragment = false
                    }
                }
                if (showFragment) {
                    val builder = SnippetListFragment.builder()
                        .clearActionMenus()
                        .setNestedScrollingEnabled(false)
                        .setSwipeToRefresh(false)
                        .setAutoHideIfEmpty(autoHideIfEmpty)
                    (firstSource as? RepositoryDataSource)?.let {
                        builder.setRepositoryQuery(it.query)
                    } ?: (firstSource as? IdListDataSource)?.let {
                        builder.setSnippetIds(it.ids)
                    }
                    childFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, builder.createFragment(), TAG_FIRST_FRAGMENT)
                        .commit()
                }
            }
        }
        // Runs even when no first list was added, so the container is always handed on.
        onViewAttached(viewBinder.findView(R.id.fragment_container))

        return viewBinder.root
    }

    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationActions.showSnippetFromFragment(fragment, snippet)
    }

    /**
     * Called for both hosted lists; only the first list's tag leads to any work here.
     */
    override fun onItemsLoaded(
        fragment: SnippetListFragment,
        pagerData: PagedResult<OoiSnippet>?
    ) {
        // Callbacks can arrive after the fragment is detached, and childFragmentManager must not
        // be used then.
        if (!FragmentUtils.isAttached(this)) {
            return
        }
        if (TAG_FIRST_FRAGMENT == fragment.tag) {
            // Don't add the second fragment when the first one is empty
            if (pagerData?.items.isNullOrEmpty()) {
                return
            }
            // The first fragment has been loaded, so now add the second fragment
            if (childFragmentManager.findFragmentByTag(TAG_SECOND_FRAGMENT) == null) {
                val fragmentTransaction = childFragmentManager.beginTransaction()
                // The divider joins the same transaction before the second list, so it lands above
                // that list in the shared container.
                if (showDivider) {
                    val dividerConfig = DividerConfig.builder()
                        .setInsetPx(64)
                        .setShowTop(true)
                        .setStartOffsetPx(16)
                        .setGravity(0)
                        .build(requireContext())
                    fragmentTransaction.add(
                        R.id.fragment_container,
                        DividerModule.create(dividerConfig)
                    )
                }
                // The commit happens only inside this branch. If the second source has no query
                // and an empty or missing id list, neither the divider nor a list is added.
                if ((((secondSource as? RepositoryDataSource)?.query) != null)
                    || ((secondSource as? IdListDataSource)?.ids?.isNotEmpty() == true)
                ) {
                    val builder = SnippetListFragment.builder()
                        .setActionMenus()
                        .setNestedScrollingEnabled(false)
                        .setSwipeToRefresh(false)
                        .setAutoHideIfEmpty(autoHideIfEmpty)
                    (secondSource as? RepositoryDataSource)?.let {
                        builder.setRepositoryQuery(it.query)
                    } ?: (secondSource as? IdListDataSource)?.let {
                        builder.setSnippetIds(it.ids)
                    }
                    fragmentTransaction.add(
                        R.id.fragment_container,
                        builder.createFragment(),
                        TAG_SECOND_FRAGMENT
                    )
                    fragmentTransaction.commit()
                }
            }
        }
    }

    /**
     * Fluent builder whose fields map one-to-one onto the argument keys that onCreateView reads
     * back.
     */
    class ModuleBuilder {
        private var firstSource: OoiDataSource? = null
        private var secondSource: OoiDataSource? = null
        private var title: String? = null
        private var showDivider = false
        private var autoHideIfEmpty = false
        /**
         * -1 means no title resource was chosen; buildArguments relies on this sentinel.
         */
        private var titleId = -1

        fun setTitle(title: String?): ModuleBuilder {
            this.title = title
            return this
        }

        fun setTitleId(titleId: Int): ModuleBuilder {
            this.titleId = titleId
            return this
        }

        fun setFirstSource(dataSource: OoiDataSource): ModuleBuilder {
            this.firstSource = dataSource
            return this
        }

        fun setSecondSource(dataSource: OoiDataSource): ModuleBuilder {
            this.secondSource = dataSource
            return this
        }

        fun setShowDivider(showDivider: Boolean): ModuleBuilder {
            this.showDivider = showDivider
            return this
        }

        fun setAutoHideIfEmpty(autoHideIfEmpty: Boolean): ModuleBuilder {
            this.autoHideIfEmpty = autoHideIfEmpty
            return this
        }

        /**
         * Aliases below only forward to the matching setter.
         */
        fun autoHideIfEmpty(autoHideIfEmpty: Boolean): ModuleBuilder = setAutoHideIfEmpty(autoHideIfEmpty)

        fun showDivider(showDivider: Boolean): ModuleBuilder = setShowDivider(showDivider)

        fun titleRes(titleId: Int): ModuleBuilder = setTitleId(titleId)

        /** The second slot shows the starred baskets. */
        fun secondSource(use: Boolean): ModuleBuilder = useStarredBaskets(use)

        /**
         * Builds a list fragment for a baskets query that excludes the RECENTLY_VIEWED local id,
         * then reads the data source back out of that fragment's arguments. firstSource therefore
         * holds whatever form builderFromArguments returns. Passing false clears the slot.
         */
        fun useRecentlyViewedBaskets(use: Boolean): ModuleBuilder {
            firstSource = if (use) {
                SnippetListFragment.builderFromArguments(
                    SnippetListFragment.builder()
                        .setDataSource(
                            RepositoryDataSource(
                                BasketsRepositoryQuery.builder()
                                    .excludeIds(BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
                                    .build()
                            )
                        )
                        .createFragment()
                        .arguments
                ).dataSource
            } else {
                null
            }
            return this
        }

        /**
         * Mirrors useRecentlyViewedBaskets for the second slot, using a starred-baskets query.
         * With use set to false, only the first list can appear.
         */
        fun useStarredBaskets(use: Boolean): ModuleBuilder {
            secondSource = if (use) {
                SnippetListFragment.builderFromArguments(
                    SnippetListFragment.builder()
                        .setDataSource(
                            RepositoryDataSource(
                                StarredBasketsRepositoryQuery.builder().build()
                            )
                        )
                        .createFragment()
                        .arguments
                ).dataSource
            } else {
                null
            }
            return this
        }

        /**
         * Fills in a default title resource when no text title and no resource are set. Example:
         * title null and titleId -1 puts the lists string id, while title "X" with titleId -1
         * stores only the text. The default is written back into the builder, so later calls reuse
         * it.
         */
        fun buildArguments(): Bundle {
            val arguments = Bundle()
            if (title == null && titleId == -1) {
                titleId = NavigationR.string.lists
            }
            if (titleId != -1) {
                arguments.putInt(ARG_TITLE_ID, titleId)
            }
            // Written even when null, so a reader of this key may receive null.
            arguments.putString(ARG_TITLE, title)
            arguments.putBoolean(ARG_SHOW_DIVIDER, showDivider)
            arguments.putParcelable(ARG_SECOND_FIRST_SOURCE, firstSource)
            arguments.putParcelable(ARG_SECOND_DATA_SOURCE, secondSource)
            arguments.putBoolean(ARG_AUTO_HIDE_IF_EMPTY, autoHideIfEmpty)
            return arguments
        }

        fun build(): MyListsModule {
            val module = MyListsModule()
            module.arguments = buildArguments()
            return module
        }
    }

    companion object {
        /**
         * Key names must match between buildArguments and onCreateView; renaming one side silently
         * drops the value.
         */
        private const val ARG_SECOND_FIRST_SOURCE = "ARG_SECOND_FIRST_SOURCE"
        private const val ARG_SECOND_DATA_SOURCE = "ARG_SECOND_DATA_SOURCE"
        private const val ARG_SHOW_DIVIDER = "ARG_SHOW_DIVIDER"
        private const val ARG_AUTO_HIDE_IF_EMPTY = "auto_hide_if_empty"
        private const val ARG_TITLE_ID = "module_title_id"
        private const val ARG_TITLE = "module_title"

        /**
         * Tags identify the two child lists across recreation and in onItemsLoaded.
         */
        private const val TAG_FIRST_FRAGMENT = "first_fragment"
        private const val TAG_SECOND_FRAGMENT = "second_fragment"

        /**
         * builder and newInstance each return a fresh, independent ModuleBuilder.
         */
        @JvmStatic
        fun builder(): ModuleBuilder {
            return ModuleBuilder()
        }

        @JvmStatic
        fun newInstance(): ModuleBuilder = builder()
    }
}
