package com.zendelix.showcase.search.filter.views;

import android.view.View;

import com.zendelix.sdk.objects.filter.FilterSetting;

import java.util.List;

/**
 * An item of the filter screen that shows one filter setting and can be checked, with the views of
 * its values as child items.
 */
public interface FilterModuleView {

    void toggle();

    boolean getState();

    void setChecked(Boolean isChecked);

    FilterSetting getFilterSetting();

    void addChildItem(View childView);

    List<View> getMultiValueChildItems();
}
