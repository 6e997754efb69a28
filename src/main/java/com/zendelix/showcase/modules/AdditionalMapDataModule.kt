/*
 * Builds a module screen that stacks two child fragments, a map and a snippet list for the
 * recently viewed basket, in one container and shows one at a time through tabs. onCreateView
 * first looks up each child by tag, so children restored after recreation are reused; otherwise it
 * adds each child hidden with commitNow, so both exist before any tab is selected. Tab selection
 * calls showTabFragment, which shows the child whose tag matches and hides the other. The selected
 * tab index is saved in onSaveInstanceState and read back in onCreateView, and that selection
 * decides which child becomes visible.
 */
package com.zendelix.showcase.modules

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.map.MyMapFragment
import com.zendelix.showcase.R

class AdditionalMapDataModule : ModuleFragment() {

    /**
     * Null until onCreateView finds or adds the child; showTabFragment returns early while this or
     * contentFragment is null.
     */
    private var mapFragment: MyMapFragment? = null
    private var contentFragment: SnippetListFragment? = null
    private var tabLayout: TabLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_additional_map_data_module, inflater, container)
        val toolbar = viewBinder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // Lookup by tag returns the child the fragment manager restored after recreation, so a
        // second copy is not added to the container.
        mapFragment = childFragmentManager.findFragmentByTag(MY_MAP_FRAGMENT_TAG) as? MyMapFragment
        if (mapFragment == null && FragmentUtils.isAttached(this)) {
            // commitNow adds the child synchronously and hidden, so it is already in the manager
            // when the tab selection below shows it.
            mapFragment = MyMapFragment.newInstance().also { f ->
                childFragmentManager.beginTransaction()
                    .add(
                        R.id.fragment_container,
                        f,
                        MY_MAP_FRAGMENT_TAG
                    )
                    .hide(f)
                    .commitNow()
            }
        }

        // Same find-or-add pattern as the map child; both children share R.id.fragment_container,
        // and show/hide decides which one is visible.
        contentFragment = childFragmentManager.findFragmentByTag(ADDITIONAL_CONTENT_FRAGMENT_TAG) as? SnippetListFragment
        if (contentFragment == null && FragmentUtils.isAttached(this)) {
            // Lists the basket whose local id is the recently viewed basket's.
            contentFragment = SnippetListFragment.builder()
                .setBasketId(BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
                .createFragment()
                .also { f ->
                    childFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, f, ADDITIONAL_CONTENT_FRAGMENT_TAG)
                        .hide(f)
                        .commitNow()
                }
        }

        tabLayout = viewBinder.findView(R.id.tab_layout)
        // Each tab's tag is its child's fragment tag; showTabFragment compares the tag against
        // MY_MAP_FRAGMENT_TAG.
        tabLayout?.addTab(
            tabLayout!!.newTab().setCustomView(createTabView()).setTag(MY_MAP_FRAGMENT_TAG)
        )
        tabLayout?.addTab(
            tabLayout!!.newTab().setText("Additional Content (TODO)").setTag(ADDITIONAL_CONTENT_FRAGMENT_TAG)
        )

        // Registered after both tabs are added, so the automatic selection of the first added tab
        // does not reach this listener.
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showTabFragment(tab.tag)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                showTabFragment(tab.tag)
            }
        })

        // Without saved state the index is 0, whose tab is already selected, so select() fires
        // onTabReselected; index 1 fires onTabSelected. Either way showTabFragment unhides one
        // child. An index with no tab gives null, and both children stay hidden.
        val restoredSelectedTabIndex = savedInstanceState?.getInt(TAB_INDEX_KEY, 0) ?: 0
        tabLayout?.getTabAt(restoredSelectedTabIndex)?.select()
        // The bar is GONE, so the user cannot tap the tabs; the selection made in code still
        // decides which child is shown.
        tabLayout?.visibility = View.GONE

        toolbar.setTitle(getString(R.string.basket_myMapTitle))
        toolbar.addView(
            ImageView(toolbar.context).apply {
                setImageDrawable(
                    ContextCompat.getDrawable(toolbar.context, R.drawable.ic_pro_app_bar_24dp)
                )
            }
        )

        // Passes the shared child container, not the root.
        onViewAttached(viewBinder.findView(R.id.fragment_container))
        return viewBinder.root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // store which tab was selected to restore it after the fragment was
        // killed and recreated from scratch
        outState.putInt(TAB_INDEX_KEY, tabLayout?.selectedTabPosition ?: 0)
        super.onSaveInstanceState(outState)
    }

    /**
     * Swaps visibility between the two children with an asynchronous commit. It does nothing if
     * this fragment is detached or if either child is missing. Any tag other than the map tag
     * shows the content child.
     */
    private fun showTabFragment(tag: Any?) {
        if (!FragmentUtils.isAttached(this)) return
        val mapFragment = mapFragment ?: return
        val contentFragment = contentFragment ?: return

        if (tag == MY_MAP_FRAGMENT_TAG) {
            childFragmentManager.beginTransaction()
                .show(mapFragment)
                .hide(contentFragment)
                .commit()
        } else {
            childFragmentManager.beginTransaction()
                .show(contentFragment)
                .hide(mapFragment)
                .commit()
        }
    }

    /**
     * Builds a single-line, centred tab label with a trailing icon. API 23 and above use
     * setTextAppearance(int); older versions use the deprecated overload that takes a context.
     */
    private fun createTabView(): TextView {
        return TextView(context).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setTextAppearance(R.style.TextAppearance_Design_Tab)
            } else {
                @Suppress("DEPRECATION")
                setTextAppearance(context, R.style.TextAppearance_Design_Tab)
            }

            text = getString(R.string.basket_myMapTitle)

            gravity = Gravity.CENTER
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1

            setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_pro,
                0
            )
        }
    }

    companion object {
        /**
         * Used both as fragment manager tags and as tab tags, so the two must stay equal.
         */
        private const val MY_MAP_FRAGMENT_TAG = "my_map_fragment"
        private const val ADDITIONAL_CONTENT_FRAGMENT_TAG = "additional_content_fragment"
        private const val TAB_INDEX_KEY = "current_tab_index"

        @JvmStatic
        fun newInstance(): AdditionalMapDataModule {
            val args = Bundle().apply {
                // The module's title resource id is stored in the arguments under
                // "module_title_id".
                putInt("module_title_id", R.string.map_mapContentPanel)
            }

            return AdditionalMapDataModule().apply {
                arguments = args
            }
        }

        /** The module that the map's "my map" menu item adds. */
        @JvmStatic
        fun onAddClicked(): AdditionalMapDataModule = newInstance()
    }
}
