package com.zendelix.showcase.framework;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.R;
import com.zendelix.showcase.framework.geo.FragmentUtils;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.framework.views.SearchToolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A single or multiselection view
 */
public class SelectionFragment extends ModuleFragment implements TreePickerFragment.OnChildSelectionListener, SearchToolbar.SearchToolbarListener {

    /**
     * Receives each change with the toggled item, its new checked state and the full item list.
     */
    public interface SelectionListener {

        void onSelectionChanged(SelectionFragment selectionFragment,
                                TreePickerFragment.TreeItem treeItem,
                                boolean isChecked,
                                List<TreePickerFragment.TreeItem> allItems);

    }


    // region View references
    private LoadingStateView loadingStateView;
    private SearchToolbar searchToolbar;
    // endregion
    // region Injected objects
    @BaseFragment.Inject
    private SelectionListener listener;
    // endregion
    private boolean autoCloseOnSingleSelect = false;
    private boolean hideSingleSelectionRadioButton = false;
    private boolean searchEnabled = false;

    private boolean singleSelect = false;
    private TreePickerFragment treePicker;
    private List<TreePickerFragment.TreeItem> selectedItems;


    /**
     * Convenience method which does the same thing as {@link #newInstanceWithOptions(List, boolean, boolean, boolean, boolean, String)} with {@code autoCloseOnSingleSelect}, {@code hideSingleSelectionRadioButton} and {@code title} set to {@code false}, and {@code null}.
     */
    public static SelectionFragment newInstance(List<TreePickerFragment.TreeItem> items, boolean singleSelect, boolean searchEnabled) {
        return newInstanceWithOptions(items, singleSelect, searchEnabled, false, false, null);
    }

    /**
     * Create a new instance of this fragment.
     *
     * @param items                             List of items to display and select. Supports arbitrary trees with child nodes.
     * @param singleSelect                      If {@code true}, only one selection is possible.
     * @param searchEnabled                     If {@code true} then a search toolbar is shown.
     * @param autoCloseOnSingleSelect           If {@code singleSelect} is {@code true} and this is {@code true}, then the view closes automatically on selection.
     * @param hideSingleSelectionRadioButton    If {@code singleSelect} is {@code true} and this is {@code true}, then the radio button will not be visible.
     * @param title                             Shown title. Defaults to a localized "Selection" string if {@code null} or empty.
     */
    public static SelectionFragment newInstanceWithOptions(List<TreePickerFragment.TreeItem> items, boolean singleSelect, boolean searchEnabled, boolean autoCloseOnSingleSelect, boolean hideSingleSelectionRadioButton, String title) {
        final Bundle args = new Bundle();

        // Only one of these two keys is ever stored. A null or empty title falls back to the
        // R.string.selection resource.
        if (title != null && !title.isEmpty()) {
            args.putString(ARG_MODULE_TITLE, title);
        } else {
            args.putInt(ARG_MODULE_TITLE_ID, R.string.selection);
        }

        // A null or empty list stores no array. onCreateView then starts with an empty list.
        if (items != null && !items.isEmpty()) {
            args.putParcelableArray(ARG_ITEMS, items.toArray(new TreePickerFragment.TreeItem[]{}));
        }
        args.putBoolean(ARG_SEARCH_ENABLED, searchEnabled);
        args.putBoolean(ARG_SINGLE_SELECT, singleSelect);
        args.putBoolean(ARG_AUTO_CLOSE_ON_SINGLE_SELECT, autoCloseOnSingleSelect);
        args.putBoolean(ARG_HIDE_SINGLE_SELECTION_RADIO_BUTTON, hideSingleSelectionRadioButton);

        final SelectionFragment result = new SelectionFragment();
        result.setArguments(args);
        return result;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The flags are read from the arguments again on every view creation. Without arguments,
        // all of them are false.
        autoCloseOnSingleSelect = getArguments() != null && getArguments().getBoolean(ARG_AUTO_CLOSE_ON_SINGLE_SELECT, false);
        hideSingleSelectionRadioButton = getArguments() != null && getArguments().getBoolean(ARG_HIDE_SINGLE_SELECTION_RADIO_BUTTON, false);
        singleSelect = getArguments() != null && getArguments().getBoolean(ARG_SINGLE_SELECT, false);
        searchEnabled = getArguments() != null && getArguments().getBoolean(ARG_SEARCH_ENABLED, false);

        final ViewBinder viewBinder;
        // The search layout is inflated only when search is enabled. Otherwise searchToolbar stays
        // null.
        if (searchEnabled) {
            viewBinder = ViewBinder.inflate(com.zendelix.showcase.R.layout.fragment_container_search_module, inflater, container);

            searchToolbar = (SearchToolbar) viewBinder.findView(com.zendelix.showcase.R.id.search_view);
            searchToolbar.setListener(this);
            searchToolbar.setArrowOnly(true);
            searchToolbar.setHint(getResources().getString(R.string.search));

        } else {
            viewBinder = ViewBinder.inflate(com.zendelix.showcase.R.layout.fragment_container_module, inflater, container);
        }

        setupToolbar((Toolbar) viewBinder.findView(com.zendelix.showcase.R.id.toolbar));
        loadingStateView = (LoadingStateView) viewBinder.findView(com.zendelix.showcase.R.id.loading_state);

        final TreePickerFragment.TreeItem[] items;
        if (getArguments() != null) {
            final Parcelable[] parcelables = getArguments().getParcelableArray(ARG_ITEMS);
            items = parcelables != null ? Arrays.copyOf(parcelables, parcelables.length, TreePickerFragment.TreeItem[].class) : null;
        } else {
            items = null;
        }
        selectedItems = items != null ? Arrays.asList(items) : new ArrayList<>();

        // Looking the picker up by tag first reuses one restored by the child fragment manager, so
        // a recreated view does not add a second picker.
        treePicker = (TreePickerFragment) getChildFragmentManager().findFragmentByTag(TAG_TREE_PICKER_FRAGMENT);
        // A new picker is created only while FragmentUtils.isAttached(this) holds. Otherwise
        // treePicker can remain null here.
        if ((treePicker == null) && FragmentUtils.isAttached(this)) {
            treePicker = TreePickerFragment.newInstance(singleSelect, false, hideSingleSelectionRadioButton);
            getChildFragmentManager().beginTransaction().replace(com.zendelix.showcase.R.id.fragment_container, treePicker, TAG_TREE_PICKER_FRAGMENT).commitAllowingStateLoss();
        }

        final View result = viewBinder.getRoot();
        onViewAttached(result);
        return result;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Items are passed on every activity creation, including to a picker that was restored
        // rather than newly created.
        treePicker.setItems(selectedItems);
    }

