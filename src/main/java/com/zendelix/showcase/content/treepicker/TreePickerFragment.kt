/*
 * Hosts a framework tree picker as a child fragment, fills it with a flat list of user snippets
 * loaded through TreePickerViewModel, and reports each selection change to a SelectionListener as
 * the matching UserSnippet objects. The Builder writes the options into the argument Bundle, and
 * onCreate reads them back under the same keys. onCreateView then picks the layout (with or
 * without a search toolbar) and creates or reuses the child picker. onActivityCreated observes the
 * snippets: a non-null list fills the picker, checking the preselected ids, while null shows an
 * error state whose reload button clears the picker and asks the view model to load again. Toolbar
 * search text goes straight to the picker's filter.
 */
package com.zendelix.showcase.content.treepicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProvider

import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.showcase.viewmodel.TreePickerViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TreePickerFragment as FrameworkTreePickerFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.SearchToolbar
import com.zendelix.framework.views.ViewBinder

import com.zendelix.showcase.R

class TreePickerFragment : ModuleFragment(),
    FrameworkTreePickerFragment.OnChildSelectionListener,
    SearchToolbar.SearchToolbarListener {

    private lateinit var viewModel: TreePickerViewModel

    /**
     * Ids of snippets to show as checked when items are built; assigned in onCreate, so nothing
     * may read it earlier, and empty when the argument is absent.
     */
    private lateinit var preselectedItems: Set<String>

    private var searchToolbar: SearchToolbar? = null
    private var loadingStateView: LoadingStateView? = null

    private var treePicker: FrameworkTreePickerFragment? = null

    /**
     * Last list delivered by the view model; null before the first delivery and after a failed
     * load, in which case selection changes report an empty list.
     */
    private var snippets: List<UserSnippet>? = null
    private var searchEnabled: Boolean = true
    private var singleSelect: Boolean = false
    private var autoCloseOnSingleSelect: Boolean = false
    private var showAssumeButton: Boolean = false
    private var hideSingleSelectionRadioButton: Boolean = false

    /**
     * Receives the selected snippets after every child selection change; while null, changes are
     * not reported anywhere.
     */
    @field:BaseFragment.Listener
    private var selectionListener: SelectionListener? = null

    interface SelectionListener {
        fun onSelectionChanged(selected: List<UserSnippet>)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(TreePickerViewModel::class.java)

        // Each option falls back to the same default whether the arguments are missing entirely or
        // just lack the key, matching the Builder's defaults.
        searchEnabled = arguments?.getBoolean(PARAM_SEARCH_ENABLED, true) ?: true
        singleSelect = arguments?.getBoolean(PARAM_SINGLE_SELECT, false) ?: false
        autoCloseOnSingleSelect = arguments?.getBoolean(PARAM_AUTO_CLOSE_ON_SINGLE_SELECT, false) ?: false
        showAssumeButton = arguments?.getBoolean(PARAM_SHOW_ASSUME_BUTTON, false) ?: false
        hideSingleSelectionRadioButton = arguments?.getBoolean(PARAM_HIDE_SINGLE_SELECTION_RADIO_BUTTON, false) ?: false

        // The array from the Builder becomes a set for the contains checks in buildTreeItems; for
        // example ["a","b"] checks exactly the snippets whose id is a or b.
        preselectedItems = arguments?.getStringArray(PARAM_PRE_SELECTED_ITEMS)?.toSet() ?: setOf()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val dataBinder: ViewBinder =
            if (searchEnabled) {
                // Only the search layout has a search_view, so searchToolbar stays null otherwise
                // and the search callbacks below are only wired up when search is enabled.
                ViewBinder.inflate(R.layout.fragment_container_search_module, inflater, container).also { dataBinder ->
                    // Set up the SearchView
                    searchToolbar =
                        dataBinder.findView<SearchToolbar>(R.id.search_view)
                            ?.also {
                                it.setListener(this)
                                it.setArrowOnly(true)
                                it.setHint(resources.getString(com.zendelix.showcase.R.string.search))
                            }
                }
            } else {
                ViewBinder.inflate(R.layout.fragment_container_module, inflater, container)
            }

        val rootView = dataBinder.root
        // This coordinator layout, not the container parameter it shadows, is where the assume
        // button is inflated further down.
        val container = dataBinder.findView<CoordinatorLayout>(R.id.container_module)

        // Toolbar
        setupToolbar(dataBinder.findView<Toolbar>(R.id.toolbar))
        // Loading state view
        loadingStateView = dataBinder.findView(R.id.loading_state)

        //Setup Fragment
        treePicker = childFragmentManager.findFragmentByTag(
            TAG_TREE_PICKER_PRESENTER
        ) as FrameworkTreePickerFragment?

        if (treePicker == null && FragmentUtils.isAttached(this)) {
            // The child fragment manager restores an earlier picker under the tag, so a new one is
            // created only when the lookup found none and FragmentUtils reports this fragment as
            // attached.
            treePicker =
                    FrameworkTreePickerFragment.newInstance(
                        singleSelect,
                        showAssumeButton,
                        hideSingleSelectionRadioButton,
                        false,
                        true
                    )
                            .also {
                                // Replacing with the tag is what lets the lookup above find this
                                // same instance again on a later onCreateView.
                                childFragmentManager
                                        .beginTransaction()
                                        .replace(
                                            R.id.fragment_container,
                                            it,
                                            TAG_TREE_PICKER_PRESENTER
                                        )
                                        .commit()
                            }
        }

        // The assume button only navigates back; the selection has already been reported on every
        // change, so closing is all it has to do.
        if (showAssumeButton) {
            // Std button
            inflater.inflate(R.layout.view_standard_action_button, container)

            container
                    .findViewById<View>(R.id.standard_action_button)
                    .setOnClickListener { navigateBack() }
        }

        onViewAttached(rootView)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Busy until the first value arrives from the view model.
        loadingStateView?.setState(LoadingStateView.State.BUSY)

        // Observing with viewLifecycleOwner ties the observer to the view, so a recreated view
        // registers a fresh observer and the old one stops.
        viewModel.getSnippets().observe(
            viewLifecycleOwner
        ) { snippets ->
            this.snippets = snippets

            if (snippets != null) {
                loadingStateView?.setState(LoadingStateView.State.IDLE)
                // Items are rebuilt from preselectedItems every time, so a reload restores the
                // initial checks rather than what the user picked since.
                treePicker?.setItems(buildTreeItems(snippets, preselectedItems))
            } else {
                loadingStateView?.setState(LoadingStateView.State.ERRONEOUS)
                loadingStateView?.setMessage(requireContext().getString(com.zendelix.showcase.R.string.action_try_reload))
                // The reload handler clears the picker so stale items are not shown while busy;
                // the next non-null value refills it.
                loadingStateView?.setOnReloadClickListener {
                    treePicker?.clearItems()
                    loadingStateView?.setState(LoadingStateView.State.BUSY)
                    viewModel.reload()
                }
            }
        }
    }

    override fun onBackClicked() {
        navigateBack()
    }

    override fun onAddClicked() {}

    /**
     * Every text change filters live; submitting filters once more with the final text.
     */
    override fun onTextChanged2(text: String?) {
        treePicker?.filter(text)
    }

    override fun onSearchClosed() {}

    override fun onSearchSubmitted(submittedText: String?) {
        treePicker?.filter(submittedText)
    }

    override fun onVoiceInput() {}

    /**
     * Returning false leaves the menu item unhandled here.
     */
    override fun onMenuItemSelected(item: MenuItem?): Boolean {
        return false
    }

    override fun onCollapsedChanged(collapsed: Boolean) {}

    override fun onChildSelectionChanged(
        item: FrameworkTreePickerFragment.TreeItem,
        selected: Boolean,
        allSelectedItems: List<FrameworkTreePickerFragment.TreeItem>
    ) {
        // With single select and auto close, the first selection change closes the screen, yet the
        // listener below is still notified in the same call.
        if (singleSelect && autoCloseOnSingleSelect) {
            navigateBack()
        }
        // Selected items are matched back to snippets by id: items without an id are dropped, and
        // the result keeps the snippet order, not the order of selection; snippets [a,b,c] with b
        // then a checked yields [a,b].
        val selectedIds = treePicker?.getSelectedItems()?.mapNotNull { it.id }?.toSet() ?: setOf()
        selectionListener?.onSelectionChanged(snippets?.filter { selectedIds.contains(it.id) } ?: listOf())
    }

    /**
     * Collects the options and writes them under the keys onCreate reads; build() returns a new
     * fragment carrying toBundle() as its arguments.
     */
    class Builder {
        private var title = ""
        private var searchEnabled = true
        private var preselectedItems: Set<String>? = null
        private var singleSelect = false
        private var autoCloseOnSingleSelect = false
        private var showAssumeButton = false
        private var hideSingleSelectionRadioButton = false

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setPreselectedItems(ooiIds: Set<String>?): Builder {
            preselectedItems = ooiIds
            return this
        }

        /**
         * Resets auto close and radio-button hiding to false, so setSelectionOptions must come
         * after this call to keep its values.
         */
        fun setSingleSelect(singleSelect: Boolean): Builder {
            setSelectionOptions(singleSelect, false, false)
            return this
        }

        fun setSelectionOptions(
            singleSelect: Boolean,
            autoCloseOnSingleSelect: Boolean,
            hideSingleSelectionRadioButton: Boolean
        ): Builder {
            this.singleSelect = singleSelect
            this.autoCloseOnSingleSelect = autoCloseOnSingleSelect
            this.hideSingleSelectionRadioButton = hideSingleSelectionRadioButton

            return this
        }

        fun setShowAssumeButton(showAssumeButton: Boolean): Builder {
            this.showAssumeButton = showAssumeButton
            return this
        }

        fun toBundle(): Bundle {
            val result = Bundle()

            // module_title is a literal key, not one of the constants below, and this class never
            // reads it back.
            result.putString("module_title", title)
            result.putBoolean(PARAM_SEARCH_ENABLED, searchEnabled)

            // Without preselected ids the key is left out and onCreate falls back to an empty set.
            preselectedItems?.let {
                result.putStringArray(PARAM_PRE_SELECTED_ITEMS, it.toTypedArray())
            }

            result.putBoolean(PARAM_SINGLE_SELECT, singleSelect)
            result.putBoolean(PARAM_AUTO_CLOSE_ON_SINGLE_SELECT, autoCloseOnSingleSelect)
            result.putBoolean(PARAM_SHOW_ASSUME_BUTTON, showAssumeButton)
            result.putBoolean(PARAM_HIDE_SINGLE_SELECTION_RADIO_BUTTON, hideSingleSelectionRadioButton)

            return result
        }

        fun build(): TreePickerFragment {
            return TreePickerFragment().apply {
                arguments = toBundle()
            }
        }
    }

    companion object {
        private const val TAG_TREE_PICKER_PRESENTER = "tree_picker_fragment"
        private const val PARAM_SEARCH_ENABLED = "search_enabled"
        private const val PARAM_PRE_SELECTED_ITEMS = "preselected_items"
        private const val PARAM_SINGLE_SELECT = "single_select"
        private const val PARAM_AUTO_CLOSE_ON_SINGLE_SELECT = "auto_close_on_single_select"
        private const val PARAM_SHOW_ASSUME_BUTTON = "show_assume_button"
        private const val PARAM_HIDE_SINGLE_SELECTION_RADIO_BUTTON = "hide_single_selection_radio_button"

        @Suppress("unused")
        fun builder() = Builder()

        /**
         * Produces one flat item per snippet in the same order, using its title and id with the
         * same fixed null and -1 arguments for every item, checked when its id is in preselected.
         */
        private fun buildTreeItems(snippets: List<UserSnippet>, preselected: Set<String>): List<FrameworkTreePickerFragment.TreeItem> =
            snippets.map {
                FrameworkTreePickerFragment.TreeItem(it.title, it.id, null, -1, null).apply {
                    isChecked = preselected.contains(it.id)
                }
            }
    }
}
