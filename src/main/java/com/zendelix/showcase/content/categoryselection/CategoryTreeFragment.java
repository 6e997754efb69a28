/*
 * Lets the user pick categories from a category tree and reports the picks as CategoryTree
 * objects. The Builder packs every option into the argument bundle, which onCreate, onCreateView
 * and onActivityCreated read back. onCreateView also places a TreePickerFragment child that
 * renders the items. The tree comes either from CategoryTreeViewModel, when a tree source is
 * given, or through setCategoryTree. Both paths add "everything in" entries and convert the tree
 * to picker items. When the picker reports a change, the selected ids are mapped back onto the
 * stored tree and sent to the SelectionListener.
 */
package com.zendelix.showcase.content.categoryselection;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.framework.views.ViewBinder;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.showcase.dialogs.download.CategoryPickerType;
import com.zendelix.showcase.viewmodel.CategoryTreeViewModel;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ColorUtils;
import com.zendelix.showcase.framework.Logger2;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.TreePickerFragment;
import com.zendelix.showcase.framework.geo.FragmentUtils;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.text.TextBuilder;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CategoryTreeFragment extends ModuleFragment implements Observer<CategoryTree>, TreePickerFragment.OnChildSelectionListener {
    private CategoryTreeViewModel viewModel;

    @BaseFragment.Inject
    private SelectionListener listener;

    /**
     * Each flag is copied from the arguments in onCreate and stays false when there is no argument
     * bundle.
     */
    private boolean singleSelect;
    private boolean autoCloseOnSingleSelect;
    private boolean skippable;
    private boolean showAssumeButton;
    private boolean showAllInElements;
    private boolean hideSingleSelectionRadioButton;
    private boolean disableCrossSubSelection;

    private TreePickerFragment treePicker;

    private LoadingStateView loadingView;

    /**
     * Holds the ids to show as checked. It starts empty and is replaced in onCreateView when the
     * arguments carry preselected ids.
     */
    private Set<String> preselectedItems = new HashSet<>();

    /**
     * Holds the last tree given to the picker, after addEverythingInCategories has run on it.
     * collectSelectedTrees walks this tree to turn selected ids back into CategoryTree objects.
     */
    private CategoryTree tree;
    /**
     * Holds the ids of the synthetic "everything in" entries; toPickerItems marks picker items
     * with these ids as exclusive. It is reset in onCreateView and refilled on each tree load.
     */
    private Set<String> everythingInIds = new HashSet<>();

    public interface SelectionListener {

        void onCategoriesSelected(@NonNull List<CategoryTree> selectedCategories);
    }

    /**
     * Writes options under string keys that the fragment reads back by the same names. A key
     * renamed here must be renamed where it is read as well.
     */
    public static class Builder {

        private CategoryPickerType.CategoryTreeKind treeSource = null;
        private boolean treePruned = false;
        private String moduleTitle = "";
        private Set<String> preselectedItems = null;
        private boolean singleSelect = false;
        private boolean autoCloseOnSingleSelect = false;
        private boolean skippable = false;
        private boolean showAssumeButton = false;
        private boolean showAllInElements = false;
        private boolean hideSingleSelectionRadioButton = false;
        private boolean disableCrossSubSelection = false;

        public Builder() {}

        /**
         * This shorthand turns pruning on. The field itself defaults to false, so a Builder that
         * never sets a source stores tree_pruned as false.
         */
        public Builder setTreeSource(@Nullable CategoryPickerType.CategoryTreeKind treeSource) {
            return setTreeSourceWithPruning(treeSource, true);
        }

        public Builder setTreeSourceWithPruning(@Nullable CategoryPickerType.CategoryTreeKind treeSource, final boolean treePruned) {
            this.treeSource = treeSource;
            this.treePruned = treePruned;
            return this;
        }

        public Builder setModuleTitle(String title) {
            moduleTitle = title;
            return this;
        }

        public Builder setPreselectedItems(Set<String> items) {
            preselectedItems = items;
            return this;
        }

        /**
         * Resets auto-close and the hidden radio button to false. Calling it after
         * setSelectionOptions therefore undoes those two options.
         */
        public Builder setSingleSelect(boolean isSingleSelection) {
            return this.setSelectionOptions(isSingleSelection, false, false);
        }

        public Builder setSingleSelectWithAutoClose(boolean isSingleSelection, boolean autoCloseOnSingleSelect) {
            return this.setSelectionOptions(isSingleSelection, autoCloseOnSingleSelect, false);
        }

        public Builder setSelectionOptions(boolean isSingleSelection, boolean autoCloseOnSingleSelect, boolean hideSingleSelectionRadioButton) {
            singleSelect = isSingleSelection;
            this.autoCloseOnSingleSelect = autoCloseOnSingleSelect;
            this.hideSingleSelectionRadioButton = hideSingleSelectionRadioButton;
            return this;
        }

        public Builder setSkippable(boolean skippable) {
            this.skippable = skippable;
            return this;
        }

        public Builder setShowAssumeButton(boolean showAssumeButton) {
            this.showAssumeButton = showAssumeButton;
            return this;
        }

        public Builder setShowAllInElements(boolean showAllInElements) {
            this.showAllInElements = showAllInElements;
            return this;
        }

        public Builder setDisableCrossSubSelection(boolean disableCrossSubSelection) {
            this.disableCrossSubSelection = disableCrossSubSelection;
            return this;
        }

        public Builder kind(@Nullable CategoryPickerType.CategoryTreeKind treeSource) {
            return setTreeSource(treeSource);
        }

        public Builder title(String title) {
            return setModuleTitle(title);
        }

        public Builder preselected(Set<String> items) {
            return setPreselectedItems(items);
        }

        /**
         * Converts all set parameters into a bundle.
         *
         * @return the generated bundle
         */
        public @NonNull Bundle toBundle() {
            final Bundle args = new Bundle();
            // A null tree source or a null preselected set is left out of the bundle. The fragment
            // then reads null back, which means it loads nothing from the view model or keeps an
            // empty preselection.
            if (treeSource != null) {
                args.putSerializable("tree_source", treeSource);
            }
            args.putBoolean("tree_pruned", treePruned);
            args.putString("module_title", moduleTitle);
            if (preselectedItems != null) {
                args.putStringArray("preselected_items", preselectedItems.toArray(new String[0]));
            }
            args.putBoolean("single_select", singleSelect);
            args.putBoolean("auto_close_on_single_select", autoCloseOnSingleSelect);
            args.putBoolean("is_skippable", skippable);
            args.putBoolean("show_assume_button", showAssumeButton);
            args.putBoolean("show_all_in_elements", showAllInElements);
            args.putBoolean("hide_single_selection_radio_button", hideSingleSelectionRadioButton);
            args.putBoolean("disable_cross_sub_selection", disableCrossSubSelection);

            return args;
        }

        /**
         * Options go in as fragment arguments, so they survive when the system recreates the
         * fragment.
         */
        public CategoryTreeFragment build() {
            final CategoryTreeFragment fragment = new CategoryTreeFragment();
            fragment.setArguments(this.toBundle());
            return fragment;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(this).get(CategoryTreeViewModel.class);

        if (getArguments() != null) {
            singleSelect = getArguments().getBoolean("single_select", false);
            autoCloseOnSingleSelect = getArguments().getBoolean("auto_close_on_single_select", false);
            skippable = getArguments().getBoolean("is_skippable", false);
            showAssumeButton = getArguments().getBoolean("show_assume_button", false);
            showAllInElements = getArguments().getBoolean("show_all_in_elements", false);
            hideSingleSelectionRadioButton = getArguments().getBoolean("hide_single_selection_radio_button", false);
            disableCrossSubSelection = getArguments().getBoolean("disable_cross_sub_selection", false);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewBinder viewBinder = ViewBinder.inflate(R.layout.fragment_container_module, inflater, container);

        final CoordinatorLayout parent = (CoordinatorLayout) viewBinder.findView(R.id.container_module);

        final Toolbar toolbar = (Toolbar) viewBinder.findView(R.id.toolbar);
        setupToolbar(toolbar);
        if (skippable) {
            toolbar.inflateMenu(R.menu.skip_menu);
            toolbar.setOnMenuItemClickListener(this::onSkipMenuItemClicked);
        }

        loadingView = (LoadingStateView) viewBinder.findView(R.id.loading_state);

        final String[] preselected;
        if (getArguments() != null) {
            preselected = getArguments().getStringArray("preselected_items");
        } else {
            preselected = null;
        }
        // Without preselected ids in the arguments, the set keeps its earlier contents, which are
        // empty for a new instance.
        if (preselected != null) {
            preselectedItems = new HashSet<>(Arrays.asList(preselected));
        }
        everythingInIds = new HashSet<>();

        // Reuses a picker already registered under this tag, so a second one is not added. If
        // FragmentUtils.isAttached rejects this fragment, no picker is created and treePicker stays
        // null.
        treePicker = (TreePickerFragment) getChildFragmentManager().findFragmentByTag("tree_picker_fragment");
        if (treePicker == null && FragmentUtils.isAttached(this)) {
            treePicker = TreePickerFragment.newInstance(
                    singleSelect,
                    showAssumeButton,
                    hideSingleSelectionRadioButton,
                    showAllInElements,
                    disableCrossSubSelection
            );
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, treePicker, "tree_picker_fragment")
                    .commitAllowingStateLoss();
        }

        // The action button is inflated straight into the coordinator root, so it sits over the
        // picker container.
        if (showAssumeButton) {
            inflater.inflate(R.layout.view_standard_action_button, parent);
            parent.findViewById(R.id.standard_action_button).setOnClickListener(this::onAssumeClicked);
        }

        final View view = viewBinder.getRoot();
        onViewAttached(view);

        return view;
    }

    /**
     * Skip reports an empty selection and then closes the screen. Returning false leaves any other
     * menu item unhandled.
     */
    private boolean onSkipMenuItemClicked(@NonNull final MenuItem item) {
        if (item.getItemId() == R.id.item_skip) {
            listener.onCategoriesSelected(new ArrayList<>());
            navigateBack();
            return true;
        }
        return false;
    }

    /**
     * Closes without calling the listener. Selections are reported as they change, in
     * onChildSelectionChanged.
     */
    private void onAssumeClicked(final View v) {
        navigateBack();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // loadingView is assigned in onCreateView, which runs before this callback, so it is not
        // null here.
        loadingView.setState(LoadingStateView.State.BUSY);

        final CategoryPickerType.CategoryTreeKind treeSource;
        final Bundle args = getArguments();

        if (args != null) {
            treeSource = (CategoryPickerType.CategoryTreeKind) getArguments().getSerializable("tree_source");
        } else {
            treeSource = null;
        }

        if (treeSource != null) {
            final boolean treePruned = args.getBoolean("tree_pruned", false);
            viewModel.getCategoryTree(treeSource, treePruned)
                    .observe(getLifecycleOwner(), this);
        } else if (null != tree) {
            getHandler().post(this::onSearchClosed);
        }
    }

    private void onSearchClosed() {
        setCategoryTree(tree);
    }

    /**
     * Sets a tree to be used as picker input.
     *
     * @param tree the category tree to be used
     */
    public void setCategoryTree(final CategoryTree tree) {
        // The tree is stored before any checks. A call that arrives before onCreateView therefore
        // still keeps the tree for onActivityCreated.
        this.tree = addEverythingInCategories(tree);

        // A tree with no top-level categories leaves nothing to pick, so the screen closes at
        // once.
        if (null != this.tree && 0 == this.tree.getCategories().size()) {
            navigateBack();
        } else if (null != loadingView) {
            loadingView.setState(LoadingStateView.State.IDLE);

            // A null tree only clears the busy state and leaves the picker unchanged.
            if (null != this.tree) {
                treePicker.setItems(toPickerItems(this.tree.getCategories(), preselectedItems, everythingInIds));
            }
        } else {
            Logger2.log(getClass().getName(), "Trying to set data before view was created!");
        }
    }

    /**
     * For each top-level category with two or more children, adds a first child titled "everything
     * in" plus the parent's title and records that child's id. The child is built from the
     * parent's builder with no children and no icon. Example: A(a1, a2), B(b1), C() becomes
     * A(everything in A, a1, a2), B(b1), C(). Deeper levels are not visited. The input is returned
     * as is when the option is off or the tree is null.
     */
    public CategoryTree addEverythingInCategories(@Nullable final CategoryTree tree) {
        if (!showAllInElements || null == tree) {
            return tree;
        }

        boolean tooManyElements = false;
        final List<CategoryTree> categories = new ArrayList<>();
        for (CategoryTree category : tree.getCategories()) {
            final List<CategoryTree> subCategories = category.getCategories();
            if (subCategories.isEmpty() || subCategories.size() == 1) {
                categories.add(category);
            } else {
                final CategoryTree categoryTree = category.newBuilder()
                        .categories(null)
                        .title(TextBuilder.from(requireContext(), com.zendelix.showcase.R.string.everything_in).append(category.getTitle()).build())
                        .icon(null)
                        .build();

                // If an equal entry is already among the children, the flag makes the method
                // return the input tree unchanged. The entry's id is still recorded below.
                if (subCategories.contains(categoryTree)) {
                    tooManyElements = true;
                } else {
                    subCategories.add(0, categoryTree);
                    categories.add(category.newBuilder().categories(subCategories).build());
                }
                everythingInIds.add(categoryTree.getId());
            }
        }

        // In that case the rebuilt list is thrown away for every category, not only the one that
        // matched.
        if (tooManyElements) {
            return tree;
        }

        return tree.newBuilder().categories(categories).build();
    }

    @Override
    public void onChanged(CategoryTree categoryTree) {
        onTreeLoaded(categoryTree);
    }

    /**
     * A null tree means loading failed. The loading view switches to an error state with a reload
     * action, and the picker is not touched.
     */
    public void onTreeLoaded(@Nullable CategoryTree tree) {
        if (null != tree) {
            loadingView.setState(LoadingStateView.State.IDLE);
            this.tree = addEverythingInCategories(tree);

            // Unlike setCategoryTree, an empty tree is still passed to the picker here and does
            // not close the screen.
            treePicker.setItems(toPickerItems(this.tree.getCategories(), preselectedItems, everythingInIds));
        } else {
            loadingView.setState(LoadingStateView.State.ERRONEOUS);
            loadingView.setMessage(requireContext().getString(com.zendelix.showcase.R.string.action_try_reload));
            loadingView.setOnReloadClickListener(this::onReloadClicked);
        }
    }

    /**
     * Empties the picker and shows the busy state before asking the view model to load again.
     */
    private void onReloadClicked(final View v) {
        treePicker.clearItems();
        loadingView.setState(LoadingStateView.State.BUSY);
        viewModel.reload();
    }

    /**
     * Converts the tree recursively and keeps its order. Leaf items get null children, not an
     * empty list. An item without an icon gets a null icon id, and an item without an icon color
     * gets white. Checked state comes from the preselected ids and exclusive state from
     * everythingInIds, both matched by id at every depth.
     */
    private static List<TreePickerFragment.TreeItem> toPickerItems(
            final List<CategoryTree> treeItems,
            final Set<String> preselectedItems,
            final Set<String> everythingInIds) {

        final List<TreePickerFragment.TreeItem> treeItemList = new ArrayList<>();

        for (final CategoryTree treeItem : treeItems) {
            final String iconId = null != treeItem.getIcon() ? treeItem.getIcon().getId() : null;
            int color;
            if ((null != treeItem.getIcon()) && (null != treeItem.getIcon().getColor())) {
                color = ColorUtils.parseColor(treeItem.getIcon().getColor());
            } else {
                color = Color.WHITE;
            }

            List<TreePickerFragment.TreeItem> children = null;
            if (!treeItem.getCategories().isEmpty()) {
                children = toPickerItems(treeItem.getCategories(), preselectedItems, everythingInIds);
            }

            final TreePickerFragment.TreeItem item = new TreePickerFragment.TreeItem(
                    treeItem.getTitle(),
                    treeItem.getId(),
                    iconId,
                    color,
                    children);

            item.setChecked(preselectedItems.contains(treeItem.getId()));
            item.setExclusive(everythingInIds.contains(treeItem.getId()));

            treeItemList.add(item);
        }

        return treeItemList;
    }

    @Override
    public void onChildSelectionChanged(TreePickerFragment.TreeItem treeItem, boolean itemSelected, List<TreePickerFragment.TreeItem> rootItems) {

        // The callback arguments go unused. On every change the whole current selection is read
        // from the picker and reported again. A change that arrives with no listener, or before a
        // tree is stored, is dropped.
        if (listener != null && tree != null) {
            // Closing is requested before the listener runs, so the listener still receives this
            // last selection.
            if (singleSelect && autoCloseOnSingleSelect) {
                navigateBack();
            }

            final Set<String> selectedIds = new HashSet<>();
            for (final TreePickerFragment.TreeItem selectedItem : treePicker.getSelectedItems()) {
                selectedIds.add(selectedItem.getId());
            }

            listener.onCategoriesSelected(collectSelectedTrees(
                    tree.getCategories(),
                    selectedIds
            ));
        }
    }

    /**
     * Searches depth first, in tree order. A selected node is returned with its children set to
     * null, and its subtree is not searched; an unselected node with children is searched.
     * Example: if A and its child a1 are both selected, only A is returned. If only a1 is
     * selected, a1 is returned.
     */
    private List<CategoryTree> collectSelectedTrees(final List<CategoryTree> source, final Set<String> idWhiteList) {
        final List<CategoryTree> resultTrees = new ArrayList<>();

        for (final CategoryTree tree : source) {
            if (idWhiteList.contains(tree.getId())) {
                resultTrees.add(tree.newBuilder().categories(null).build());
            } else if (!tree.getCategories().isEmpty()) {
                resultTrees.addAll(collectSelectedTrees(tree.getCategories(), idWhiteList));
            }
        }

        return resultTrees;
    }
}
