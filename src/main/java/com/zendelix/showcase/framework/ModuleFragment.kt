/*
 * Base screen for modules shown over the activity's map, getting the activity's navigation and map
 * through injected host interfaces. onCreate reads the arguments (bottom-bar flag, title id or
 * title); setupToolbar, called by subclasses, wires the navigation icon, title and menu. Back
 * navigation first pops the child back stack, then navigateBack picks a path by which container
 * holds the view. A Handler defers content padding and the fullscreen map child; its callbacks are
 * cleared in onDestroy.
 */
package com.zendelix.showcase.framework

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.preference.PreferenceManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.architecture.viewmodel.MapViewModel
import com.zendelix.showcase.dialogs.BaseScreenFragment
import com.zendelix.showcase.framework.BaseFragment.Inject
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.navigation.NavigationSettings
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapContainerFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.SpeedDialConfig
import com.zendelix.showcase.R

open class ModuleFragment : BaseScreenFragment(), BaseFragment.ChildFragmentListener,
    MapFragment.MapFragmentHost {

    /**
     * Implementers supply the abstract members; the default methods below are aliases that forward
     * to push, hasModule, popCurrent or updateNavigationSettings without adding behavior.
     */
    interface NavigationHost {
        val navigationSettings: NavigationSettings
        fun openDrawer()

        /** The module on top of the back stack, or null. */
        val topModule: ModuleFragment?

        /** Puts the fragment on top of the module back stack. */
        fun push(fragment: Fragment, sharedElements: List<Pair<View, String>>?)

        /**
         * pushFragment, pushModule, openModule, showModule and navigate all pass their arguments
         * unchanged to push.
         */
        fun pushFragment(fragment: Fragment, sharedElements: List<Pair<View, String>>?) = push(fragment, sharedElements)

        fun pushModule(fragment: Fragment, sharedElements: List<Pair<View, String>>?) = push(fragment, sharedElements)

        fun openModule(fragment: Fragment, sharedElements: List<Pair<View, String>>?) = push(fragment, sharedElements)

        fun showModule(fragment: Fragment, sharedElements: List<Pair<View, String>>?) = push(fragment, sharedElements)

        fun navigate(fragment: Fragment, sharedElements: List<Pair<View, String>>?) = push(fragment, sharedElements)

        /** Whether a module with the tag (its menu item) is on the back stack. */
        fun hasModule(tag: String): Boolean

        /**
         * hasFeature and isShowing give the same answer as hasModule for the tag.
         */
        fun hasFeature(tag: String): Boolean = hasModule(tag)

        fun isShowing(tag: String): Boolean = hasModule(tag)

        /** Takes the top module off. */
        fun popCurrent()

        /**
         * popBackStack has no logic of its own and only forwards to popCurrent.
         */
        fun popBackStack() = popCurrent()

        /** Takes every module above the first off. */
        fun popToRoot()

        /** Takes the child fragments of the top module off. */
        fun clearChildFragments()

        /** Selects the item of the bottom bar or drawer with the tag. */
        fun selectItem(tag: String, byUser: Boolean)

        /** Reloads the modules' content (e.g. after a sync). */
        fun refresh()

        /** Applies the top module's map configuration again. */
        fun invalidateMapConfig()

        /** Applies the navigation settings (bar, padding) again. */
        fun updateNavigationSettings()

        /**
         * An alias of updateNavigationSettings.
         */
        fun invalidateNavigationSettings() = updateNavigationSettings()
    }

    /**
     * whenMapReady and the ResultListener overload of addMapListener forward to
     * addMapResultListener; addListener and removeListener forward to the MapListener overloads,
     * which are told apart by parameter type.
     */
    interface MapHost {
        fun hasMapSheet(): Boolean
        fun setSheetVisible(visible: Boolean)
        fun setSheetExpanded(expanded: Boolean)
        fun addMapListener(listener: MapFragment.MapListener)
        fun removeMapListener(listener: MapFragment.MapListener)
        fun addMapResultListener(listener: ResultListener<MapBoxFragment.MapInteraction>)

        fun whenMapReady(listener: ResultListener<MapBoxFragment.MapInteraction>) = addMapResultListener(listener)

        fun addMapListener(listener: ResultListener<MapBoxFragment.MapInteraction>) = addMapResultListener(listener)

        fun addListener(listener: MapFragment.MapListener) = addMapListener(listener)

        fun removeListener(listener: MapFragment.MapListener) = removeMapListener(listener)

        /** Shows the fragment as a module over the map. */
        fun pushFragment(fragment: Fragment, sharedElements: List<Pair<View, String>>?)

        /** Puts the objects on the map with what is drawn for each, and moves the map to the box when given. */
        fun showOverlays(overlays: Map<out OoiSnippet, Any?>, bbox: BoundingBox?)
    }

    /**
     * Nothing in this class assigns it; getNavigationHost returns it as is, while navigationHost
     * throws when it is null.
     */
    @Inject(required = true, scope = Inject.Scope.ACTIVITY)
    private var injectedNavigationHost: NavigationHost? = null

    @Inject(required = true, scope = Inject.Scope.ACTIVITY)
    private var injectedMapHost: MapHost? = null

    /** The activity's navigation; there while the module is attached. */
    val navigationHost: NavigationHost
        /**
         * The !! throws a NullPointerException when the host is null; JvmName avoids a JVM
         * signature clash with the explicit getNavigationHost() below.
         */
        @JvmName("requireNavigationHost") get() = injectedNavigationHost!!

    /** The activity's navigation, as [navigationHost]. */
    fun navigationHost(): NavigationHost = navigationHost

    /** The activity's map; there while the module is attached. */
    val mapHost: MapHost
        /**
         * Same pattern as navigationHost: throws when unset, and the JvmName avoids the clash with
         * getMapHost().
         */
        @JvmName("requireMapHost") get() = injectedMapHost!!

    /** The map's state, shared by the activity's modules and its map. */
    val mapViewModel: MapViewModel
        get() = ViewModelProvider(requireActivity()).get(MapViewModel::class.java)

    @Inject
    private var parentListener: BaseFragment.ChildFragmentListener? = null

    private var isBottomBarItem = false
    private var title: String? = null
    private lateinit var handler: Handler
    private var toolbar: Toolbar? = null
    private var pendingRefresh = false

    open val isToolbarEnabled: Boolean
        get() = true
    protected open val skipsContentPadding: Boolean
        get() = false

    fun getNavigationHost(): NavigationHost? {
        return injectedNavigationHost
    }

    fun getMapHost(): MapHost? {
        return injectedMapHost
    }

    protected fun getTitle(): String? {
        return title
    }

    fun getHandler(): Handler {
        return handler
    }

    /** The app's settings (its default preferences). */
    fun getAppSettings(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(requireContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-arg Handler binds to the looper of the thread running onCreate.
        handler = Handler()
        isBottomBarItem = arguments?.getBoolean("module_is_bottom_bar_item", false) ?: false
        val titleId = arguments?.getInt("module_title_id", -1) ?: -1
        // -1 marks a missing title id; then the module_title string is used, defaulting to "", so
        // title is non-null after onCreate.
        title = if (titleId != -1) {
            requireContext().getString(titleId)
        } else arguments?.getString("module_title", "") ?: ""
        pendingRefresh = false
        // Re-applies the toolbar icon and description on every change to the child back stack.
        childFragmentManager.addOnBackStackChangedListener { updateNavigationIcon() }
    }

    /** The map behind a module takes gestures, taps and long presses and shows its buttons unless the module turns them off. */
    open fun getMapConfig(): SpeedDialConfig {
        // Starts from the activity's default config and forces both enabled and expanded on;
        // subclasses override to change this.
        return SpeedDialConfig.createDefault(activity).toBuilder().setEnabled(true).setExpanded(true).build()
    }

    private fun updateNavigationIcon() {
        toolbar?.setNavigationIcon(if (isBottomBarItem()) R.drawable.ic_menu_24dp else R.drawable.ic_arrow_back_24dp)
        toolbar?.setNavigationContentDescription(if (isBottomBarItem()) com.zendelix.showcase.R.string.accessibility_menu else com.zendelix.showcase.R.string.back)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LayoutHelper.applyForceDark(view.findViewById<AppBarLayout?>(R.id.app_bar))
        // The view fits system windows only while it sits in the main container; insets are
        // re-requested only when that value actually changes.
        if (view.fitsSystemWindows != onAddClicked()) {
            view.fitsSystemWindows = onAddClicked()
            view.requestApplyInsets()
        }
    }

    protected fun onViewAttached(view: View?) {
        pendingRefresh = true
    }

    override fun onResume() {
        super.onResume()
        // The intent bundle is removed only when handleIntentData returns true; with the default
        // false it stays and is offered again on each resume.
        arguments?.getBundle("intent_data")?.let {
            if (handleIntentData(it)) {
                arguments?.remove("intent_data")
            }
        }
        if (onAddClicked()) {
            // Posted rather than run at once, and only for a view in the main container;
            // applyContentPadding returns early if the host or view is gone by then.
            handler.post { applyContentPadding() }
        }
    }

    private fun applyContentPadding() {
        val navigationSettings =
            injectedNavigationHost?.navigationSettings ?: return

        val view = view ?: return

        // Only the bottom padding is replaced; for example a contentPaddingBottom of 56 gives a
        // bottom padding of 56 and keeps the other sides.
        if (navigationSettings.isContentPaddingEnabled && !skipsContentPadding) {
            view.apply {
                setPadding(
                    paddingStart,
                    paddingTop,
                    paddingEnd,
                    navigationSettings.contentPaddingBottom
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every pending post (padding, fullscreen push or pop) so none runs on a destroyed
        // fragment.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Checks if this module's view sits directly in the main fragment container.
     *
     * @return True if it does, false otherwise.
     */
    private fun onAddClicked(): Boolean {
        return view?.parent?.let { it as? ViewGroup }?.id == R.id.main_fragment_container
    }

    private fun onSearchClosed(): Boolean {
        // True when the view's parent is the overlay container; navigateBack then pops the back
        // stack as for a non-bottom-bar module.
        return view?.parent?.let { it as? ViewGroup }?.id == R.id.main_fragment_container_overlay
    }

    /**
     * Open so subclasses can override it; the toolbar icon and navigateBack call this method, not
     * the field.
     */
    open fun isBottomBarItem(): Boolean {
        return isBottomBarItem
    }

    open fun hideMapSheet() {
        injectedMapHost?.setSheetExpanded(false)
    }

    protected open fun setTitle(title: String?) {
        this.title = title
        toolbar?.title = title
    }

    protected open fun setSubtitle(subtitle: String?) {
        toolbar?.subtitle = subtitle
    }

    /**
     * Subclasses pass their toolbar here; it is kept so setTitle, setSubtitle and
     * updateNavigationIcon reach it later.
     */
    protected fun setupToolbar(toolbar: Toolbar?) {
        this.toolbar = toolbar
        toolbar?.setNavigationIcon(if (isBottomBarItem()) R.drawable.ic_menu_24dp else R.drawable.ic_arrow_back_24dp)
        toolbar?.setNavigationContentDescription(if (isBottomBarItem()) com.zendelix.showcase.R.string.accessibility_menu else com.zendelix.showcase.R.string.back)
        toolbar?.title = title
        toolbar?.setTitleTextColor(
            ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.customer_colors__app_bar_text)
        )
        toolbar?.setNavigationOnClickListener { view: View ->
            onNavigationClicked(
                view
            )
        }
        // A missing or 0 menu id inflates no menu; menu clicks still go to handleMenuItem.
        val menuId = arguments?.getInt("module_toolbar_menu_id", 0) ?: 0
        if (menuId > 0) {
            toolbar?.inflateMenu(menuId)
        }
        toolbar?.setOnMenuItemClickListener { menuItem: MenuItem ->
            onMenuItemClicked(
                menuItem
            )
        }
    }

    private fun onNavigationClicked(view: View) {
        if (!FragmentUtils.isAttached(this)) {
            return
        }
        // An open child fragment is closed first; only with an empty child back stack does the
        // module itself go back.
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
        } else {
            navigateBack()
        }
    }

    private fun onMenuItemClicked(menuItem: MenuItem): Boolean {
        return handleMenuItem(menuItem)
    }

    protected open fun handleMenuItem(menuItem: MenuItem): Boolean {
        // The default hands the item to NavigationActions; subclasses override for their own items
        // and return whether it was handled.
        return NavigationActions.handleMenuItem(this, menuItem)
    }

    /**
     * Return true to consume the intent_data bundle so onResume doesn't offer it again.
     */
    open fun handleIntentData(intentData: Bundle): Boolean {
        return false
    }

    fun withMapInteraction(listener: ResultListener<MapBoxFragment.MapInteraction>) {
        if (!FragmentUtils.isAttached(this)) {
            return
        }
        // The listener is wrapped so it isn't called if the module is no longer attached when the
        // map delivers its result.
        injectedMapHost?.addMapResultListener { mapController: MapBoxFragment.MapInteraction ->
            deliverMapResult(listener, mapController)
        }
    }

    private fun deliverMapResult(
        listener: ResultListener<MapBoxFragment.MapInteraction>,
        mapController: MapBoxFragment.MapInteraction
    ) {
        if (!FragmentUtils.isAttached(this)) {
            return
        }
        listener.onResult(mapController)
    }

    override fun onChildPopped(fragment: BaseFragment) {
        if (!FragmentUtils.isAttached(this)) {
            return
        }
        // A child that navigates back outside both containers ends up here via parentListener,
        // which pops this module's child back stack.
        childFragmentManager.popBackStack()
    }

    /**
     * Three paths: in the main container a bottom-bar module opens the drawer and any other pops
     * the back stack; in the overlay container it pops; elsewhere the parent is told to pop this
     * child.
     */
    open fun navigateBack() {
        clearNavigationState()
        if (onAddClicked()) {
            if (isBottomBarItem()) {
                injectedNavigationHost?.openDrawer()
            } else {
                navigationDelegate?.popBackStack()
            }
        } else if (onSearchClosed()) {
            navigationDelegate?.popBackStack()
        } else {
            parentListener?.onChildPopped(this)
        }
    }

    override fun onFullscreenEntered() {
        // Deferred through the handler; pushMapFragment drops the push if the module is detached
        // or not resumed when the post runs.
        handler.post { pushMapFragment() }
    }

    private fun pushMapFragment() {
        if (!FragmentUtils.isAttached(this) || !isResumed) {
            return
        }
        // The map container goes on the child back stack, so leaving fullscreen or pressing back
        // pops it.
        childFragmentManager.beginTransaction()
            .add(MapContainerFragment(), null)
            .addToBackStack(null)
            .commit()
    }

    override fun onFullscreenExited() {
        // The matching pop is deferred the same way and is likewise skipped unless the module is
        // attached and resumed.
        handler.post { popChildFragmentIfResumed() }
    }

    private fun popChildFragmentIfResumed() {
        if (!FragmentUtils.isAttached(this) || !isResumed) {
            return
        }
        childFragmentManager.popBackStack()
    }

    companion object
}
