/*
 * Shows a single-select filter option as a radio button, with optional child rows for multi-value
 * entries that carry their own radio buttons under the same id. Checking a module first clears
 * every module in the shared group passed to setUiGroup. For multi-value modules the clearing goes
 * down into their child radio buttons instead. A click on a child row goes through
 * onChildItemClick to setItemChecked, which clears this module's own radio and its sibling
 * children before setting the clicked child.
 */
package com.zendelix.showcase.search.filter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterUI;
import com.zendelix.sdk.objects.filter.Parameter;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter module item, which is single selectable.
 * When checking this item, all other listed items will get unchecked
 */
public class FilterModuleSingleSelectWrapper extends LinearLayout implements FilterModuleView {

    private RadioButton radioButton;
    private LinearLayout header;
    private View secondaryBox;
    private FilterSetting filterSetting;
    /**
     * While this stays null, checking this module changes only its own radio button.
     */
    private List<FilterModuleView> uiGroup = null;
    private final List<View> multiValueChildItems = new ArrayList<>();

    public FilterModuleSingleSelectWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        secondaryBox = findViewById(R.id.filter_module_secondary_box);
        radioButton = findViewById(R.id.filter_module_item_radio_button);
        radioButton.setActivated(false);
        header = findViewById(R.id.filter_module_item_header);
    }

    @Override
    public void toggle() {
        setChecked(!radioButton.isChecked());
    }

    @Override
    public boolean getState() {
        return radioButton.isChecked();
    }

    /**
     * This will handle click on the child item. This item will be checked and all other child items will get unchecked.
     *
     * @param view the clicked child item
     */
    public void onChildItemClick(View view) {
        // Passes the inverse of the child's current state, so clicking a checked child unchecks it
        // and clicking an unchecked child checks it.
        setItemChecked(!((RadioButton) view.findViewById(R.id.filter_module_item_radio_button)).isChecked(), view);
    }

    @Override
    public void setChecked(Boolean isChecked) {
        // Single select ui group handling

        if (isChecked) {
            if (uiGroup != null) {
                for (FilterModuleView module : uiGroup) {
                    // Each group member must have a FilterSetting with a filter here, because the
                    // type is read without null checks.
                    if (module.getFilterSetting().getFilter().getType() == Parameter.Type.MULTI_VALUE) {
                        for (View child : module.getMultiValueChildItems()) {
                            ((RadioButton) child.findViewById(R.id.filter_module_item_radio_button)).setChecked(false);
                        }
                    } else {
                        // This may include this module itself if it belongs to the group; the line
                        // that follows then sets its final state.
                        module.setChecked(false);
                    }
                }
            }
        }

        // Applied after the group clearing, so this module's requested state wins even when it is
        // one of the cleared members.
        radioButton.setChecked(isChecked);
    }

    public void setItemChecked(Boolean isChecked, View view) {
        // uncheck this item's own radio button
        setChecked(false);

        RadioButton childRadioButton = view.findViewById(R.id.filter_module_item_radio_button);

        // For example, with children A, B and C where B is checked, clicking C clears all three
        // and then checks C. Clicking C again passes false, so nothing is cleared and only C is
        // unchecked.
        if (isChecked) {
            if (multiValueChildItems != null) {
                for (View child : multiValueChildItems) {
                    ((RadioButton) child.findViewById(R.id.filter_module_item_radio_button)).setChecked(false);
                }
            }
        }

        childRadioButton.setChecked(isChecked);
    }

    public void setUiGroup(List<FilterModuleView> group) {
        this.uiGroup = group;
    }

    @Override
    public FilterSetting getFilterSetting() {
        return filterSetting;
    }

    public void setFilterSetting(FilterSetting filterSetting) {
        this.filterSetting = filterSetting;

        // As in the multi-select module, nothing is hidden when this is called before inflation,
        // though the setting is still stored.
        if (filterSetting != null && radioButton != null && filterSetting.getUI() != null) {
            if (filterSetting.getUI().getType() == FilterUI.Type.RANGE_SLIDER || filterSetting.getUI().getType() == FilterUI.Type.VALUE_SLIDER) {
                radioButton.setVisibility(GONE);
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
}
