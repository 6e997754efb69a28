/*
 * Shows a snippet list and a map in one module, switching between them with a list/map card switch
 * and adding a filter panel, a filter sub-module and optional date tabs. The fragment arguments
 * hold both the list builder state and this module's own keys, and the list child keeps its own
 * copy of that state, which every filter change rewrites before calling reload. When the list
 * reports loaded items, onItemsLoaded pushes them to the map, sets the subtitle, adds the filter
 * panel if needed and then runs updateLayoutState. updateLayoutState decides what is visible from
 * hasMultipleModules and the selected tag, and most callbacks end by calling it again.
 */
package com.zendelix.showcase.modules

import android.graphics.Typeface
import android.os.Bundle
import android.text.format.DateUtils
import android.transition.Fade
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.FilterSettingGenerator
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource as FilterOoiDataSource
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource.OoiDataSourceType
import com.zendelix.showcase.content.snippet.datasource.RepositoryDataSource as RepositoryQueryOoiDataSource
import com.zendelix.showcase.data.paging.PagedResult
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.header.PagingAdapter.HeaderGenerator
import com.zendelix.showcase.framework.animation.ScaleBehavior
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.geo.ViewUtils
import com.zendelix.showcase.framework.views.CardTextView
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment
import com.zendelix.showcase.map.SpeedDialConfig
import com.zendelix.showcase.map.marker.BoundingBoxUtils
import com.zendelix.showcase.search.filter.FilterItem
import com.zendelix.showcase.search.filter.FilterPanelFragment
import com.zendelix.showcase.search.filter.FilterSuggestionItem
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.R
import com.zendelix.showcase.R as NavigationR

/**
 * A base fragment that shows and handles a snippets list together with the
 * map.
 */
