/*
 * Renders and manages a filter screen for a FILTER or REPOSITORY_QUERY data source. All selections
 * live in a fragment-scoped FilterViewModel, whose filter state owns the query builder. Filter
 * settings are loaded through LiveData for the chosen ooi type, or taken from the ALL search
 * setting when no filter type can be derived. They are then grouped and turned into rows,
 * selection buttons, sliders, range bars and date pickers inside one LinearLayout. Widget
 * listeners write straight into the query builder, and child fragments and a date dialog report
 * back through the listener interfaces implemented here. Changing type or categories clears values
 * and rebuilds, and applying passes the state on as a new data source.
 */
package com.zendelix.showcase.modules;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.views.SelectionButton;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.framework.views.rangebar.RangeBar;
import com.zendelix.units.UnitSystem;
import com.zendelix.showcase.R;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterType;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.filter.Filter;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterUI;
import com.zendelix.sdk.objects.filter.FilterUIGroup;
import com.zendelix.sdk.objects.filter.FilterValue;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.project.ContentType;
import com.zendelix.sdk.objects.search.SearchSetting;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;
import com.zendelix.sdk.utils.extensions.CategoryTreeExtensionsKt;
import com.zendelix.showcase.dialogs.download.CategoryPickerType;
import com.zendelix.showcase.viewmodel.FilterViewModel;
import com.zendelix.showcase.content.categorypicker.CategoryPickerFragment;
import com.zendelix.showcase.content.categoryselection.CategoryTreeFragment;
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.Logger2;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.SelectionFragment;
import com.zendelix.showcase.framework.dialog.DatePickerDialog;
import com.zendelix.showcase.framework.TreePickerFragment.TreeItem;
import com.zendelix.showcase.framework.geo.FragmentUtils;
import com.zendelix.showcase.framework.geo.LiveDataUtils;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.search.filter.views.FilterModuleMultiSelectWrapper;
import com.zendelix.showcase.search.filter.views.FilterModuleSingleSelectWrapper;
import com.zendelix.showcase.search.filter.views.FilterModuleView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

/**
 * Provides a filter user interface.
 *
 * @see FilterViewModel
 */