    @Override
    public void onChildSelectionChanged(TreePickerFragment.TreeItem treeItem, boolean isChecked, List<TreePickerFragment.TreeItem> allItems) {
        // Without an injected listener, changes are ignored entirely, and auto-close does not
        // happen either.
        if (listener != null) {
            // The fragment navigates back before the listener is called. The listener still
            // receives this fragment as the source.
            if (singleSelect && autoCloseOnSingleSelect) {
                navigateBack();
            }
            listener.onSelectionChanged(this, treeItem, isChecked, allItems);
        }
    }

    @Override
    public void onTextChanged2(String newText) {
        // Live text changes and a submitted query apply the same filter. The null check covers a
        // picker that was never created.
        if (treePicker != null) {
            treePicker.filter(newText);
        }
    }

    @Override
    public void onSearchSubmitted(String query) {
        if (treePicker != null) {
            treePicker.filter(query);
        }
    }

    @Override
    public void onBackClicked() {
        navigateBack();
    }

    @Override
    public void onAddClicked() {
        // intentionally left empty
    }

    @Override
    public void onCollapsedChanged(boolean collapsed) {
        // intentionally left empty
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onSearchClosed() {
        // intentionally left empty
    }

    @Override
    public void onVoiceInput() {
        // intentionally left empty
    }

    // region: Arguments
    static private final String ARG_AUTO_CLOSE_ON_SINGLE_SELECT = "auto_close_on_single_select";
    static private final String ARG_HIDE_SINGLE_SELECTION_RADIO_BUTTON = "hide_single_selection_radio_button";
    static private final String ARG_MODULE_TITLE = "module_title";
    static private final String ARG_MODULE_TITLE_ID = "module_title_id";
    static private final String ARG_SINGLE_SELECT = "single_select";
    static private final String ARG_SEARCH_ENABLED = "search_enabled";
    static private final String TAG_TREE_PICKER_FRAGMENT = "tree_picker_fragment";
    static private final String ARG_ITEMS = "items";
    // endregion


}