open class ListMapModuleFragment : AppBarNavigationModule(), SnippetListFragment.ActionModeCallback,
    SnippetListFragment.LoadListener, FilterModuleFragment.FilterApplyListener, FilterPanelFragment.FilterPanelListener {

    /**
     * Each factory passes its defaults on to newInstanceFull, which always creates a plain
     * ListMapModuleFragment; subclasses can reuse buildArguments for their own instances.
     */
    companion object {

        /**
         * Creates a new instance of ListMapModuleFragment with the filter panel disabled.
         *
         * @param builder the builder of the [SnippetListFragment]
         */
        fun newInstance(title: String?, builder: SnippetListFragment.Builder?): ListMapModuleFragment {
            // The filter panel is disabled and no tab list is passed, so the module falls back to
            // the default LIST then MAP order.
            return newInstanceWithFilter(title, enableFilterPanel = false, builder)
        }

        /**
         * Creates a new instance of ListMapModuleFragment.
         *
         * @param builder the builder of the [SnippetListFragment]
         */
        fun newInstanceWithFilter(
            title: String?,
            enableFilterPanel: Boolean,
            builder: SnippetListFragment.Builder?
        ): ListMapModuleFragment {
            // Passes a null tab list, so navigationItems later falls back to LIST, MAP, and
            // newInstanceWithItems supplies 0 as the menu id.
            return newInstanceWithItems(title, enableFilterPanel, null, builder)
        }

        /**
         * Creates a new instance of ListMapModuleFragment.
         *
         * @param builder           the builder of the [SnippetListFragment]
         * @param toolbarMenuResId  the resource id of the menu that should be displayed in the toolbar
         */
        fun newInstanceWithMenu(
            title: String?,
            enableFilterPanel: Boolean,
            toolbarMenuResId: Int,
            builder: SnippetListFragment.Builder?
        ): ListMapModuleFragment {
            // A null tab list stores no navigation key, so the default item order applies.
            return newInstanceFull(title, enableFilterPanel, toolbarMenuResId, null, builder)
        }

        /**
         * Creates a new instance of ListMapModuleFragment.
         *
         * @param builder         the builder of the [SnippetListFragment]
         * @param tabList         the list of [ViewMode]s
         */
        fun newInstanceWithItems(
            title: String?,
            enableFilterPanel: Boolean,
            tabList: Array<ViewMode>?,
            builder: SnippetListFragment.Builder?
        ): ListMapModuleFragment {
            // Passes 0 as the toolbar menu resource id when the caller gives none.
            return newInstanceFull(title, enableFilterPanel, 0, tabList, builder)
        }

        /**
         * Creates a new instance of ListMapModuleFragment.
         *
         * @param builder               the builder of the [SnippetListFragment]
         * @param toolbarMenuResId      the resource id of the menu that should be displayed in the toolbar
         * @param tabList               the list of [ViewMode]s
         */
        fun newInstanceFull(
            title: String?,
            enableFilterPanel: Boolean,
            toolbarMenuResId: Int,
            tabList: Array<ViewMode>?,
            builder: SnippetListFragment.Builder?
        ): ListMapModuleFragment {
            val fragment = ListMapModuleFragment()
            // The arguments must be set before the fragment is added, because onCreateView and the
            // navigation getters read them.
            val args = buildArguments(title, enableFilterPanel, toolbarMenuResId, tabList, builder)
            fragment.arguments = args
            return fragment
        }

        /**
         * Creates the fragment arguments used by the newInstance methods.
         */
        @JvmStatic
        protected fun buildArguments(
            title: String?,
            enableFilterPanel: Boolean,
            toolbarMenuResId: Int,
            tabList: Array<ViewMode>?,
            builder: SnippetListFragment.Builder?
        ): Bundle {
            // The list builder's bundle is the base, so one Bundle later yields both the list
            // builder through builderFromArguments and the module keys written below. A null
            // builder starts from an empty Bundle.
            val args = builder?.build() ?: Bundle()
            args.putString("module_title", title)
            args.putBoolean("argument_enable_filter_panel", enableFilterPanel)
            args.putInt("module_toolbar_menu_id", toolbarMenuResId)
            // An empty or null tabList writes nothing under this key.
            putNavigationItemsArray(args, "navigation_view_items", tabList)
            return args
        }

        /**
         * Store a collection of ViewMode elements in a bundle.
         */
        @JvmStatic
        fun putNavigationItems(args: Bundle, key: String?, navigationItems: Collection<ViewMode>?): Bundle {
            // A null collection becomes a null array, so nothing is stored.
            val array = navigationItems?.toTypedArray()
            return putNavigationItemsArray(args, key, array)
        }

        /**
         * Store an array of ViewMode elements in a bundle.
         */
        @JvmStatic
        fun putNavigationItemsArray(args: Bundle, key: String?, navigationItems: Array<ViewMode>?): Bundle {
            // Stores the enum ordinals rather than the tags, so the stored values depend on the
            // declaration order of ViewMode. For example, [MAP, LIST] is stored as [0, 1].
            // Reordering the enum would change what saved bundles mean.
            if (navigationItems != null && navigationItems.isNotEmpty()) {
                val intArray = IntArray(navigationItems.size)
                for (i in navigationItems.indices) {
                    intArray[i] = navigationItems[i].ordinal
                }
                args.putIntArray(key, intArray)
            }
            return args
        }

        /**
         * Retrieve the ViewMode elements from a bundle that have been placed there using putNavigationItems().
         */
        @JvmStatic
        fun readNavigationItems(args: Bundle?, key: String?): List<ViewMode>? {
            // Returns null for a null Bundle, a missing key or an empty array, never an empty
            // list.
            val navigationItems = args?.getIntArray(key)
            if (navigationItems != null && navigationItems.isNotEmpty()) {
                // LIST is only a placeholder used to size the array; every slot is overwritten in
                // the loop.
                val items = Array(navigationItems.size) { ViewMode.LIST }
                for (i in navigationItems.indices) {
                    // Each int indexes values() directly, so an int outside the enum range throws.
                    // For example, [1, 0] reads back as [LIST, MAP].
                    items[i] = ViewMode.values()[navigationItems[i]]
                }
                return listOf(*items)
            }
            return null
        }
    }

    /**
     * The tag of each mode is the navigation tag that the selector uses and that onBackPressed and
     * updateLayoutState compare against.
     */
    enum class ViewMode(private val mTag: String) {
        MAP("navigation_item_map"),
        LIST("item_list");

        fun getTag(): String {
            return mTag
        }
    }

    // Views
    private var appBarLayout: AppBarLayout? = null
    /**
     * The switch that toggles list and map; it is also moved up by getMapConfig and hidden from
     * accessibility by updateIfAttached.
     */
    private var mapListSwitch: CardTextView? = null
    /**
     * Starts INVISIBLE in onCreateView; showListFragment toggles its visibility and alpha.
     */
    private var listContainer: View? = null
    /**
     * Gets the same bottom padding as the list container in getMapConfig.
     */
    private var subModuleContainer: View? = null
    /**
     * The margins come from updateToolbarPadding, and the container is hidden while a list action
     * mode is active.
     */
    private var filterPanelContainer: View? = null
    /**
     * Created in setupTimestampTabs and added as the last child of the app bar.
     */
    private var timestampTabLayout: TabLayout? = null

    /**
     * True if the tab layout with timestamp groupings should be displayed in the app bar.
     */
    private var showTimestampTabs: Boolean = false

    /**
     * The first element is the default navigation tag and the target of back-to-list. Without
     * stored items the order is LIST, MAP, so the list is shown first.
     */
    protected open val navigationItems: Array<ViewMode>
        get() {
            val viewModes = readNavigationItems(arguments, "navigation_view_items")
            return if (viewModes != null && !viewModes.isEmpty()) {
                viewModes.toTypedArray()
            } else arrayOf(ViewMode.LIST, ViewMode.MAP)
        }

    /**
     * Retrieve the [SnippetListFragment]. If the fragment does not exist yet, this method returns `null`.
     */
    protected val listFragment: SnippetListFragment?
        get() {
            // Returns null when this fragment is not attached, because reading
            // childFragmentManager without a host throws.
            return if (FragmentUtils.isAttached(this)) {
                childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment?
            } else null
        }

    /**
     * The data source of the builder used by [listFragment]. May be `null`.
     */
    protected val currentDataSource: OoiDataSource?
        get() {
            val fragment = listFragment ?: return null

            // The builder is read from the list fragment's own arguments, not this fragment's.
            // Filter changes rewrite those arguments, so the result reflects the current filter.
            val builder = SnippetListFragment.builderFromArguments(fragment.arguments)
            return builder.dataSource
        }

    /**
     * True while some fragment, such as the filter module added in onAddClicked, occupies the
     * sub-module container.
     */
    protected val isSubModuleShown: Boolean
        get() = FragmentUtils.isAttached(this) && childFragmentManager.findFragmentById(R.id.fragment_container_sub_module_start) != null

    /**
     * @return [SnippetListFragment] is present
     */
    @get:JvmName("hasListFragment") protected val hasListFragment: Boolean
        get() = listFragment != null

    /** The title goes through [setTitle2], which subclasses that show it elsewhere too extend. */
    override fun setTitle(title: String?) = setTitle2(title)

    /**
     * Default behaviour hands the title to the base module; overrides can route it elsewhere.
     */
    protected open fun setTitle2(title: String?) = super.setTitle(title)

    /** Subclasses that run a search bring their search state back to its start here. */
    protected open fun onSearchReset() {}

    /**
     * Hook with no behaviour here; subclasses can override it.
     */
    protected open fun onVisibilityUpdated(changed: Boolean) {}

    /** The index of the snippet that is shown first; 0 unless a subclass says otherwise. */
    protected open fun getDefaultSnippetIndex(): Int = 0

    /** Shows or hides the map's bottom sheet. */
    protected fun setSearchVisible(visible: Boolean) {
        // Does nothing when there is no map host.
        mapHost?.setSheetVisible(visible)
    }

    /** Dismisses the dialogs that this module shows; children in a container (the search bar, its suggestions) stay. */
    protected fun closeOpenDialogs() {
        // Only dialog fragments whose showsDialog is true are dismissed. Allowing state loss lets
        // this run even after state has been saved.
        childFragmentManager.fragments.filterIsInstance<DialogFragment>().filter { it.showsDialog }.forEach { it.dismissAllowingStateLoss() }
    }

    /**
     * Takes a shown child back: pops the child back stack down to and including the entry named
     * by the tag, or, with no such entry, hides the fragment (it stays added, to be shown again).
     */
    protected fun hideFragment(fragment: Fragment?, tag: String) {
        val manager = childFragmentManager
        // The tag is matched against back stack entry names. This finds entries added with
        // addToBackStack(tag), as onAddClicked does for the filter module.
        if ((0 until manager.backStackEntryCount).any { manager.getBackStackEntryAt(it).name == tag }) {
            manager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else if (fragment != null && fragment.isAdded) {
            // A fragment that is not added is left alone, and the hide is committed
            // asynchronously.
            manager.beginTransaction().hide(fragment).commit()
        }
    }

    /**
     * Retrieve the [FilterPanelFragment].
     */
    private val filterPanel: FilterPanelFragment?
        get() {
            // Same attach guard as listFragment; null until onItemsLoaded adds a panel.
            return if (FragmentUtils.isAttached(this)) {
                childFragmentManager.findFragmentByTag("filter_panel_fragment") as FilterPanelFragment?
            } else null
        }

    /**
     * Builds the map configuration for this module and moves the map/list switch and the
     * containers out of the way of the bottom margin.
     *
     * @return the map configuration instance
     */
    override fun getMapConfig(): SpeedDialConfig {
        // The base configuration is copied and adjusted; the label is removed and the dial is
        // animated, not clickable and closed on click.
        val builder = super.getMapConfig().toBuilder()
            .setLabelResId(0)
            .setAnimated(true)
            .setClickable(false)
            .setCloseOnClick(true)

        // With list and map side by side, a shown snippet removes the fourth margin. The dial
        // stays expanded unless a snippet is shown without a sheet. A present sheet removes the
        // first margin.
        if (hasMultipleModules()) {
            val host = mapHost
            val sheetPresent = host != null && host.hasMapSheet()

            builder.setFourthMargin(if (isSnippetShown()) 0 else builder.fourthMargin)
                .setExpanded(!isSnippetShown() || sheetPresent)
                .setFirstMargin(if (sheetPresent) 0 else builder.firstMargin)
        }

        // A fourth margin of -1 counts as no offset. For example, a margin of 24 with a bottom bar
        // gives 24 plus dpToPx(56).
        var bottomOffset = if (builder.fourthMargin != -1) builder.fourthMargin else 0

        if (hasBottomBar()) {
            bottomOffset += DisplayUtils.dpToPx(requireContext(), 56f)
        }

        // Moves the switch up by the offset so it sits above the bottom margin and bar; the move
        // is animated from its current translation.
        mapListSwitch?.animate()?.translationY(-bottomOffset.toFloat())?.start()

        // Both containers get the same bottom padding so their content ends above the offset.
        listContainer?.setPaddingRelative(0, 0, 0, bottomOffset)
        subModuleContainer?.setPaddingRelative(0, 0, 0, bottomOffset)
        return builder.build()
    }

    /**
     * Build the view for this fragment.
     *
     * @param inflater the inflater to be used
     * @param container the container to attach the view to
     * @param savedInstanceState the saved state from [onSaveInstanceState] or `null`
     * @return the view of this fragment
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Binds the views, registers the listeners, creates the list child if it is missing and
        // then builds the date tabs. The order matters because the tab setup reads the list child.
        val binder = ViewBinder.inflate(R.layout.fragment_map_list_module, inflater, container)

        appBarLayout = binder.findView(R.id.app_bar_start) as AppBarLayout?
        setupToolbar(appBarLayout?.findViewById<Toolbar>(R.id.toolbar))

        mapListSwitch = binder.findView(R.id.map_list_switch) as CardTextView?
        mapListSwitch?.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        listContainer = binder.findView(R.id.fragment_container_list)
        // The list stays invisible until updateLayoutState shows it through showListFragment.
        listContainer?.visibility = View.INVISIBLE

        subModuleContainer = binder.findView(R.id.fragment_container_sub_module_start)

        filterPanelContainer = binder.findView(R.id.fragment_container_app_bar_start_filter_panel)

        // Each change of the active state re-runs the layout, and the resumed flag doubles as the
        // animation flag.
        setOnActiveChangedListener { pageName, isResumed -> updateLayoutState(isResumed) }

        val childFragmentManager = childFragmentManager
        // For children attached under the filter module tag, the listener built by
        // FilterModuleListenerFactory for this fragment is used.
        childFragmentManager.addFragmentOnAttachListener(FilterModuleListenerFactory(this).forTag("filter_module_fragment"))

        // If list fragment is needed, but doesn't exist yet, create and add as child fragment
        if (!hasListFragment && FragmentUtils.isAttached(this)) {
            val builder = SnippetListFragment.builderFromArguments(arguments)
            val dataSource = builder.dataSource
            if (dataSource != null) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_list, builder.createFragment(), "ooi_list_fragment")
                    .commitNowAllowingStateLoss()
            }
        }

        // Must run after the list transaction above, because whether the image tabs are shown
        // depends on the list's data source.
        setupTimestampTabs(appBarLayout, savedInstanceState)

        // The list container is passed again, looked up from the binder.
        onViewAttached(binder.findView(R.id.fragment_container_list))

        return binder.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the view exists because it reads filterPanelContainer and the context;
        // without a menu, only the parent and activity toolbars are counted.
        updateToolbarPadding(null)
    }

    /**
     * Called to ask the fragment to save its current dynamic state in case its activity is being restored later.
     *
     * @param outState Bundle in which to place your saved state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Tab visibility and the selected index are saved here and read back in
        // setupTimestampTabs; index 0 is saved when there is no tab layout.
        outState.putBoolean("show_timestamp_tab_layout", showTimestampTabs)
        outState.putInt("timestamp_tab_layout_selected_index", timestampTabLayout?.selectedTabPosition ?: 0)
        super.onSaveInstanceState(outState)
    }

    /**
     * Module: Handle back button presses.
     *
     * @return true if you have consumed the event, false if you don't want it
     */
    override fun onBackPressed(): Boolean {
        val navigationItems = navigationItems

        // Back first returns to the first navigation item when back-to-list is allowed and at
        // least two items exist. For example, with [LIST, MAP] and the map shown, back selects
        // LIST and consumes the event.
        if (isBackToListEnabled && navigationItems.size >= 2) {
            if (selector.selectedTag != navigationItems[0].getTag()) {
                selector.select(navigationItems[0].getTag(), true)
                return true
            }
        }

        // Already on the first item, or back-to-list not allowed, so the base module decides.
        return super.onBackPressed()
    }

    /**
     * Hides the map sheet unless a filter module is shown, and updates the accessibility of the list elements.
     */
    override fun hideMapSheet() {
        // A filter module added by onAddClicked keeps the map inaccessible instead of closing the
        // sheet.
        val filterModule = childFragmentManager.findFragmentByTag("filter_module_fragment")

        if (filterModule == null) {
            super.hideMapSheet()
            updateIfAttached(true)
        } else {
            // Hides the map, the panel, the list and the switch from accessibility services while
            // the filter module is on top.
            setMapAccessible(false)
            updateIfAttached(false)
        }
    }

    /**
     * Updates the accessibility interaction flag of elements that are attached to the fragment container.
     */
    protected open fun updateIfAttached(showing: Boolean) {
        // NO_HIDE_DESCENDANTS hides each view's whole subtree, not just the view itself.
        val importantForAccessibility = if (showing) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS

        filterPanel?.view?.importantForAccessibility = importantForAccessibility
        childFragmentManager.findFragmentByTag("ooi_list_fragment")?.view?.importantForAccessibility = importantForAccessibility
        mapListSwitch?.importantForAccessibility = importantForAccessibility
    }

    /**
     * Both items are always created in LIST, MAP order, whatever navigationItems holds; the
     * CardSelector wraps the switch view.
     */
    protected override fun createSelector(): NavigationSelector {
        val itemImpl1 = AppBarNavigationModule.NavigationItem(NavigationR.string.list, R.drawable.ic_menu_list_white_24dp, ViewMode.LIST.getTag())
        val itemImpl2 = AppBarNavigationModule.NavigationItem(NavigationR.string.map, R.drawable.ic_map_white_24dp, ViewMode.MAP.getTag())
        return CardSelector(mapListSwitch, itemImpl1, itemImpl2)
    }

    /**
     * Falls back to the first navigation item, which is LIST when no items were stored.
     */
    protected override fun getDefaultNavigationTag(): String {
        return navigationItems[0].getTag()
    }

    override fun hasMultipleModules(): Boolean {
        // One stored navigation item forces single-module mode even when the base class reports
        // several.
        return super.hasMultipleModules() && navigationItems.size > 1
    }

    /**
     * Back-to-list needs a list child, no map sheet, no shown snippet and more than one navigation
     * item.
     */
    protected open val isBackToListEnabled: Boolean
        get() {
            val mapHost = mapHost
            return hasListFragment
                    && (mapHost == null || !mapHost.hasMapSheet())
                    && !isSnippetShown()
                    && navigationItems.size > 1
        }

    /**
     * On a large screen in single-module mode, the panel is shifted right by the fraction width
     * plus 16 dp and down by the height of the visible toolbar menus. Otherwise it sits one action
     * bar height from the top.
     */
    protected open fun updateToolbarPadding(menu: Menu?) {
        if (!hasMultipleModules() && LayoutHelper.isLargeScreen(requireContext())) {
            val height = calculateToolbarHeight(menu)
            setFilterPanelMargins(
                LayoutHelper.getFractionWidth(requireContext()) + DisplayUtils.dpToPx(requireContext(), 16f),
                0,
                height,
                0,
            )
            return
        }

        setFilterPanelMargins(0, DisplayUtils.actionBarHeight(requireContext()), 0, 0)
    }

    /**
     * Counts the visible items of the parent toolbar, the activity toolbar and the given menu,
     * skipping any toolbar that is not VISIBLE, and converts them at 48 dp each.
     */
    protected fun calculateToolbarHeight(menu: Menu?): Int {
        val parentToolbar = parentAppBarLayout()?.findViewById<Toolbar>(R.id.toolbar)
        val activityToolbar = activityAppBarLayout()?.findViewById<Toolbar>(R.id.toolbar)

        val parentMenu = if (parentToolbar == null || parentToolbar.visibility != View.VISIBLE)
            null
        else
            parentToolbar.menu

        val activityMenu = if (activityToolbar == null || activityToolbar.visibility != View.VISIBLE)
            null
        else
            activityToolbar.menu

        var offsetInDp = 0

        if (parentMenu != null) {
            offsetInDp += ViewUtils.visibleItemCount(parentMenu)
        }

        if (activityMenu != null) {
            offsetInDp += ViewUtils.visibleItemCount(activityMenu)
        }

        if (menu != null) {
            offsetInDp += ViewUtils.visibleItemCount(menu)
        }

        // At least one slot is counted. For example, 2 parent items, a hidden activity toolbar and
        // 1 menu item give 3 × 48 = 144 dp, which is then converted to pixels.
        return DisplayUtils.dpToPx(requireContext(), (48 * offsetInDp.coerceAtLeast(1)).toFloat())
    }

    protected fun setFilterPanelMargins(left: Int, top: Int, right: Int, bottom: Int) {
        val params = filterPanelContainer?.layoutParams as? ViewGroup.MarginLayoutParams
        // Values are in pixels, in left, top, right, bottom order; reassigning layoutParams makes
        // the container lay out again.
        params?.setMargins(left, top, right, bottom)
        filterPanelContainer?.layoutParams = params
    }

    protected open fun updateLayoutState(isResumed: Boolean) {
        // Side-by-side layout: the list is always shown and the toolbar is pinned. The snippet
        // container is pushed down by the snippet peek height unless a map sheet is present or
        // there is no list.
        if (hasMultipleModules()) {
            setListFragmentFlag(true)
            showListFragment(true, isResumed)
            applyToolbarScrollFlags(false)
            getSnippetContainer()?.translationY = if (mapHost?.hasMapSheet() == true || !hasListFragment)
            0f
            else
                MapSnippetFragment.getPeekHeight(context).toFloat()
        } else {
            // Single-module layout: the selected tag decides whether the list or the map is shown,
            // and the snippet container is never offset.
            setListFragmentFlag(false)
            if (hasListFragment) {
                applyScaleBehavior()

                // List mode: the map is hidden from accessibility, the date tabs return if enabled
                // and the toolbar scrolls away only when the list can scroll.
                if (selector.isSelected(ViewMode.LIST.getTag())) {
                    showListFragment(true, isResumed)
                    setMapAccessible(false)
                    if (showTimestampTabs) timestampTabLayout?.visibility = View.VISIBLE
                    applyToolbarScrollFlags(listFragment?.isScrollable() ?: false)
                    mapListSwitch?.setVisibleAnimated(
                        if (isResumed) 2 else 0, isBackToListEnabled
                    )

                    // A snippet sheet from map mode is closed when returning to the list.
                    if (isSnippetShown()) {
                        hideSnippet()
                    }
                } else {
                    // Map mode: the list and the date tabs are hidden and the toolbar is pinned.
                    showListFragment(false, isResumed)
                    setMapAccessible(true)
                    if (showTimestampTabs) timestampTabLayout?.visibility = View.GONE
                    applyToolbarScrollFlags(false)
                    mapListSwitch?.setVisibleAnimated(
                        if (isResumed) 2 else 0, isBackToListEnabled
                    )
                }
            } else {
                // Without a list there is nothing to go back to, so back-to-list is passed as
                // false.
                mapListSwitch?.setVisibleAnimated(if (isResumed) 2 else 0, false)
            }
            getSnippetContainer()?.translationY = 0f
        }
    }

    /**
     * Tells the list whether it lives in the side-by-side layout.
     */
    private fun setListFragmentFlag(isMultiModuleLayout: Boolean) {
        listFragment?.setMultiModuleLayout(isMultiModuleLayout)
    }

    /**
     * Zero flags pin the children. With scrolling enabled they scroll off, re-enter on any upward
     * scroll and snap.
     */
    private fun applyToolbarScrollFlags(enableScrolling: Boolean) {
        val scrollFlags = if (enableScrolling)
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        else
            0

        // Applied to every direct child of the app bar, which includes the toolbar and the date
        // tab layout.
        appBarLayout?.let { layout ->
            ViewUtils.children(layout)?.forEach { view ->
                LayoutHelper.setScrollFlags(view, scrollFlags)
            }
        }
    }

    /**
     * Only applies when the switch uses a ScaleBehavior in a CoordinatorLayout; otherwise nothing
     * happens.
     */
    private fun applyScaleBehavior() {
        val params = mapListSwitch?.layoutParams
        val scaleBehavior = ((params as? CoordinatorLayout.LayoutParams)?.behavior as? ScaleBehavior)

        scaleBehavior?.resetScale(mapListSwitch)
    }

    override fun onItemsLoaded(fragment: SnippetListFragment, data: PagedResult<OoiSnippet>?) {
        // A null result changes nothing on the map, the subtitle or the layout.
        data ?: return
        val items = data.items
        val boundingBox = computeBoundingBox(data)
        // The map gets every loaded snippet. The bounding box is null when the list is empty.
        mapDisplay().setSnippets(items, boundingBox)

        val builder = SnippetListFragment.builderFromArguments(fragment.arguments)
        val ds = builder.dataSource
        // The subtitle reads "best results" for FILTER sources and the plural total count for
        // other sources with items. For example, a totalCount of 42 gives the plural form for 42.
        // Otherwise the subtitle is cleared.
        if (ds != null && ds.type == OoiDataSourceType.FILTER) {
            setSubtitle(getString(NavigationR.string.best_results))
        } else if (ds != null && items.isNotEmpty()) {
            val text = TextBuilder.plural(requireContext(), NavigationR.plurals.results_quantity, data.response.totalCount).build()
            setSubtitle(text)
        } else {
            setSubtitle("")
        }

        // Defaults to false when there are no arguments or the key is absent.
        val enableFilterPanel = arguments?.getBoolean("argument_enable_filter_panel", false) ?: false

        if (enableFilterPanel) {
            var panel = filterPanel

            // If filter panel should be added, but doesn't exist yet, create and add as child fragment
            if (panel == null) {
                // FILTER and REPOSITORY_QUERY sources get a panel created with false. Other
                // sources get one created with true only when items were loaded. Without a data
                // source no panel is created.
                if (ds != null && ds.type == OoiDataSourceType.FILTER) {
                    panel = FilterPanelFragment.newInstance(false, "")
                } else if (ds != null && ds.type == OoiDataSourceType.REPOSITORY_QUERY) {
                    panel = FilterPanelFragment.newInstance(false, "")
                } else if (ds != null && items.isNotEmpty()) {
                    panel = FilterPanelFragment.newInstance(true, "")
                }

                // commitNow adds the panel synchronously, so it runs its fragment transaction
                // before setData2 is called below. A detached fragment skips the add.
                if (panel != null && FragmentUtils.isAttached(this)) {
                    panel.enterTransition = Fade()

                    childFragmentManager.beginTransaction()
                        .add(R.id.fragment_container_app_bar_start_filter_panel,
                            panel,
                            "filter_panel_fragment")
                        .commitNow()
                }
            }

            // Existing and new panels both receive the current data source and result after every
            // load.
            panel?.setData2(SnippetListFragment.builderFromArguments(fragment.arguments).dataSource, data)
        }

        // The order matters: navigation settings first, then layout, then the sheet. The final
        // hideMapSheet also resets accessibility flags depending on the filter module.
        getNavigationHost()?.updateNavigationSettings()

        updateLayoutState(true)
        hideMapSheet()
    }

    /**
     * Open so subclasses can change the camera target; an empty page yields null.
     */
    protected open fun computeBoundingBox(data: PagedResult<OoiSnippet>): BoundingBox? {
        val items = data.items
        return if (items.isEmpty()) null else BoundingBoxUtils.fromSnippets(items)
    }

    /**
     * Callback interface for a click on an item list item.
     *
     * @param fragment the parent fragment containing the recycler view
     * @param item the clicked OOI snippet
     */
    override fun onItemClicked(fragment: SnippetListFragment, item: OoiSnippet) {
        // In the side-by-side layout, the first click on an item highlights it and shows its
        // snippet. Clicking the highlighted item again, or any click in single-module mode, goes
        // to the base handling.
        if (hasMultipleModules()
            && !fragment.isHighlighted(item as Identifiable)
        ) {
            fragment.setHighlightedItem(item as Identifiable)
            showSnippet(item, true)
        } else {
            super.onItemClicked(fragment, item)
        }
    }

    override fun onActionModeCreated(mode: ActionMode) {
        // INVISIBLE keeps the panel's space so the layout does not jump while the action mode bar
        // covers it.
        filterPanelContainer?.visibility = View.INVISIBLE
    }

    override fun onActionModeDestroyed(mode: ActionMode) {
        filterPanelContainer?.visibility = View.VISIBLE
    }

    override fun onActionItemSelected(fragment: SnippetListFragment, mode: ActionMode, item: MenuItem): Boolean {
        // Returning false leaves action items unhandled here.
        return false
    }

    /**
     * Callback interface for a map object trigger.
     *
     * @param fragment the parent fragment containing the map
     * @param event    the triggered event
     */
    override fun onMapEvent(fragment: MapFragment, event: MapFragment.MapEvent) {
        // Events that show or hide download or fullscreen UI change the available space, so the
        // layout is recomputed.
        super.onMapEvent(fragment, event)

        when (event) {
            MapFragment.MapEvent.DOWNLOAD_SHOW,
            MapFragment.MapEvent.FULLSCREEN_ENABLED,
            MapFragment.MapEvent.DOWNLOAD_HIDE,
            MapFragment.MapEvent.FULLSCREEN_DISABLED -> updateLayoutState(true)
            else -> {
            }
        }
    }

    private fun showListFragment(show: Boolean, animated: Boolean) {
        // Returns silently if this fragment, the list or the list's attachment is missing.
        if (!FragmentUtils.isAttached(this)) return
        val fragment = listFragment ?: return
        if (!FragmentUtils.isAttached(fragment)) return

        // Skips an already visible list so the fade is not restarted.
        if (show && fragment.isVisible && listContainer?.visibility == View.VISIBLE) {
            return
        }

        if (show) {
            childFragmentManager.beginTransaction()
                .show(fragment)
                .commit()

            listContainer?.visibility = View.VISIBLE
            if (animated) {
                // Fades from 0 to 1, cancelling any running fade first so two animations do not
                // fight.
                listContainer?.alpha = 0f
                listContainer?.animate()?.cancel()
                listContainer?.animate()?.alpha(1f)?.start()
            } else {
                listContainer?.alpha = 1f
            }
        } else {
            childFragmentManager.beginTransaction()
                .hide(fragment)
                .commit()

            // INVISIBLE keeps the container's layout size, and alpha is reset so a later
            // non-animated show is fully opaque.
            listContainer?.visibility = View.INVISIBLE
            listContainer?.alpha = 1f
        }
    }

    /**
     * Called when a snippet has been selected on the map; highlights it in the list.
     *
     * @param snippet the snippet object
     */
    override fun onSnippetSelected(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        // Re-runs the layout after the base handling; in the side-by-side layout the matching list
        // item is highlighted.
        super.onSnippetSelected(fragment, snippet)
        updateLayoutState(true)
        if (hasMultipleModules()) {
            listFragment?.setHighlightedItem(snippet as Identifiable)
        }
    }

    /**
     * Called when a snippet is shown in the map snippet sheet; clears the highlight in the list.
     *
     * @param fragment        instance of [MapSnippetFragment] which shows the snippet sheet
     * @param snippet         the OOI snippet to be rendered
     */
    override fun onSnippetShown(fragment: MapSnippetFragment, snippet: OoiSnippet, collapsedClicks: Boolean) {
        super.onSnippetShown(fragment, snippet, collapsedClicks)
        // Clears the list highlight in the side-by-side layout once the sheet shows the snippet.
        updateLayoutState(true)
        if (hasMultipleModules()) {
            listFragment?.setHighlightedItem(null)
        }
    }

    /**
     * Opens the filter module for filter and repository query data sources.
     */
    override fun onAddClicked() {
        if (!FragmentUtils.isAttached(this)) return
        // Any shown snippet is closed before the filter module opens.
        hideSnippet()

        val fragment = listFragment
        val ds = fragment?.let {
            val builder = SnippetListFragment.builderFromArguments(it.arguments)
            builder.dataSource
        }

        // Only FILTER and REPOSITORY_QUERY sources open the filter module; other sources, or no
        // list, do nothing.
        if (ds != null) {
            if (ds.type == OoiDataSourceType.FILTER
                || ds.type == OoiDataSourceType.REPOSITORY_QUERY
            ) {
                // The back stack entry uses the same name as the tag, so popping by that name, as
                // hideFragment does, removes the module.
                val module = FilterModuleFragment.newInstance(ds)

                // The filter module is added under the same tag that hideMapSheet and the removal
                // in onFilterApplied look up.
                childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container_sub_module_start, module, "filter_module_fragment")
                    .addToBackStack("filter_module_fragment")
                    .commit()
            }
        }
    }

    /**
     * Applies a selected quick filter item to the list. A selected regions suggestion is applied
     * with the currently visible map bounds instead.
     *
     * @see onFilterApplied
     */
    override fun onActionModeCreated(item: FilterItem) {
        // Applies a quick filter item from the panel; any missing list, arguments, data source or
        // applied result aborts without change.
        val fragment = listFragment ?: return

        val builder = fragment.arguments?.let { args ->
            SnippetListFragment.builderFromArguments(args)
        } ?: return

        val ds1 = builder.dataSource ?: return
        val ds2 = item.applyTo(ds1) ?: return

        // Only an active, non-reset suggestion on a FILTER source with exactly one parameter can
        // take the regions path.
        if (ds2.type == OoiDataSourceType.FILTER
            && ds2 is FilterOoiDataSource
            && !item.isReset()
            && item is FilterSuggestionItem
        ) {
            val x = ds2.filterQuery
            val suggestion = item.suggestion
            if (x != null
                && suggestion != null
                && suggestion.isActive
                && suggestion.parameters.size == 1
            ) {
                val p = suggestion.parameters
                // Regions filter selected
                if (p.first().name == FilterQuery.ParameterName.REGIONS.mRawValue) {
                    hideSnippet()

                    withMapInteraction { map ->
                        fragment.arguments?.putAll(
                            builder.setFilterQuery(
                                x.newBuilder()
                                    .boundingBox(map.getVisibleBounds())
                                    .build()
                            ).build()
                        )

                        fragment.reload()
                        updateLayoutState(true)
                        getNavigationHost()?.updateNavigationSettings()
                    }

                    return
                }
            }
        }

        // The new data source is merged into the list's own arguments, so currentDataSource and
        // later builderFromArguments calls see it.
        fragment.arguments?.putAll(builder.setDataSource(ds2).build())

        // The empty view is configured before reload so an empty result shows the filter message.
        updateEmptyView(fragment)
        fragment.reload()

        updateLayoutState(true)
        getNavigationHost()?.updateNavigationSettings()
    }

    override fun onFilterApplied(fragment: FilterModuleFragment, updatedDataSource: OoiDataSource) {
        // In single-module mode the filter module is removed and the list and map become
        // accessible again. In the side-by-side layout the module stays.
        if (!hasMultipleModules()) {
            removeFragment(fragment, "filter_module_fragment")
            updateIfAttached(true)
            setMapAccessible(true)
        }

        // Without a list the call ends after the removal above.
        val fragment = listFragment ?: return

        val arguments = fragment.arguments
        val builder = arguments?.let { args ->
            SnippetListFragment.builderFromArguments(args)
        } ?: return

        // The panel's adapter is asked to retain its unselected items before the list reloads.
        filterPanel?.let { panel ->
            panel.adapter?.retainUnselected()
        }

        val args = fragment.arguments
        // Same rewrite-then-reload sequence as the quick filter path.
        args?.putAll(builder.setDataSource(updatedDataSource).build())

        updateEmptyView(fragment)
        fragment.reload()

        updateLayoutState(true)
        getNavigationHost()?.updateNavigationSettings()
    }

    override fun handleMenuItem(menuItem: MenuItem): Boolean {
        // Toggles the date tabs by their visibility; other menu items go to the base module.
        if (menuItem.itemId == R.id.item_toggle_date_headers) {
            // Show or hide the timestamp tabs
            if (timestampTabLayout?.visibility == View.GONE) {
                showTimestampTabs = true
                timestampTabLayout?.visibility = View.VISIBLE
                // Reselecting the current tab fires onTabReselected, which reapplies that tab's
                // header grouping.
                timestampTabLayout?.getTabAt(timestampTabLayout?.selectedTabPosition ?: 0)?.select()
            } else {
                showTimestampTabs = false
                timestampTabLayout?.visibility = View.GONE
                // Hiding the tabs removes the grouping. launchWhenStarted defers the change until
                // the list is at least started.
                listFragment?.let { fragment ->
                    fragment.lifecycleScope.launchWhenStarted {
                        fragment.setSnippetFilter(null)
                    }
                }
            }

            return true
        }

        return super.handleMenuItem(menuItem)
    }

    /**
     * Sets the "no results" empty view on the list fragment if its filter query has parameters.
     */
    protected fun updateEmptyView(snippetsFragment: SnippetListFragment) {
        // Returns without change when the list has no arguments or no data source.
        val arguments = snippetsFragment.arguments
        val builder = arguments?.let { args ->
            SnippetListFragment.builderFromArguments(args)
        } ?: return

        val ds1 = builder.dataSource ?: return

        // Only repository query and filter sources carry a filter query; other sources keep their
        // empty view.
        val filterQuery = when (ds1) {
            is RepositoryQueryOoiDataSource -> ds1.repositoryQuery?.mFilterQuery
            is FilterOoiDataSource -> ds1.filterQuery
            else -> null
        }

        val parameters = filterQuery?.parameters
        // A query with parameters gets the "no results" view with a hint to adapt the search.
        // Otherwise the existing configuration stays.
        if (parameters != null && parameters.isNotEmpty()) {
            val b = EmptyViewConfiguration.builder()
                .text(getString(NavigationR.string.filter_noResults))
                .hint(getString(NavigationR.string.filter_noResults_adaptSearchWorld))
                .imageRes(R.drawable.search_empty)
                .build()
            builder.setEmptyViewConfiguration(b)

            val args = snippetsFragment.arguments
            args?.putAll(builder.build())
        }
    }

    private fun setupTimestampTabs(appBarLayout: AppBarLayout?, savedInstanceState: Bundle?) {
        // Without an app bar no tab layout is created, and timestampTabLayout stays null.
        if (appBarLayout == null) return

        val selectedTab = savedInstanceState?.getInt("timestamp_tab_layout_selected_index", 0) ?: 0

        var isImages = false
        val ds = currentDataSource
        val type = ds?.type

        // Image repositories always show the tabs, whatever the saved state says.
        if (type == OoiDataSourceType.REPOSITORY_QUERY) {
            val repositoryQuery = (ds as? RepositoryQueryOoiDataSource)?.repositoryQuery
            isImages = repositoryQuery?.type == Repository.Type.IMAGES
        }

        // Show the day/month tab bar from the start
        showTimestampTabs = isImages || savedInstanceState?.getBoolean("show_timestamp_tab_layout") ?: false

        // The tab layout is built in code, not inflated.
        val layout = TabLayout(requireContext())

        // Hidden layouts still get their tabs, so handleMenuItem can show them later.
        layout.visibility = if (showTimestampTabs) View.VISIBLE else View.GONE

        // Each tab carries the DateUtils format flags used for the list headers
        val tab1 = layout.newTab()
        tab1.text = requireContext().getString(NavigationR.string.myImages_months)
        // The months tab formats with the year and without the day of the month. The tag is passed
        // to DateUtils in createPagerLoader.
        tab1.tag = DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NO_MONTH_DAY
        layout.addTab(tab1)

        val tab2 = layout.newTab()
        tab2.text = requireContext().getString(NavigationR.string.myImages_days)
        // The days tab shows the full date with the year.
        tab2.tag = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
        layout.addTab(tab2)

        val tab3 = layout.newTab()
        val switchText = if (isImages) {
            requireContext().getString(NavigationR.string.myImages_all)
        } else {
            requireContext().getString(NavigationR.string.all)
        }
        tab3.text = switchText
        // A null tag means no date headers.
        tab3.tag = null
        layout.addTab(tab3)

        // The listener is added after the tabs, so adding them does not trigger it.
        layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Does nothing if no list exists yet.
                listFragment?.let { fragment ->
                    fragment.lifecycleScope.launchWhenStarted {
                        // Group the list by the date format of the selected tab, or not at all
                        val dateFlags = tab.tag as Int?
                        fragment.setSnippetFilter(if (dateFlags != null) createPagerLoader(dateFlags) else null)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            // Lets the restore in this method and handleMenuItem reapply grouping on the already
            // selected tab.
            override fun onTabReselected(tab: TabLayout.Tab) {
                // Treat a reselection like a selection
                onTabSelected(tab)
            }
        })

        // Added after the toolbar, so it becomes another app bar child affected by
        // applyToolbarScrollFlags.
        appBarLayout.addView(layout)

        // The saved index is selected only when the tabs are shown. This triggers the listener and
        // applies the grouping. A hidden layout applies none.
        if (showTimestampTabs) layout.getTabAt(selectedTab)?.select()

        timestampTabLayout = layout
    }

    /**
     * Maps a list index to a header label. A header is added only where the formatted date differs
     * from the last one written. For example, labels A, A, B give {0: A, 2: B}.
     */
    private fun createPagerLoader(dateFlags: Int): HeaderGenerator<OoiSnippet> {
        return HeaderGenerator<OoiSnippet> { snippets ->
            if (snippets == null) return@HeaderGenerator null

            // The source is read when headers are generated, so a changed filter affects the next
            // grouping.
            val dataSource = currentDataSource
            val type = dataSource?.type

            var filterQuery: FilterQueryX? = null
            // Other source types pass a null filter query to the timestamp lookup.
            when (type) {
                OoiDataSourceType.FILTER -> {
                    filterQuery = (dataSource as FilterOoiDataSource).filterQuery
                }
                OoiDataSourceType.REPOSITORY_QUERY -> {
                    filterQuery = (dataSource as RepositoryQueryOoiDataSource).repositoryQuery?.mFilterQuery
                }
                else -> {
                }
            }

            val map = mutableMapOf<Int, String>()
            var lastTimestamp: String? = null

            for (i in snippets.indices) {
                // Each element is cast to OoiSnippet; another element type would throw.
                val ooi = snippets[i] as OoiSnippet

                val timestamp = FilterSettingGenerator.extractTimestampMatchingSortedByValue(ooi, filterQuery)

                // Snippets without a matching timestamp get no header and leave lastTimestamp
                // unchanged. For example, A, none, A yields only {0: A}.
                if (timestamp != null) {
                    val millis = TimestampUtils.millisFromIso8601Timestamp(timestamp)

                    val formattedDate = DateUtils.formatDateTime(requireContext(), millis, dateFlags)

                    if (lastTimestamp == null || lastTimestamp != formattedDate) {
                        map[i] = formattedDate
                        lastTimestamp = formattedDate
                    }
                }
            }

            map
        }
    }

    /**
     * Always true for this module; subclasses cannot change it.
     */
    protected override val skipsContentPadding: Boolean get() {
        return true
    }

}
