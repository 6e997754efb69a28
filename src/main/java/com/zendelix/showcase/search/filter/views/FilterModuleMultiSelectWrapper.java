/*
 * Shows one filter option as a checkbox row and keeps the FilterSetting it stands for, along with
 * any child views added for the setting's values. The checkbox is looked up only in
 * onFinishInflate, so the toggle, state and check methods all need the layout to be inflated
 * first. setFilterSetting always stores the setting, but it can only hide the checkbox for slider
 * UIs once inflation has happened.
 */
package com.zendelix.showcase.search.filter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterUI;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter module item, which allows multiple selection for its sub filter items
 */
public class FilterModuleMultiSelectWrapper extends LinearLayout implements FilterModuleView {

    private LinearLayout header;
    private View secondaryBox;
    /**
     * Null until onFinishInflate runs, and every checkbox accessor here dereferences it without a
     * check.
     */
    private CheckBox checkbox;
    private FilterSetting filterSetting;
    /**
     * Filled by addChildItem in the order the views are added, and handed out as this same list by
     * getMultiValueChildItems, so a caller that changes it changes this module's children.
     */
    private final List<View> multiValueChildItems = new ArrayList<>();

    public FilterModuleMultiSelectWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        header = findViewById(R.id.filter_module_item_header);
        secondaryBox = findViewById(R.id.filter_module_secondary_box);
        checkbox = findViewById(R.id.filter_module_item_checkbox);
    }

    public void setCheckbox(boolean isChecked) {
        checkbox.setChecked(isChecked);
    }

    public boolean getCheckbox() {
        return checkbox.isChecked();
    }

    @Override
    public void toggle() {
        // Flips the current state: a checked box becomes unchecked and an unchecked one becomes
        // checked.
        setCheckbox(!getCheckbox());
    }

    @Override
    public boolean getState() {
        return checkbox.isChecked();
    }

    @Override
    public void setChecked(Boolean isChecked) {
        checkbox.setChecked(isChecked);
    }

    @Override
    public FilterSetting getFilterSetting() {
        return filterSetting;
    }

    public void setFilterSetting(FilterSetting filterSetting) {
        this.filterSetting = filterSetting;

        // If the layout is not inflated yet, or the setting has no UI, the setting is still stored
        // and the checkbox keeps its visibility.
        if (filterSetting != null && checkbox != null && filterSetting.getUI() != null) {
            // Only range and value sliders hide the checkbox, and nothing in this class makes it
            // visible again, so a later non-slider setting leaves it GONE.
            if (filterSetting.getUI().getType() == FilterUI.Type.RANGE_SLIDER || filterSetting.getUI().getType() == FilterUI.Type.VALUE_SLIDER) {
                checkbox.setVisibility(GONE);
            }
        }
    }

    @Override
    public void addChildItem(View childView) {
        multiValueChildItems.add(childView);
    }

    @Override
    public List<View> getMultiValueChildItems() {
        return multiValueChildItems;
    }

    /**
     * Initialize the view
     */
    private void init(Context context) {
    }
}