public class FilterModuleFragment extends ModuleFragment
        implements androidx.lifecycle.LifecycleObserver, CategoryTreeFragment.SelectionListener, CategoryPickerFragment.OnCategoriesSelectedListener, DatePickerDialog.DatePickerListener, SelectionFragment.SelectionListener {

    /**
     * Callback for the apply button. onApplyClicked invokes it only when a listener is set and the
     * fragment arguments still hold a data source. It passes a data source built from the current
     * filter state, not the one from the arguments.
     */
    public interface FilterApplyListener {
        /**
         * The user has applied the filter.
         *
         * @param fragment      the calling FilterModuleFragment
         * @param ooiDataSource the new data source
         */
        void onFilterApplied(FilterModuleFragment fragment, OoiDataSource ooiDataSource);
    }

    /**
     * Argument keys written by newInstance. The data source is read once in onCreate and checked
     * again on apply; the reset flag is read when the reset menu item is chosen.
     */
    private static final String ARG_OOI_DATA_SOURCE = "ooi_data_source";
    private static final String ARG_RESET_FILTER_TYPE = "reset_filter_type";

    /**
     * Returns the FilterModuleFragment for the data source
     * @param ooiDataSource the OoiDataSource
     * @return FilterModuleFragment
     */
    public static FilterModuleFragment newInstance(OoiDataSource ooiDataSource) {
        // Passing true means the reset menu item also clears the selected ooi type.
        return newInstance(ooiDataSource, true);
    }

    /**
     * Returns the FilterModuleFragment for the data source
     * @param ooiDataSource the OoiDataSource
     * @param isResetFilterType whether the reset action also resets the ooi type
     * @return FilterModuleFragment
     */
    public static FilterModuleFragment newInstance(OoiDataSource ooiDataSource, boolean isResetFilterType) {
        // Null and any source type other than FILTER or REPOSITORY_QUERY are rejected with an
        // IllegalArgumentException before a Bundle is built; for null the message ends in "null".
        if (ooiDataSource == null || (ooiDataSource.getType() != OoiDataSource.OoiDataSourceType.FILTER &&
                ooiDataSource.getType() != OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY)) {
            throw new IllegalArgumentException("FilterModuleFragment does not support " + ooiDataSource);
        }
        Bundle arguments = new Bundle();
        arguments.putInt("module_title_id", R.string.filter);
        arguments.putParcelable(ARG_OOI_DATA_SOURCE, ooiDataSource);
        arguments.putBoolean(ARG_RESET_FILTER_TYPE, isResetFilterType);

        FilterModuleFragment result = new FilterModuleFragment();
        result.setArguments(arguments);
        return result;
    }

    /**
     * Filled through the BaseFragment.Inject annotation or replaced via setFilterApplyListener;
     * while it is null, tapping apply has no effect.
     */
    @BaseFragment.Inject
    private FilterApplyListener applyListener;

    /** Hands in the listener that receives the applied filter, in place of the injected host. */
    public void setFilterApplyListener(FilterApplyListener applyListener) {
        this.applyListener = applyListener;
    }

    /**
     * Medium-style date format in the default locale, used for the text of the date buttons. That
     * text is parsed back with this same format in the click handlers and in applyFilterState, so
     * writing and reading must stay on one format.
     */
    private final DateFormat displayDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    /**
     * Format of dates as exchanged with the query and the server values, e.g. 2017-09-21;
     * applyFilterState converts button text from displayDateFormat back into this form before
     * storing it.
     */
    private final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Set by the category tree callback when the chosen category ids differ from the stored ones.
     * refreshFiltersIfChanged clears it and rebuilds, so one change leads to one rebuild on the
     * next child back stack change.
     */
    private boolean categoriesChanged = false;
    /**
     * Maps a group title to the single and multi select wrappers rendered for that group;
     * applyFilterState uses it to drop the parameters of every sibling in a single select group.
     * Entries are added or overwritten by title in buildFilterGroups and never removed, and
     * selection button groups map to an empty list.
     */
    private final Map<String, List<FilterModuleView>> uiGroupsByName = new HashMap<>();
    /**
     * Shared between the build pass and the handlers. buildFilterGroups resets it to false at the
     * start of every group, bindFilterItem sets it when a widget is restored from the query, and
     * the date range picker only reads stored dates while it is still false.
     */
    private boolean filterChanged = false;
    private LinearLayout filterItemsWrapper;
    private FilterViewModel filterViewModel = null;
    private LoadingStateView loadingState;
    private SelectionButton ooiSelectionButton;
    /**
     * The selection button whose sub module was opened last; onSelectionChanged rewrites its
     * subtext from the items selected in that sub module.
     */
    private SelectionButton pendingSelectionButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment through ViewModelProvider, so the filter state survives
        // recreation. The data source from the arguments is pushed only when there is no saved
        // state, which keeps a restored state from being overwritten.
        filterViewModel = new ViewModelProvider(this).get(FilterViewModel.class);

        // Only inject arguments on startup
        if (savedInstanceState == null && getArguments() != null) {
            filterViewModel.setOoiDataSource((OoiDataSource) getArguments().getParcelable(ARG_OOI_DATA_SOURCE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewBinder viewBinder = ViewBinder.inflate(com.zendelix.showcase.R.layout.fragment_filter_module, inflater, container);

        Toolbar toolbar = (Toolbar) viewBinder.findView(com.zendelix.showcase.R.id.toolbar);
        setupToolbar(toolbar);
        toolbar.inflateMenu(com.zendelix.showcase.R.menu.filter_module_menu);
        // Only the reset item is handled; onToolbarMenuItemSelected returns false for every other
        // item.
        toolbar.setOnMenuItemClickListener(this::onToolbarMenuItemSelected);

        loadingState = (LoadingStateView) viewBinder.findView(com.zendelix.showcase.R.id.loading_state);
        // Starts idle and is hidden by buildFilterGroups once the first non-null settings list
        // arrives.
        loadingState.setState(LoadingStateView.State.IDLE);

        StandardButton standardButton = (StandardButton) viewBinder.findView(com.zendelix.showcase.R.id.standard_action_button);
        standardButton.setText(R.string.apply_filter);
        standardButton.setOnClickListener(this::onApplyClicked);

        View view = viewBinder.getRoot();
        onViewAttached(view);

        filterItemsWrapper = (LinearLayout) viewBinder.findView(com.zendelix.showcase.R.id.filter_module_filter_items_wrapper);
        ooiSelectionButton = (SelectionButton) viewBinder.findView(com.zendelix.showcase.R.id.filter_module_ooi_selection);

        // CHALLENGE and IMAGE types hide the type and category selector together with its label
        // and divider. Every other type, including null, shows them, and both branches set
        // visibility explicitly instead of relying on the layout default.
        if (filterViewModel.getFilterState().getOoiType() == OoiType.CHALLENGE || filterViewModel.getFilterState().getOoiType() == OoiType.IMAGE) {
            ooiSelectionButton.setVisibility(View.GONE);
            viewBinder.findView(com.zendelix.showcase.R.id.text_label).setVisibility(View.GONE);
            viewBinder.findView(com.zendelix.showcase.R.id.divider_ooi_selection).setVisibility(View.GONE);
        } else {
            ooiSelectionButton.setVisibility(View.VISIBLE);
            viewBinder.findView(com.zendelix.showcase.R.id.text_label).setVisibility(View.VISIBLE);
            viewBinder.findView(com.zendelix.showcase.R.id.divider_ooi_selection).setVisibility(View.VISIBLE);
        }
        ooiSelectionButton.setOnClickListener(this::onOoiSelectionClicked);

        return view;
    }

    private boolean onToolbarMenuItemSelected(MenuItem item) {
        if (item.getItemId() == com.zendelix.showcase.R.id.filter_module_menu_reset) {
            // The ooi type is cleared when arguments are missing or the reset flag is true. With
            // newInstance(source, false) the type stays and only the values are reset, because
            // updateCategoryUi clears all filter values and rebuilds the list either way.
            if (getArguments() == null || getArguments().getBoolean(ARG_RESET_FILTER_TYPE)) {
                filterViewModel.getFilterState().setOoiType((OoiType) null);
            }
            // Update category UI
            updateCategoryUi();
            return true;
        }
        return false;
    }

    /**
     * Only the presence of the argument data source gates the call. The applied source comes from
     * toOoiDataSource on the filter state, so it carries every change made on this screen.
     */
    private void onApplyClicked(View view) {
        OoiDataSource ooiDataSource = null;

        if (getArguments() != null) {
            ooiDataSource = getArguments().getParcelable(ARG_OOI_DATA_SOURCE);
        }

        if (applyListener != null && ooiDataSource != null) {
            applyListener.onFilterApplied(this, filterViewModel.getFilterState().toOoiDataSource());
        }
    }

    private void onOoiSelectionClicked(View view) {
        // A selectable type opens the type picker, preselected with the current type or with
        // nothing, with REGION's raw value passed in its own set; the choice arrives in
        // onCategoriesSelected(CategoryPickerFragment, List). A fixed type goes straight to the
        // category tree.
        if (filterViewModel.getFilterState().isOoiTypeSelectable()) {
            OoiType ooiType = null;
            if (filterViewModel.getFilterState().getOoiType() != null) {
                ooiType = filterViewModel.getFilterState().getOoiType();
            }
            final CategoryPickerFragment categoryPickerFragment = CategoryPickerFragment.newInstance(
                    ooiType != null ? CollectionUtils.wrapInSet(ooiType.mRawValue) : null,
                    true,
                    true,
                    new HashSet<>(CollectionUtils.wrap(OoiType.REGION.mRawValue)));
            // The picker replaces the sub module container and goes on the back stack, so popping
            // it fires refreshFiltersIfChanged; nothing is committed while
            // FragmentUtils.isAttached reports false.
            if (FragmentUtils.isAttached(this)) {
                getChildFragmentManager().beginTransaction()
                        .replace(com.zendelix.showcase.R.id.fragment_container_sub_module, categoryPickerFragment)
                        .addToBackStack((String) null)
                        .commit();
            }
        } else {
            showCategoryPicker();
        }
    }

    /**
     * Runs after onCreateView, so ooiSelectionButton and filterItemsWrapper exist here. Labels the
     * selector, builds the first filter list and starts listening for the child back stack,
     * through which category changes made in the tree sub module take effect once it is popped.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The button starts with the choose text and switches to the change text only when a type
        // is already set. In that case its subtext is filled from the stored categories, or from
        // the content type title when there are none.
        ooiSelectionButton.setText(getResources().getString(R.string.choose_category));
        // Check if we have a pre-selected ooi type
        OoiType startOoiType = filterViewModel.getFilterState().getOoiType();
        if (startOoiType != null) {
            ooiSelectionButton.setText(getResources().getString(R.string.change_category));
            showCategoryLabel(startOoiType, CollectionUtils.safe(filterViewModel.getFilterState().getQuery().getCategories()));
        }

        // Rebuild the filter user interface
        rebuildFilters();

        // Rebuild the filters when the child back stack changes and the categories have changed
        getChildFragmentManager().addOnBackStackChangedListener(this::refreshFiltersIfChanged);
    }

    /**
     * Runs on every child back stack change but rebuilds only after onCategoriesSelected(List) has
     * flagged a real difference. Clearing the flag first stops the next pop from rebuilding again.
     */
    private void refreshFiltersIfChanged() {
        if (categoriesChanged) {
            categoriesChanged = false;
            rebuildFilters();
        }
    }

    /**
     * Removes every row, then refills asynchronously. The matching LiveData observer calls
     * buildFilterGroups on its first delivery and removes itself, so later emissions do not append
     * a second copy of the rows.
     */
    private void rebuildFilters() {
        // First, remove all the views
        filterItemsWrapper.removeAllViews();

        // If no OoiType was selected, only allow to filter by everything
        FilterType selectedType = null;
        // FilterType.from may still yield null for a set type; that case and a missing type both
        // take the search settings branch below.
        if (filterViewModel.getFilterState().getOoiType() != null) {
            selectedType = FilterType.from(filterViewModel.getFilterState().getOoiType());
        }

        // Checked after clearing, so a fragment without a context is left with an empty list and
        // starts no load.
        Context context = getContext();
        if (context == null) {
            return;
        }

        // If no filter type could be determined, use the search settings
        if (selectedType == null) {
            // The first search setting of type ALL supplies the filter settings and the loop stops
            // there. The observer detaches after its first call even when the list is null or
            // holds no ALL entry, in which case nothing is built.
            final LiveData<List<SearchSetting>> filterSettings = filterViewModel.getSearchSettings();
            filterSettings.observe(getLifecycleOwner(), new Observer<List<SearchSetting>>() {
                @Override
                public void onChanged(@Nullable List<SearchSetting> searchSettings) {
                    onSearchSettingsLoaded(searchSettings);
                }

                public void onSearchSettingsLoaded(List<SearchSetting> searchSettings) {
                    if (searchSettings != null) {
                        for (SearchSetting searchSetting : searchSettings) {
                            if (searchSetting.getType() == SearchSetting.Type.ALL) {
                                // Continue only with the ALL ooiType
                                buildFilterGroups(searchSetting.getFilterSettings());
                                break;
                            }
                        }
                    }
                    filterSettings.removeObserver(this);
                }
            });
        } else {
            // IMPERIAL is requested only when the formatter's unit system is imperial, METRIC in
            // every other case.
            FilterQuery.QuantityFormat quantityFormat = OoiFormatter.create(getContext()).getUnitSystem() == UnitSystem.IMPERIAL ? FilterQuery.QuantityFormat.IMPERIAL : FilterQuery.QuantityFormat.METRIC;
            // Final copy of selectedType so the anonymous observers below can use it.
            final FilterType filterType = selectedType;
            final LiveData<List<FilterSetting>> filterSettings = filterViewModel.getFilterSettings(selectedType, quantityFormat);
            filterSettings.observe(getLifecycleOwner(), new Observer<List<FilterSetting>>() {
                @Override
                public void onChanged(@Nullable List<FilterSetting> settings) {
                    onFilterSettingsLoaded(settings);
                }

                // Renders the general settings first, then detaches. buildFilterGroups ignores a
                // null list, but the observer still detaches.
                public void onFilterSettingsLoaded(List<FilterSetting> settings) {
                    buildFilterGroups(settings);

                    // Remove the observer after the first result
                    filterSettings.removeObserver(this);

                    Set<String> categories = CollectionUtils.safe(filterViewModel.getFilterState().getQuery().getCategories());

                    // A TOUR filter with exactly one category, while the dms__enabled resource is
                    // false, triggers a second load for that category. Its groups are appended
                    // below the general ones, since buildFilterGroups only adds views. With no
                    // category or several categories, only the general settings are shown.
                    if ((categories.size() == 1) && filterType == FilterType.TOUR && !getResources().getBoolean(R.bool.dms__enabled)) {
                        String category = categories.iterator().next();

                        // Load again with the selected category
                        final LiveData<List<FilterSetting>> categoryFilterSettings = filterViewModel.getFilterSettings(filterType, category, quantityFormat);
                        categoryFilterSettings.observe(getLifecycleOwner(), new Observer<List<FilterSetting>>() {
                            @Override
                            public void onChanged(@Nullable List<FilterSetting> categorySettings) {
                                onFilterSettingsLoaded(categorySettings);
                            }

                            public void onFilterSettingsLoaded(List<FilterSetting> categorySettings) {
                                // Appends the category settings and detaches after the first
                                // delivery, like the outer observer.
                                buildFilterGroups(categorySettings);

                                // Remove the observer after the first result
                                categoryFilterSettings.removeObserver(this);
                            }
                        });
                    }
                }
            });
        }
    }

    private void buildFilterGroups(List<FilterSetting> filterSettings) {
        // A null list does nothing and leaves the loading view visible.
        if (filterSettings == null) {
            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        if (inflater == null) {
            return;
        }
        // hide the loading progress
        loadingState.setVisibility(View.GONE);

        /*
         * Consecutive filter settings with the same group name form one group. A group whose settings are all
         * selects with the same group type and at least 5 values is shown as a selection button opening a sub
         * module, otherwise each setting of the group gets its own item view.
         *
         * Grouped filter settings, e.g.:
         * [
         *    [Duration, UI Group 1],
         *    [Distance UI Group 2],
         *    [Elevation Gain, Difficulty, UI Group ]
         * ]
         */
        List<List<FilterSetting>> groupedFilterSettings = new ArrayList<>();

        // Groups consecutive settings by group name. For names A, A, B, A the result is [[A, A],
        // [B], [A]], because a name that returns after another name starts a new group. A null
        // name never matches the stored one, so each setting without a group name forms a group of
        // its own.
        String lastGroupName = null;
        List<FilterSetting> lastGroup = new ArrayList<>();
        for (FilterSetting loopFilterSetting : filterSettings) {
            String groupName = loopFilterSetting.getUI().getGroup().getName();

            if (lastGroupName == null || !lastGroupName.equals(groupName)) {
                // Insert new filter setting group
                lastGroup = new ArrayList<>();
                groupedFilterSettings.add(lastGroup);
            }
            lastGroup.add(loopFilterSetting);
            lastGroupName = groupName;
        }

        // Iterate over the grouped filter settings and draw the corresponding UI
        String lastGroupTitle = "Initial";
        // The "Initial" title just above is a non-empty start value, so the first group gets the
        // same leading spacer and divider it would get after a titled group. This flag and
        // lastSelectType carry layout decisions from one group into the next.
        boolean lastWasSelectionButton = false;
        FilterUI.Type lastSelectType = null;

        for (List<FilterSetting> filterSettingGroup : groupedFilterSettings) {

            // Reset uiGroup
            List<FilterModuleView> uiGroup = new ArrayList<>();

            // The group title of the first filter setting is used as a label for that group
            final String groupTitle = filterSettingGroup.size() > 0 && filterSettingGroup.get(0).getUI().getGroup().getTitle() != null
                    ? filterSettingGroup.get(0).getUI().getGroup().getTitle() : "";

            // Reset per group so that a date range picker in this group can restore its dates from
            // the query, whatever earlier groups set.
            filterChanged = false;
            // Counts selectable entries: a SELECT setting adds its number of values, and any other
            // UI type adds one. Three SELECT settings with 2, 2 and 1 values in the same group
            // type total 5, so the group becomes a selection button; two with 2 values each total
            // 4, so every setting gets its own row.
            int valueCount = 0;
            boolean allSelect = true;
            FilterUIGroup.Type lastGroupType = null;
            boolean allSameGroupType = true;

            for (FilterSetting filterSettingGroupItem : filterSettingGroup) {
                allSelect = allSelect && filterSettingGroupItem.getUI().getType() == FilterUI.Type.SELECT;

                if (filterSettingGroupItem.getUI().getType() == FilterUI.Type.SELECT) {
                    valueCount += filterSettingGroupItem.getUI().getValues().size();
                } else {
                    valueCount++;
                }

                // The first setting only records the group type and skips the comparison; each
                // later one must match it to keep allSameGroupType true.
                if (lastGroupType == null) {
                    lastGroupType = filterSettingGroupItem.getUI().getGroup().getType();
                    continue;
                }
                allSameGroupType = allSameGroupType && (filterSettingGroupItem.getUI().getGroup().getType() == lastGroupType);
            }

            // The list is registered before it is filled so applyFilterState can find the group by
            // title; untitled groups are not registered.
            if (!groupTitle.isEmpty()) {
                uiGroupsByName.put(groupTitle, uiGroup);
            }

            if (allSameGroupType && allSelect && valueCount >= 5) {
                // A missing context ends the whole pass, not just this group, so later groups are
                // not drawn.
                if (getContext() == null) return;

                // render selection button
                if ((!lastGroupTitle.isEmpty() && !lastWasSelectionButton) || lastSelectType == FilterUI.Type.RANGE_SLIDER) {
                    // A spacer and divider go before the button when the previous group had a
                    // title and was not a button itself, or when the last rendered item was a
                    // range slider. Consecutive buttons are stacked with no separation.
                    addSpacer();
                    addDivider();
                }
                final SelectionButton selectionButton = new SelectionButton(getContext());
                selectionButton.setText(groupTitle);
                selectionButton.setDividerColor(new ColorDrawable(ContextCompat.getColor(getContext(), com.zendelix.showcase.R.color.oa_gray_separator)));
                selectionButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_white));

                // Taken from the first setting; because allSelect holds, lastSelectType becomes
                // SELECT here.
                FilterUIGroup.Type groupType = filterSettingGroup.get(0).getUI().getGroup().getType();
                lastSelectType = filterSettingGroup.get(0).getUI().getType();

                // More than 15 values, e.g. 16, switches the sub module into its many-items mode.
                final boolean manyItems = valueCount > 15;

                // Tree item ids encode "name//value" and subtitles encode
                // "filterType//groupType//invert" as raw values, and onSelectionChanged splits
                // both on "//" to rebuild the parameter. For example, setting difficulty with
                // value easy gives the id difficulty//easy.
                List<TreeItem> treeItems = new ArrayList<>();
                List<String> selection = new ArrayList<>();
                for (FilterSetting filterSettingGroupItem : filterSettingGroup) {
                    // Uses collectSelectedValues, so when nothing is stored a default, inverted or
                    // empty value can still come up checked and appear in the subtext.
                    Set<FilterValue> selectedValues = collectSelectedValues(filterSettingGroupItem);

                    for (FilterValue loopFilterValue : filterSettingGroupItem.getUI().getValues()) {
                        TreeItem treeItem = new TreeItem(loopFilterValue.getTitle(), filterSettingGroupItem.getName() + "//" + loopFilterValue.getValue(),
                                filterSettingGroupItem.getFilter().getType().mRawValue + "//" + groupType.mRawValue + "//" + loopFilterValue.isInvert(), null, -1, null);

                        if (selectedValues.contains(loopFilterValue)) {
                            treeItem.setChecked(true);
                            selection.add(loopFilterValue.getTitle());
                        }
                        treeItems.add(treeItem);
                    }
                }

                // Leaves the subtext as it is when nothing is checked.
                setButtonSubText(selectionButton, selection);

                // A click opens a SelectionFragment over these tree items and remembers this
                // button as pendingSelectionButton.
                selectionButton.setOnClickListener(view -> showSubModuleForGroup(treeItems, groupType, manyItems, groupTitle, selectionButton, view));

                filterItemsWrapper.addView(selectionButton, filterItemsWrapper.getChildCount());

                lastWasSelectionButton = true;
            } else {
                // A titled group gets a label row plus a divider. An untitled group after a titled
                // one gets a spacer and divider, and an untitled group after another untitled one
                // gets no separator.
                if (!groupTitle.isEmpty()) {
                    View viewLabel = inflater.inflate(com.zendelix.showcase.R.layout.view_label, filterItemsWrapper, false);
                    TextView subLabel = viewLabel.findViewById(com.zendelix.showcase.R.id.text_label);
                    subLabel.setText(groupTitle);
                    filterItemsWrapper.addView(viewLabel, filterItemsWrapper.getChildCount());
                    addDivider();
                } else if (!lastGroupTitle.isEmpty()) {
                    addSpacer();
                    addDivider();
                }

                // Iterate over all items from the group and render the user interface
                for (FilterSetting filterSetting : filterSettingGroup) {
                    // Generate unique ids for each item so that we can query them afterwards
                    int uniqueId = View.generateViewId();

                    // Each setting gets a generated id so its wrapper can be found again by id
                    // right after it is added to filterItemsWrapper.
                    View itemView;

                    // A divider follows any range slider, even one that ended the previous group,
                    // because lastSelectType carries over between groups.
                    if (lastSelectType == FilterUI.Type.RANGE_SLIDER) {
                        addDivider();
                    }

                    lastSelectType = filterSetting.getUI().getType();

                    // Render the filter settings based on the group type
                    switch (filterSetting.getUI().getGroup().getType()) {
                        // Single select wrappers get their setting before bindFilterItem runs,
                        // because the handlers read it back from the view. They are also handed
                        // the shared uiGroup list itself, so they see members added after them.
                        case SINGLE_SELECT:
                            itemView = inflater.inflate(com.zendelix.showcase.R.layout.view_filter_module_single_select_wrapper, filterItemsWrapper, false);
                            itemView.setId(uniqueId);
                            filterItemsWrapper.addView(itemView, filterItemsWrapper.getChildCount());

                            FilterModuleSingleSelectWrapper singleSelectWrapper = filterItemsWrapper.findViewById(uniqueId);
                            singleSelectWrapper.setFilterSetting(filterSetting);

                            bindFilterItem(filterSetting, itemView, inflater);

                            // Register each item as a UI item
                            uiGroup.add(singleSelectWrapper);

                            singleSelectWrapper.setUiGroup(uiGroup);

                            break;
                        // Multi select wrappers are registered in uiGroup as well but are not
                        // handed the list.
                        case MULTI_SELECT:
                            itemView = inflater.inflate(com.zendelix.showcase.R.layout.view_filter_module_multi_select_wrapper, filterItemsWrapper, false);
                            itemView.setId(uniqueId);
                            filterItemsWrapper.addView(itemView, filterItemsWrapper.getChildCount());

                            FilterModuleMultiSelectWrapper multiSelectWrapper = filterItemsWrapper.findViewById(uniqueId);
                            multiSelectWrapper.setFilterSetting(filterSetting);

                            bindFilterItem(filterSetting, itemView, inflater);

                            // Register each item as a UI item
                            uiGroup.add(multiSelectWrapper);

                            break;
                        default:
                            // Settings with any other group type are logged and get no view,
                            // although lastSelectType has already been set to their UI type.
                            Logger2.log(getClass().getName(), "Invalid GroupType: " + filterSetting.getUI().getGroup().getType());
                            break;
                    }
                }

                // Lets the next group decide whether a separator goes before a selection button.
                lastWasSelectionButton = false;
            }

            lastGroupTitle = groupTitle;
        }
    }

    private void showSubModuleForGroup(List<TreeItem> treeItems, FilterUIGroup.Type groupType,
                                       final boolean manyItems, String groupTitle, SelectionButton selectionButton, View view) {
        // Single choice follows the group type, and the remaining flags are passed as they stand;
        // the result comes back through onSelectionChanged.
        final SelectionFragment submodule = SelectionFragment.newInstanceWithOptions(treeItems,
                (groupType == FilterUIGroup.Type.SINGLE_SELECT), manyItems, true, false, groupTitle);
        if (FragmentUtils.isAttached(this)) {
            getChildFragmentManager().beginTransaction()
                    .replace(com.zendelix.showcase.R.id.fragment_container_sub_module, submodule)
                    .addToBackStack((String) null)
                    .commit();
        }

        // Recorded even when the transaction is skipped because the fragment is not attached.
        pendingSelectionButton = selectionButton;
    }

    /**
     * Appends a 16dp blank view; requireContext throws when the fragment has no context.
     */
    private void addSpacer() {
        View spacer = new View(getContext());
        filterItemsWrapper.addView(spacer, filterItemsWrapper.getChildCount(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(requireContext(), 16f)));
    }

    /**
     * Appends a 1dp line in the gray separator color at the end of the list, like the spacer.
     */
    private void addDivider() {
        View divider = new View(getContext());
        divider.setBackgroundColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_gray_separator));
        filterItemsWrapper.addView(divider, filterItemsWrapper.getChildCount(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(requireContext(), 1f)));
    }

    /**
     * Fills an inflated wrapper for one setting according to its UI type. itemView must be a
     * FilterModuleView and provide the header and secondary box from the wrapper layouts.
     * Listeners registered here write directly to the filter state's query builder, and a
     * RANGE_SLIDER without values returns early.
     */
    private void bindFilterItem(final FilterSetting filterSetting, final View itemView, final LayoutInflater inflater) {
        final FilterModuleView module = (FilterModuleView) itemView;
        LinearLayout itemHeader = itemView.findViewById(com.zendelix.showcase.R.id.filter_module_item_header);
        LinearLayout secondaryBox = itemView.findViewById(com.zendelix.showcase.R.id.filter_module_secondary_box);
        FilterUIGroup.Type groupType = filterSetting.getUI().getGroup().getType();
        boolean isMultiSelect = groupType == FilterUIGroup.Type.MULTI_SELECT;
        // MULTI_VALUE filters list every value as its own row, while other filter types use one
        // row for the whole setting.
        boolean isMultipleValues = filterSetting.getFilter().getType() == Parameter.Type.MULTI_VALUE;

        // Render the settings depending on their UI type
        switch (filterSetting.getUI().getType()) {
            // Only the label is set for this type; no listener writes to the query.
            case DATE_PICKER: {
                if (filterSetting.getTitle() != null) {
                    TextView itemLabel = itemHeader.findViewById(com.zendelix.showcase.R.id.filter_module_item_label);
                    itemLabel.setText(filterSetting.getTitle() + "Todo");
                }
                break;
            }

            // The label falls back to the group title when the setting has none.
            case DATE_RANGE_PICKER: {
                if (filterSetting.getTitle() != null) {
                    TextView itemLabel = itemHeader.findViewById(com.zendelix.showcase.R.id.filter_module_item_label);
                    itemLabel.setText(filterSetting.getTitle());
                } else if (filterSetting.getUI().getGroup().getTitle() != null) {
                    TextView itemLabel = itemHeader.findViewById(com.zendelix.showcase.R.id.filter_module_item_label);
                    itemLabel.setText(filterSetting.getUI().getGroup().getTitle());
                }

                itemView.findViewById(com.zendelix.showcase.R.id.divider_line_view).setVisibility(View.GONE);

                // Inflated directly into the secondary box, which is why the from and to buttons
                // can be found through itemView.
                inflater.inflate(com.zendelix.showcase.R.layout.view_filter_module_date_range_picker, secondaryBox, true);

                final SelectionButton datePickerFrom = itemView.findViewById(com.zendelix.showcase.R.id.filter_module_item_date_from);
                final SelectionButton datePickerTo = itemView.findViewById(com.zendelix.showcase.R.id.filter_module_item_date_to);

                ColorDrawable transparentDivider = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.oa_white));
                datePickerFrom.setDividerColor(transparentDivider);
                datePickerTo.setDividerColor(transparentDivider);

                // Add reference to the view so that we can receive a result from the date picker
                itemView.setTag(filterSetting.getName());

                // Calendar.set with year, month and day keeps the current time of day, so both
                // bounds carry it.
                Calendar minCal = Calendar.getInstance();

                // lower bound of the date range
                minCal.set(2000, 1, 1);

                Calendar maxCal = Calendar.getInstance();

                // upper bound of the date range, two years after the current year
                maxCal.set(maxCal.get(Calendar.YEAR) + 2, 1, 1);

                // The default from date equals the lower bound, and minDate starts there too;
                // server values and stored ranges may replace them below.
                long defaultFromDate = minCal.getTimeInMillis();
                long maxDate = maxCal.getTimeInMillis();
                // With no stored range, the to picker opens 14 days, in milliseconds, after the
                // from picker's start.
                long defaultToDate = defaultFromDate + TimeUnit.DAYS.toMillis(14);
                long minDate = defaultFromDate;

                try {
                    // The first two values of the filter setting limit the selectable range
                    if (filterSetting.getUI().getValues().size() >= 2) {
                        // The first two server values narrow the bounds and prefill the buttons,
                        // and an empty string leaves that end at its default. A ParseException
                        // skips the rest of the try block, including the restore from the query.
                        String fromCurrentDate = filterSetting.getUI().getValues().get(0).getValue();
                        String toCurrentDate = filterSetting.getUI().getValues().get(1).getValue();

                        // Only set the date if we actually received a date from the server, e.g. 2017-09-21
                        if (!fromCurrentDate.equals("")) {
                            Date date = isoDateFormat.parse(fromCurrentDate);

                            // Set the display text for date from
                            datePickerFrom.setValueText(displayDateFormat.format(date));

                            minDate = date.getTime();
                        }

                        // Only set the date if we actually received a date from the server, e.g. 2017-09-21
                        if (!toCurrentDate.equals("")) {
                            Date dateToValue = isoDateFormat.parse(toCurrentDate);

                            // Set the display text for date to
                            datePickerTo.setValueText(displayDateFormat.format(dateToValue));

                            maxDate = dateToValue.getTime();
                        }
                    }

                    // Initialize the date range picker with the current filter state
                    GetQuery searchQuery = filterViewModel.getFilterState().getQuery();

                    // Stored dates are applied only while filterChanged is still false for this
                    // group. An empty first date, or a null or empty second date, leaves that
                    // button and default untouched, and any restored range marks the module
                    // checked.
                    if (!filterChanged && searchQuery.getStringValue(filterSetting.getName()) != null) {
                        Pair<String, String> dateRange = searchQuery.getStringRange(filterSetting.getName());
                        if (dateRange != null) {
                            if (!dateRange.getFirst().equals("")) {
                                Date date = isoDateFormat.parse(dateRange.getFirst());
                                datePickerFrom.setValueText(displayDateFormat.format(date));
                                defaultFromDate = date.getTime();
                            }

                            if (dateRange.getSecond() != null && !dateRange.getSecond().equals("")) {
                                Date date = isoDateFormat.parse(dateRange.getSecond());
                                datePickerTo.setValueText(displayDateFormat.format(date));
                                defaultToDate = date.getTime();
                            }

                            // Flag that the filter has changes
                            filterChanged = true;

                            // Update the toggle button
                            module.setChecked(true);
                        } else {
                            // Reached when a stored value exists but cannot be read as a range.
                            Logger2.log(getClass().getName(), "Error while parsing the provided selected dates " + "in date range picker: " + searchQuery.getStringValue(filterSetting.getName()));
                        }
                    }
                } catch (ParseException e) {
                    Logger2.log(getClass().getName(), "Error while parsing the provided dates in date range picker.");
                }

                // Final copies so the anonymous click listeners below can capture the computed
                // bounds.
                final long initialMinDate = minDate;
                final long initialMaxDate = maxDate;
                final long initialFromDate = defaultFromDate;
                final long initialToDate = defaultToDate;

                datePickerFrom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item is found again by its tag, so the bounds come from the button
                        // texts as they stand at click time.
                        View v = filterItemsWrapper.findViewWithTag(filterSetting.getName());
                        SelectionButton toDate = v.findViewById(com.zendelix.showcase.R.id.filter_module_item_date_to);
                        SelectionButton fromDate = v.findViewById(com.zendelix.showcase.R.id.filter_module_item_date_from);

                        long selectedDate = initialFromDate;
                        // Long.MAX_VALUE means no to date has been chosen, so Math.min below falls
                        // back to initialMaxDate; otherwise the from date cannot go past the
                        // chosen to date.
                        long upperBound = Long.MAX_VALUE;

                        try {
                            // the selected to date limits the from date
                            String toDateString = toDate.getValueText();
                            if (toDateString != null && !toDateString.equals("")) {
                                upperBound = displayDateFormat.parse(toDateString).getTime();
                            }

                            String fromDateString = fromDate.getValueText();
                            if (fromDateString != null && !fromDateString.equals("")) {
                                selectedDate = displayDateFormat.parse(fromDateString).getTime();
                            }
                        } catch (ParseException e) {
                            Logger2.log(getClass().getName(), "Error while parsing the to date in date range picker.");
                        }

                        // show dialog
                        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(selectedDate, initialMinDate, Math.min(upperBound, initialMaxDate));
                        // The dialog tag is the setting name plus "_from"; onDateSelected strips
                        // that suffix to find this item and its from button.
                        FilterModuleFragment.this.showDialog(datePickerDialog, filterSetting.getName() + "_from");
                    }
                });

                datePickerTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        View v = filterItemsWrapper.findViewWithTag(filterSetting.getName());
                        SelectionButton fromDate = v.findViewById(com.zendelix.showcase.R.id.filter_module_item_date_from);
                        SelectionButton toDate = v.findViewById(com.zendelix.showcase.R.id.filter_module_item_date_to);

                        long selectedDate = initialToDate;
                        // Zero means no from date has been chosen, so Math.max below falls back to
                        // initialMinDate; otherwise the to date cannot go before the chosen from
                        // date.
                        long lowerBound = 0;

                        try {
                            // the selected from date limits the to date
                            String fromDateString = fromDate.getValueText();
                            if (fromDateString != null && !fromDateString.equals("")) {
                                lowerBound = displayDateFormat.parse(fromDateString).getTime();
                            }

                            String toDateString = toDate.getValueText();
                            if (toDateString != null && !toDateString.equals("")) {
                                selectedDate = displayDateFormat.parse(toDateString).getTime();
                            }
                        } catch (ParseException e) {
                            Logger2.log(getClass().getName(), "Error while parsing the from date in date range picker.");
                        }

                        // show dialog
                        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(selectedDate, Math.max(lowerBound, initialMinDate), initialMaxDate);
                        // Tagged with the "_to" suffix, so onDateSelected fills the to button.
                        FilterModuleFragment.this.showDialog(datePickerDialog, filterSetting.getName() + "_to");
                    }
                });

                // Tapping the row itself toggles it and writes or removes the date range through
                // onDateItemClicked.
                itemView.setOnClickListener(this::onDateItemClicked);

                break;
            }
            case SELECT: {
                // For MULTI_VALUE, every server value becomes a child row: checkbox rows for multi
                // select and radio rows for single select. The header and divider are hidden
                // because the rows carry their own labels.
                if (isMultipleValues) {
                    // Hide the header
                    itemHeader.setVisibility(View.GONE);
                    // Hide the divider
                    itemView.findViewById(com.zendelix.showcase.R.id.divider_line_view).setVisibility(View.GONE);

                    // Add all the search items and bind data
                    Set<FilterValue> selectedValues = collectSelectedValues(filterSetting);

                    // We started with no filter values, start with off
                    filterChanged = !selectedValues.isEmpty();

                    // Each filter value retrieved from the server is displayed here
                    for (final FilterValue filterValue : filterSetting.getUI().getValues()) {
                        // Each row is tagged with its value string and given a generated id.
                        // filterChanged above is true whenever collectSelectedValues found
                        // anything, including a default value.
                        final int id = View.generateViewId();
                        final View addedView;
                        if (isMultiSelect) {
                            addedView = inflater.inflate(com.zendelix.showcase.R.layout.view_filter_module_multi_select_item, secondaryBox, false);
                            CheckBox checkBox = addedView.findViewById(com.zendelix.showcase.R.id.filter_module_item_checkbox);
                            if (selectedValues.contains(filterValue)) {
                                ((CheckBox) addedView.findViewById(com.zendelix.showcase.R.id.filter_module_item_checkbox)).setChecked(true);
                            }
                            // Checking the box adds or removes this value through
                            // onMultiValueChecked, and a tap on the row flips the box, which goes
                            // through the same listener.
                            checkBox.setOnCheckedChangeListener((buttonView, isChecked1) -> onMultiValueChecked(filterValue, filterSetting, buttonView, isChecked1));
                            addedView.setOnClickListener(view -> toggleCheckBox(checkBox, view));
                            module.addChildItem(addedView);
                        } else {
                            addedView = inflater.inflate(com.zendelix.showcase.R.layout.view_filter_module_single_select_item, secondaryBox, false);
                            if (selectedValues.contains(filterValue)) {
                                RadioButton radioButton = addedView.findViewById(com.zendelix.showcase.R.id.filter_module_item_radio_button);
                                radioButton.setChecked(true);
                            }

                            // Register the view to the single select wrapper
                            addedView.setOnClickListener(view -> onSingleSelectItemClicked(itemView, filterValue, filterSetting, view));
                            // A row click goes to onSingleSelectItemClicked, which lets the
                            // wrapper update its radios before the state is read.
                            module.addChildItem(addedView);
                        }

                        addedView.setTag(filterValue.getValue());
                        addedView.setId(id);
                        secondaryBox.addView(addedView);

                        // Each value row is followed by a divider line inflated straight into the
                        // box.
                        inflater.inflate(com.zendelix.showcase.R.layout.view_divider_line, secondaryBox, true);

                        if (filterValue.getTitle() != null) {
                            TextView itemLabel = addedView.findViewById(com.zendelix.showcase.R.id.filter_module_item_label);
                            itemLabel.setText(filterValue.getTitle());
                        }
                    }
                } else {
                    // Settings that are not MULTI_VALUE use one row for the whole setting, labeled
                    // with its title.
                    if (filterSetting.getTitle() != null) {
                        TextView itemLabel = itemHeader.findViewById(com.zendelix.showcase.R.id.filter_module_item_label);
                        itemLabel.setText(filterSetting.getTitle());
                    }

                    GetQuery searchQuery = filterViewModel.getFilterState().getQuery();
                    String value = searchQuery.getStringValue(filterSetting.getName());
                    // A stored value marks the row checked. For single select, SINGLE_VALUE and
                    // BOOL compare it with the first value, and RANGE compares the stored range
                    // with the first two values; for multi select, any stored value counts. Values
                    // 0 and 10 with stored range (0, 10) are checked, while (0, 20) is not.
                    if (value != null) {
                        boolean itemChecked = false;
                        if (!isMultiSelect) {
                            switch (filterSetting.getFilter().getType()) {
                                case SINGLE_VALUE:
                                case BOOL:
                                    itemChecked = filterSetting.getUI().getValues().get(0).getValue().equals(value);
                                    break;
                                case RANGE:
                                    Pair<String, String> range = searchQuery.getStringRange(filterSetting.getName());
                                    itemChecked = filterSetting.getUI().getValues().get(0).getValue().equals(range.getFirst())
                                            && filterSetting.getUI().getValues().get(1).getValue().equals(range.getSecond());
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            itemChecked = true;
                        }
                        if (itemChecked) {
                            module.setChecked(true);
                            // Flag that the filter has changes
                            filterChanged = true;
                        }
                    }

                    // Multi select rows get a checkbox listener that writes through
                    // onSingleFilterChecked; single select rows rely on the click handler below.
                    if (isMultiSelect) {
                        CheckBox checkBox = itemView.findViewById(com.zendelix.showcase.R.id.filter_module_item_checkbox);
                        checkBox.setOnCheckedChangeListener((buttonView, isChecked12) -> onSingleFilterChecked(filterSetting, buttonView, isChecked12));
                    }

                    // Every row toggles on click; for single select, applyFilterItemState also
                    // writes the new state to the query.
                    itemView.setOnClickListener(view -> applyFilterItemState(isMultiSelect, filterSetting, view));
                }

                break;
            }
            case VALUE_SLIDER: {
                if (filterSetting.getTitle() != null) {
                    TextView itemLabel = itemHeader.findViewById(com.zendelix.showcase.R.id.filter_module_item_label);
                    itemLabel.setText(filterSetting.getTitle());
                }

                inflater.inflate(com.zendelix.showcase.R.layout.view_filter_module_value_slider, secondaryBox, true);

                SeekBar singleSlider = secondaryBox.findViewById(com.zendelix.showcase.R.id.filter_module_item_value_slider);
                // Slider positions are value indices, so 4 values give positions 0 to 3.
                singleSlider.setMax(filterSetting.getUI().getValues().size() - 1);

                // The first value found selected sets the position; with none, the slider keeps
                // its initial position.
                Set<FilterValue> selectedValues = collectSelectedValues(filterSetting);
                if (!selectedValues.isEmpty()) {
                    for (int i = 0; i < filterSetting.getUI().getValues().size(); i++) {
                        if (selectedValues.contains(filterSetting.getUI().getValues().get(i))) {
                            singleSlider.setProgress(i);
                            break;
                        }
                    }
                }

                // A UI title containing {0} is shown with {0} replaced by the title of the value
                // under the thumb, and only when that title is not null.
                final boolean useDynamicPlaceholder = filterSetting.getUI().getTitle() != null && filterSetting.getUI().getTitle().contains("{0}");
                if (useDynamicPlaceholder && filterSetting.getUI().getValues().get(singleSlider.getProgress()).getTitle() != null) {
                    TextView itemLabel = itemHeader.findViewById(com.zendelix.showcase.R.id.filter_module_item_value);
                    itemLabel.setText(filterSetting.getUI().getTitle().replace("{0}", filterSetting.getUI().getValues().get(singleSlider.getProgress()).getTitle()));
                }

                // The listener is attached after the initial setProgress, so restoring the
                // position does not write to the query. Every later change stores the value at the
                // new index with set.
                singleSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (useDynamicPlaceholder && filterSetting.getUI().getValues().get(progress).getTitle() != null) {
                            TextView itemLabel = itemHeader.findViewById(com.zendelix.showcase.R.id.filter_module_item_value);
                            itemLabel.setText(filterSetting.getUI().getTitle().replace("{0}", filterSetting.getUI().getValues().get(progress).getTitle()));
                        }

                        filterViewModel.getFilterState().getQueryBuilder().set(filterSetting.getName(), filterSetting.getUI().getValues().get(progress).getValue());
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No-op
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No-op
                    }
                });
                break;
            }
            // Without values there is nothing to map the ticks to, so the whole method returns
            // before any label or bar is added.
            case RANGE_SLIDER: {
                // Skip the range slider
                if (filterSetting.getUI().getValues() == null) return;

                if (filterSetting.getTitle() != null) {
                    TextView itemLabel = itemHeader.findViewById(com.zendelix.showcase.R.id.filter_module_item_label);
                    itemLabel.setText(filterSetting.getTitle());
                }

                secondaryBox.addView(inflater.inflate(com.zendelix.showcase.R.layout.view_filter_module_range_slider, secondaryBox, false));

                final RangeBar rangeBar = secondaryBox.findViewById(com.zendelix.showcase.R.id.filter_module_range_bar);
                // One tick per value, so thumb indices address the values list directly.
                rangeBar.setTickCount(filterSetting.getUI().getValues().size());

                Context context = getContext();
                // The bar is turned 180 degrees when the is_right_to_left resource is true.
                if (context.getResources().getBoolean(R.bool.is_right_to_left)) {
                    rangeBar.setRotation(180.f);
                }

                // initialize the range slider with the current filter state
                GetQuery searchQuery = filterViewModel.getFilterState().getQuery();
                if (searchQuery.getStringValue(filterSetting.getName()) != null) {
                    // Thumbs start at the full span and move only where a stored bound equals a
                    // value, so an unmatched bound keeps its end. Values 1, 2, 3, 4 with stored
                    // range (2, 4) give indices 1 and 3.
                    int leftIndex = 0;
                    int rightIndex = filterSetting.getUI().getValues().size() - 1;

                    Pair<String, String> range = null;

                    // Activity scale filters keep one range per difficulties group id and read it
                    // from a map keyed by that id; other filters store a plain range.
                    if (filterSetting.getFilter().getDataType() == Filter.DataType.ACTIVITY_SCALE) {
                        Map<String, Pair<String, String>> values = filterViewModel.getFilterState().getQuery().getActivityScaleValues(filterSetting.getName());
                        if (values != null) {
                            range = values.get(filterSetting.getFilter().getDifficultiesGroupId());
                        }
                    } else {
                        range = searchQuery.getStringRange(filterSetting.getName());
                    }

                    if (range != null) {
                        for (int i = 0; i < filterSetting.getUI().getValues().size(); ++i) {
                            if (filterSetting.getUI().getValues().get(i).getValue().equals(range.getFirst())) {
                                leftIndex = i;
                            }
                            if (filterSetting.getUI().getValues().get(i).getValue().equals(range.getSecond())) {
                                rightIndex = i;
                            }
                        }
                        rangeBar.setThumbIndices(leftIndex, rightIndex);
                    } else {
                        // Reached when a stored value exists but no range could be read from it.
                        Logger2.log(getClass().getName(), "There was an error trying to get the range out of: " + searchQuery.getStringValue(filterSetting.getName()));
                    }
                }

                // Both {0} and {1} must be present, and both thumb values need titles, before the
                // label is rewritten.
                final boolean useDynamicPlaceholder = filterSetting.getUI().getTitle() != null && filterSetting.getUI().getTitle().contains("{0}") && filterSetting.getUI().getTitle().contains("{1}");
                if (useDynamicPlaceholder && filterSetting.getUI().getValues().get(rangeBar.getLeftIndex()).getTitle() != null && filterSetting.getUI().getValues().get(rangeBar.getRightIndex()).getTitle() != null) {
                    TextView itemLabel = itemHeader.findViewById(com.zendelix.showcase.R.id.filter_module_item_value);
                    itemLabel.setText(filterSetting.getUI().getTitle().replace("{0}", filterSetting.getUI().getValues().get(rangeBar.getLeftIndex()).getTitle()).replace("{1}", filterSetting.getUI().getValues().get(rangeBar.getRightIndex()).getTitle()));
                }

                // Attached after setThumbIndices, so restoring the thumbs does not write to the
                // query.
                rangeBar.setOnRangeBarChangeListener((bar, left, right) -> onRangeChanged(filterSetting, itemHeader, bar, left, right));
                break;
            }
            default:
                Logger2.log(getClass().getName(), "Unknown UI render type for server provided filter setting!");
                break;
        }
    }

    /**
     * Writes a single-row setting from its checkbox. SINGLE_VALUE and BOOL store the first value
     * when isChecked differs from its invert flag and remove the parameter otherwise, so an
     * inverted value is stored when unchecked. RANGE stores the first two values as bounds when
     * checked. Other filter types leave the query unchanged.
     */
    private void onSingleFilterChecked(final FilterSetting filterSetting, CompoundButton button, boolean isChecked) {
        // Add the filterItem if checked, otherwise remove it from the filter
        String parameterName = filterSetting.getName();

        FilterValue value = null;
        switch (filterSetting.getFilter().getType()) {
            case SINGLE_VALUE:
            case BOOL:
                if (filterSetting.getUI().getValues().size() > 0) {
                    value = filterSetting.getUI().getValues().get(0);
                }
                if (value != null) {
                    if (value.isInvert() != isChecked) {
                        filterViewModel.getFilterState().getQueryBuilder().set(parameterName, value.getValue());
                        filterChanged = true;
                    } else {
                        // Remove the argument from the filter query
                        filterViewModel.getFilterState().getQueryBuilder().remove(parameterName);
                    }
                }

                break;
            case RANGE:
                FilterValue fromValue = null;
                if (filterSetting.getUI().getValues().size() > 0) {
                    fromValue = filterSetting.getUI().getValues().get(0);
                }
                if (filterSetting.getUI().getValues().size() > 1) {
                    value = filterSetting.getUI().getValues().get(1);
                }

                if (fromValue != null && value != null) {
                    if (isChecked) {
                        filterViewModel.getFilterState().getQueryBuilder().set(parameterName, fromValue.getValue(), value.getValue());
                        filterChanged = true;
                    } else {
                        // Remove the argument from the filter query
                        filterViewModel.getFilterState().getQueryBuilder().remove(parameterName);
                    }
                }
                break;
            default:
                break;
        }

        // Marks the filter as changed after every call, whichever branch ran.
        filterChanged = true;
    }

    /**
     * The view is toggled first, so getState below reports the new state. For multi select, no
     * query write happens in this method.
     */
    private void applyFilterItemState(final boolean isMultiSelect, final FilterSetting filterSetting, final View view) {

        // The parameter name and filter type come from the view's setting, while the values come
        // from the setting bound with the listener.
        final FilterSetting setting = ((FilterModuleView) view).getFilterSetting();
        ((FilterModuleView) view).toggle();

        if (!isMultiSelect) {
            // Add the filterItem if checked, otherwise remove it from the filter
            String parameterName = setting.getName();

            FilterValue value = null;
            switch (setting.getFilter().getType()) {
                case SINGLE_VALUE:
                case BOOL:
                    if (filterSetting.getUI().getValues().size() > 0) {
                        value = filterSetting.getUI().getValues().get(0);
                    }
                    if (value != null) {
                        // Same invert rule as onSingleFilterChecked, using the view's new state:
                        // with invert false, turning on stores the value and turning off removes
                        // it.
                        if (value.isInvert() != ((FilterModuleView) view).getState()) {
                            filterViewModel.getFilterState().getQueryBuilder().set(parameterName, value.getValue());
                            filterChanged = true;
                        } else {
                            // Remove the argument from the filter query
                            filterViewModel.getFilterState().getQueryBuilder().remove(parameterName);
                        }
                    }

                    break;
                case RANGE:
                    FilterValue fromValue = null;
                    if (filterSetting.getUI().getValues().size() > 0) {
                        fromValue = filterSetting.getUI().getValues().get(0);
                    }
                    if (filterSetting.getUI().getValues().size() > 1) {
                        value = filterSetting.getUI().getValues().get(1);
                    }

                    if (fromValue != null && value != null) {
                        // Turning a RANGE row on stores both bounds; turning it off removes the
                        // parameter.
                        if (((FilterModuleView) view).getState()) {
                            filterViewModel.getFilterState().getQueryBuilder().set(parameterName, fromValue.getValue(), value.getValue());
                            filterChanged = true;
                        } else {
                            // Remove the argument from the filter query
                            filterViewModel.getFilterState().getQueryBuilder().remove(parameterName);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds or removes one value of a multi-value parameter; an inverted value is added when
     * unchecked and removed when checked.
     */
    private void onMultiValueChecked(FilterValue filterValue, FilterSetting filterSetting, CompoundButton buttonView, boolean isChecked) {
        if (filterValue.isInvert() != isChecked) {
            filterViewModel.getFilterState().getQueryBuilder().addMultiValueParameterValue(filterSetting.getName(), filterValue.getValue());
        } else {
            filterViewModel.getFilterState().getQueryBuilder().removeMultiValueParameterValue(filterSetting.getName(), filterValue.getValue());
        }
    }

    /**
     * The row's checkbox is set to the opposite of checkBox, and setChecked fires the change
     * listener, so the query update happens in onMultiValueChecked.
     */
    private static void toggleCheckBox(CheckBox checkBox, View view) {
        CheckBox cb = view.findViewById(com.zendelix.showcase.R.id.filter_module_item_checkbox);
        cb.setChecked(!checkBox.isChecked());
    }

    /**
     * The wrapper handles the click first, so the radio state read next is already updated.
     */
    private void onSingleSelectItemClicked(final View itemView, final FilterValue filterValue, final FilterSetting filterSetting, final View view) {
        ((FilterModuleSingleSelectWrapper) itemView).onChildItemClick(view);

        final RadioButton radioButton = view.findViewById(com.zendelix.showcase.R.id.filter_module_item_radio_button);

        // The parameter is cleared before this value is added, so the single select keeps just the
        // clicked value.
        if (filterValue.isInvert() != radioButton.isChecked()) {
            // Remove the previous filter and set the current state
            filterViewModel.getFilterState().getQueryBuilder().remove(filterSetting.getName());
            filterViewModel.getFilterState().getQueryBuilder().addMultiValueParameterValue(filterSetting.getName(), filterValue.getValue());
        } else {
            filterViewModel.getFilterState().getQueryBuilder().remove(filterSetting.getName());
        }
    }

    /**
     * Toggles the row, then passes the negated new state to applyFilterState as isUnchecked.
     */
    private void onDateItemClicked(View view) {
        FilterModuleView module = (FilterModuleView) view;
        module.toggle();

        applyFilterState(module, !module.getState());
    }

    /**
     * Updates the label, then writes the range. Selecting the whole span removes the parameter:
     * with 5 values, left 0 and right 4 remove it, while left 1 and right 4 store values 1 and 4
     * as bounds. Activity scale filters use the per-difficulties-group add and remove calls
     * instead.
     */
    private void onRangeChanged(final FilterSetting filterSetting, final LinearLayout itemHeader, RangeBar rangeBar, int left, int right) {
        final boolean useDynamicPlaceholder = filterSetting.getUI().getTitle() != null && filterSetting.getUI().getTitle().contains("{0}") && filterSetting.getUI().getTitle().contains("{1}");
        if (useDynamicPlaceholder && filterSetting.getUI().getValues().get(left).getTitle() != null && filterSetting.getUI().getValues().get(right).getTitle() != null) {
            TextView itemLabel = itemHeader.findViewById(com.zendelix.showcase.R.id.filter_module_item_value);
            itemLabel.setText(filterSetting.getUI().getTitle().replace("{0}", filterSetting.getUI().getValues().get(left).getTitle()).replace("{1}", filterSetting.getUI().getValues().get(right).getTitle()));
        }

        if (left == 0 && right == filterSetting.getUI().getValues().size() - 1) {
            // The full range is selected, so remove the filter from the search request
            if (filterSetting.getFilter().getDataType() == Filter.DataType.ACTIVITY_SCALE) {
                filterViewModel.getFilterState().getQueryBuilder().removeActivityScaleParameterValue(filterSetting.getName(), filterSetting.getFilter().getDifficultiesGroupId());
            } else {
                filterViewModel.getFilterState().getQueryBuilder().remove(filterSetting.getName());
            }
        } else {
            if (filterSetting.getFilter().getDataType() == Filter.DataType.ACTIVITY_SCALE) {
                filterViewModel.getFilterState().getQueryBuilder().addActivityScaleParameterValue(filterSetting.getName(), filterSetting.getFilter().getDifficultiesGroupId(), filterSetting.getUI().getValues().get(left).getValue(), filterSetting.getUI().getValues().get(right).getValue());
            } else {
                filterViewModel.getFilterState().getQueryBuilder().set(filterSetting.getName(), filterSetting.getUI().getValues().get(left).getValue(), filterSetting.getUI().getValues().get(right).getValue());
            }
        }
    }

    /**
     * Display the category picker if an appropriate OoiType was set
     */
    private void showCategoryPicker() {
        // Returns without doing anything while the fragment is detached.
        if (!FragmentUtils.isAttached(this)) {
            return;
        }

        OoiType ooiType = null;
        if (filterViewModel.getFilterState().getOoiType() != null) {
            ooiType = filterViewModel.getFilterState().getOoiType();
        }

        // Reached when the selector was used without a type; nothing opens.
        if (ooiType == null) {
            Logger2.log(getClass().getName(), "The category button should not be enabled in this state!");
            return;
        }

        // Categories are only provided for some types
        if (CategoryPickerType.CategoryTreeKind.from(ooiType) != null) {
            // Types with a category tree kind open the multi-select tree at once, preselected with
            // the stored categories; types without one open nothing.
            final CategoryTreeFragment submodule = CategoryTreeFragment.builder()
                    .setModuleTitle(getResources().getString(R.string.categories))
                    .setPreselectedItems(filterViewModel.getFilterState().getQuery().getCategories())
                    .setSingleSelect(false)
                    .setShowAllInElements(true)
                    .setShowAssumeButton(true)
                    .build();
            getChildFragmentManager().beginTransaction()
                    .replace(com.zendelix.showcase.R.id.fragment_container_sub_module, submodule)
                    .addToBackStack((String) null)
                    .commit();

            // The observer stays registered until a non-null tree arrives, then hands it to the
            // sub module that is already showing and detaches.
            final LiveData<CategoryTree> categoryResult = filterViewModel.getCategoryTree(ooiType);
            categoryResult.observe(getLifecycleOwner(), new Observer<CategoryTree>() {
                @Override
                public void onChanged(@Nullable CategoryTree categoryTree) {
                    onTreeLoaded(categoryTree);
                }

                public void onTreeLoaded(CategoryTree data) {
                    if (data != null) {
                        submodule.setCategoryTree(data);
                        categoryResult.removeObserver(this);
                    }
                }
            });
        }
    }

    /**
     * Accepts exactly one non-null type that SearchType can map; anything else, including an empty
     * list, clears the type. A type with a category tree kind goes on to the category tree.
     */
    @Override
    public void onCategoriesSelected(CategoryPickerFragment fragment, List<OoiType> ooiTypes) {
        OoiType old = filterViewModel.getFilterState().getOoiType();

        if ((ooiTypes == null) || (ooiTypes.size() != 1) || (ooiTypes.get(0) == null) || (SearchType.from(ooiTypes.get(0)) == null)) {
            filterViewModel.getFilterState().setOoiType((OoiType) null);
        } else {
            filterViewModel.getFilterState().setOoiType(ooiTypes.get(0));
            if (CategoryPickerType.CategoryTreeKind.from(ooiTypes.get(0)) != null) {
                showCategoryPicker();
            }
        }

        // Only a different type clears values and rebuilds, so picking the same type again keeps
        // the current filter values.
        if (old != filterViewModel.getFilterState().getOoiType()) {
            updateCategoryUi();
        }
    }

    private void updateCategoryUi() {
        // The change text and the type label are used only for a selectable, set type; otherwise
        // the button shows the choose text with an empty subtext.
        if (filterViewModel.getFilterState().isOoiTypeSelectable() && filterViewModel.getFilterState().getOoiType() != null) {
            ooiSelectionButton.setText(getResources().getString(R.string.change_category));

            showCategoryLabel(filterViewModel.getFilterState().getOoiType(), null);
        } else {
            ooiSelectionButton.setText(getResources().getString(R.string.choose_category));
            ooiSelectionButton.setSubText("");
        }
        // Values are cleared before the rebuild, so the widgets are restored from an empty query
        // rather than from values of the previous type.
        filterViewModel.getFilterState().clearFilterValues();
        rebuildFilters();
    }

    /**
     * Stores the chosen category ids immediately and updates the subtext, but defers the rebuild
     * to the back stack listener through categoriesChanged.
     */
    @Override
    public void onCategoriesSelected(List<CategoryTree> categories) {
        Set<String> oldCategories = CollectionUtils.safe(filterViewModel.getFilterState().getQuery().getCategories());

        Set<String> newCategories = CollectionUtils.asIdSet(categories);
        filterViewModel.getFilterState().getQueryBuilder().categories(newCategories);

        // With no categories, the subtext falls back to the type's content type title, or to empty
        // text when no type is set; otherwise it lists the category titles separated by ", ".
        if (categories.isEmpty()) {
            OoiType ooiType = filterViewModel.getFilterState().getOoiType();
            if (ooiType != null) {
                showCategoryLabel(ooiType, null);
            } else {
                ooiSelectionButton.setSubText("");
            }
        } else {
            ooiSelectionButton.setText(getResources().getString(R.string.change_category));
            ooiSelectionButton.setSubText(UriBuilder.joinTokens(", ", categories, Category::getTitle));
        }
        // A set comparison, so the same ids in another order do not count as a change.
        categoriesChanged = !oldCategories.equals(newCategories);
    }

    /**
     * Takes category titles from the type's category tree when categories are given, or the
     * content type title when none are and the type is selectable. A null type leaves the button
     * untouched.
     */
    private void showCategoryLabel(OoiType type, Set<String> categories) {
        if (type == null) {
            return;
        }

        if (categories == null || categories.isEmpty()) {
            // If no specific category selection is set try to find the content type
            if (filterViewModel.getFilterState().isOoiTypeSelectable()) {
                LiveDataUtils.observe(filterViewModel.getContentTypes(), getLifecycleOwner(),
                        contentTypes -> showContentTypeLabel(type, contentTypes));
            }
            return;
        }

        // Fetch category tree
        LiveDataUtils.observe(filterViewModel.getCategoryTree(type), getLifecycleOwner(),
                categoryTree -> showSelectedCategories(categories, categoryTree));
    }

    /**
     * A null tree leaves the subtext as it is.
     */
    private void showSelectedCategories(Set<String> categories, CategoryTree categoryTree) {
        if (categoryTree != null) {
            // From the "full" tree, find the categories from the search query
            List<Category> filteredCategories = CategoryTreeExtensionsKt.findCategories(categoryTree, categories);
            // The titles of the stored categories found in the tree, joined with ", ".
            ooiSelectionButton.setSubText(UriBuilder.joinTokens(", ", filteredCategories, Category::getTitle));
        }
    }

    /**
     * The subtext changes only when a matching content type was found.
     */
    private void showContentTypeLabel(OoiType type, List<ContentType> contentTypes) {
        String contentTypeTitle = findContentTypeTitle(type, contentTypes);
        if (contentTypeTitle != null) {
            ooiSelectionButton.setSubText(contentTypeTitle);
        }
    }

    /**
     * Returns the title of the first content type whose name equals the type, or null when either
     * argument is null or nothing matches.
     */
    @Nullable
    private String findContentTypeTitle(OoiType type, List<ContentType> contentTypes) {
        if (type != null && contentTypes != null) {
            for (ContentType contentType : contentTypes) {
                if (contentType.getName() == type) {
                    return contentType.getTitle();
                }
            }
        }
        return null;
    }

    @Override
    public void onDateSelected(DatePickerDialog dialog, long dateInMillis) {
        String tag = dialog.getTag();

        // Dialogs without a tag are ignored.
        if (tag != null && !tag.equals("")) {
            View itemView;
            SelectionButton field = null;

            // The tag is the setting name plus "_from", "_to" or "_select". Stripping the suffix
            // gives the tag of the item view, and the suffix picks which button receives the
            // formatted date.
            if (tag.endsWith("_from")) {
                itemView = filterItemsWrapper.findViewWithTag(tag.replace("_from", ""));
                field = itemView.findViewById(com.zendelix.showcase.R.id.filter_module_item_date_from);
            } else if (tag.endsWith("_to")) {
                itemView = filterItemsWrapper.findViewWithTag(tag.replace("_to", ""));
                field = itemView.findViewById(com.zendelix.showcase.R.id.filter_module_item_date_to);
            } else if (tag.endsWith("_select")) {
                itemView = filterItemsWrapper.findViewWithTag(tag.replace("_select", ""));
                field = itemView.findViewById(com.zendelix.showcase.R.id.filter_module_item_date_select);
            } else {
                Logger2.log(getClass().getName(), "An error occurred while receiving an onSelectedDateChanged event!");
                itemView = null;
            }

            // An unknown suffix leaves both field and itemView null, so nothing is changed.
            if (field != null) {
                field.setValueText(displayDateFormat.format(dateInMillis));
            }

            if (itemView != null) {
                FilterModuleView module = (FilterModuleView) itemView;
                // The module is marked checked before applyFilterState, which receives the
                // negation of the state after checking.
                module.setChecked(true);

                // Apply the filter state
                applyFilterState(module, !module.getState());
            }
        }
    }

    /**
     * Writes or removes the date range of a wrapper view. When it is on and belongs to a single
     * select group, the parameters of every module registered under the same group title are
     * removed first, this one included, so only this range remains.
     */
    private void applyFilterState(FilterModuleView view, boolean isUnchecked) {
        FilterSetting filterSetting = view.getFilterSetting();
        LinearLayout filterWrapper = (LinearLayout) view;
        // Remove the filter range if unchecked, otherwise add it to the filter
        String parameterName = filterSetting.getName();
        if (isUnchecked) {
            // Remove the argument from the filter query
            filterViewModel.getFilterState().getQueryBuilder().remove(parameterName);
        } else {
            if (view.getFilterSetting().getUI().getGroup().getType() == FilterUIGroup.Type.SINGLE_SELECT) {
                final List<FilterModuleView> modules = uiGroupsByName.get(view.getFilterSetting().getUI().getGroup().getTitle());
                if (modules != null) {
                    for (FilterModuleView module : modules) {
                        filterViewModel.getFilterState().getQueryBuilder().remove(module.getFilterSetting().getName());
                    }
                }
            }

            try {
                SelectionButton fromButton = filterWrapper.findViewById(com.zendelix.showcase.R.id.filter_module_item_date_from);
                SelectionButton toButton = filterWrapper.findViewById(com.zendelix.showcase.R.id.filter_module_item_date_to);
                String from = fromButton.getValueText();
                String to = toButton.getValueText();

                // Convert to ISO date format
                if (from != null && !from.equals("")) {
                    // Converts the display text back to ISO form, e.g. the text shown for 21
                    // September 2017 becomes 2017-09-21; a null or empty end is passed on
                    // unchanged.
                    from = isoDateFormat.format(displayDateFormat.parse(from));
                }

                if (to != null && !to.equals("")) {
                    to = isoDateFormat.format(displayDateFormat.parse(to));
                }

                // On a ParseException, set is skipped and the error is only logged.
                filterViewModel.getFilterState().getQueryBuilder().set(parameterName, from, to);
            } catch (ParseException e) {
                Logger2.log(getClass().getName(), "Error parsing the dates of the date range picker!");
            }
        }
    }

    /**
     * Handles a tap in a group sub module by decoding the parameter from the tree item encoded in
     * buildFilterGroups, writing it to the query and refreshing the button subtext.
     */
    @Override
    public void onSelectionChanged(SelectionFragment fragment, TreeItem selectedItem,
                                   boolean shouldAddToSelection, List<TreeItem> otherSelectedItems) {

        // ID: filterName//value
        String[] name = selectedItem.getId() != null ? selectedItem.getId().split("//") : null;

        // SUBTITLE: filterType//uiGroupType//isInvert
        String[] extra = selectedItem.getSubtitle() != null ? selectedItem.getSubtitle().split("//") : null;

        if (name != null && name.length >= 2 && extra != null && extra.length >= 3) {
            String filterName = name[0];
            String value = name[1];
            String filterType = extra[0];
            String uiType = extra[1];
            // Same invert rule as elsewhere: an inverted value applies when it is deselected.
            boolean shouldApply = Boolean.parseBoolean(extra[2]) != shouldAddToSelection;

            // For MULTI_VALUE, a single select group clears the parameter before adding, so one
            // value remains, and deselecting removes just that value. Other filter types set or
            // remove the whole parameter.
            if (Parameter.Type.MULTI_VALUE.mRawValue.equals(filterType)) {
                if (shouldApply) {
                    if (FilterUIGroup.Type.SINGLE_SELECT.mRawValue.equals(uiType)) {
                        filterViewModel.getFilterState().getQueryBuilder().remove(filterName);
                    }
                    filterViewModel.getFilterState().getQueryBuilder().addMultiValueParameterValue(filterName, value);
                } else {
                    filterViewModel.getFilterState().getQueryBuilder().removeMultiValueParameterValue(filterName, value);
                }
            } else {
                if (shouldApply) {
                    filterViewModel.getFilterState().getQueryBuilder().set(filterName, value);
                } else {
                    filterViewModel.getFilterState().getQueryBuilder().remove(filterName);
                }
            }

            // The subtext is rebuilt from the names in otherSelectedItems; an empty list leaves it
            // unchanged.
            if (pendingSelectionButton != null) {
                List<String> checkedNames = new ArrayList<>();
                for (TreeItem item : otherSelectedItems) {
                    checkedNames.add(item.getName());
                }
                setButtonSubText(pendingSelectionButton, checkedNames);
            }
        }
    }

    /**
     * Capitalizes the first character of the first name only, writing it back into the given list,
     * then joins all names with ", ". For example, easy and hard become "Easy, hard". An empty
     * list changes nothing.
     */
    private void setButtonSubText(SelectionButton selectionButton, List<String> checkedNames) {
        if (checkedNames.size() > 0) {
            checkedNames.set(0, checkedNames.get(0).substring(0, 1).toUpperCase() + checkedNames.get(0).substring(1));
            selectionButton.setSubText(TextUtils.join(", ", checkedNames));
        }
    }

    /**
     * Retrieve the selected filter values based on the current filter state of the filter setting.
     * The process of retrieving the values is filter and UI type dependent.
     *
     * @param setting the filter setting
     * @return select filter values
     */
    private Set<FilterValue> collectSelectedValues(FilterSetting setting) {
        // Single select SELECT settings store one string; every other combination stores a list of
        // strings.
        boolean isMultiSelect = setting.getUI().getGroup().getType() == FilterUIGroup.Type.MULTI_SELECT;
        boolean isSelectUI = setting.getUI().getType() == FilterUI.Type.SELECT;

        GetQuery searchQuery = filterViewModel.getFilterState().getQuery();

        List<String> storedValueList;
        if (isSelectUI && !isMultiSelect) {
            storedValueList = CollectionUtils.wrap(searchQuery.getStringValue(setting.getName()));
        } else {
            storedValueList = searchQuery.getStringValues(setting.getName());
        }

        if (storedValueList == null) {
            storedValueList = new ArrayList<>();
        }

        // Nulls are dropped, so a missing single value ends up as an empty list.
        CollectionUtils.removeNulls(storedValueList);
        // A parameter listed as removed does not fall back to its default value.
        boolean resetForDefaultValue = searchQuery.getRemovedParameters().contains(setting.getName());

        // Save the selected values
        Set<FilterValue> selectedFilterValues;
        // With stored values, the selection is every value whose value string is stored, except
        // inverted ones.
        if (!storedValueList.isEmpty()) {
            selectedFilterValues = new HashSet<>();
            for (FilterValue value : setting.getUI().getValues()) {
                if (storedValueList.contains(value.getValue()) && !value.isInvert()) {
                    selectedFilterValues.add(value);
                }
            }
        } else {
            // Without stored values, the fallback is the default value unless the parameter was
            // removed, else an inverted value, else the value with an empty value string, else
            // nothing; for each kind the last match wins. Values ("", default), ("a"), ("b",
            // invert) with nothing stored select the default, and they select "b" once the
            // parameter was removed.
            FilterValue defaultFilterValue = null;
            FilterValue invertedFilterValue = null;
            FilterValue emptyFilterValue = null;
            for (FilterValue value : setting.getUI().getValues()) {
                if (value.isDefault()) {
                    defaultFilterValue = value;
                }
                if (value.isInvert()) {
                    invertedFilterValue = value;
                }
                if (value.getValue().isEmpty()) {
                    emptyFilterValue = value;
                }
            }

            if (defaultFilterValue != null && !resetForDefaultValue) {
                selectedFilterValues = CollectionUtils.wrapInSet(defaultFilterValue);
            } else if (invertedFilterValue != null) {
                selectedFilterValues = CollectionUtils.wrapInSet(invertedFilterValue);
            } else if (emptyFilterValue != null) {
                selectedFilterValues = CollectionUtils.wrapInSet(emptyFilterValue);
            } else {
                selectedFilterValues = new HashSet<>();
            }
        }

        return selectedFilterValues;
    }

}
