package com.zendelix.showcase.search.filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource;
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * One chip of the filter panel: a part of the applied filter, keyed by what it filters (e.g.
 * "type:TOUR"). Its children depend on it and go when it goes. A selected item shows a count.
 */
public class FilterItem {

    private final String key;
    private String text;
    @Nullable
    private final String color;
    private boolean selected;
    @Nullable
    private final String countText;
    /**
     * Filled by FilterBuilder after construction; a child's part of the filter is removed along
     * with this item's.
     */
    private final List<FilterItem> children = new ArrayList<>();

    public FilterItem(@NonNull String key, @NonNull String text, @Nullable String color, @Nullable String countText) {
        this.key = key;
        this.text = text;
        this.color = color;
        this.countText = countText;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The chip's colour as "#rrggbb", null for the default look.
     */
    @Nullable
    public String getColor() {
        return color;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean hasCountText() {
        return countText != null && !countText.isEmpty();
    }

    @Nullable
    public String getCountText() {
        return countText;
    }

    @NonNull
    public List<FilterItem> getChildren() {
        return children;
    }

    /**
     * The list's data source after this chip was deselected or removed: its part of the filter
     * (and that of the chips depending on it) is taken out. Null when the source has no filter.
     */
    @Nullable
    public OoiDataSource applyTo(@NonNull OoiDataSource source) {
        FilterQueryX filter = source.getFilterQuery();
        if (filter == null) {
            return null;
        }
        FilterQueryX.Builder builder = filter.newBuilder();
        removeFrom(builder);
        // The filter without this chip's part goes into a new data source.
        return new FilterDataSource(builder.build());
    }

    void removeFrom(FilterQueryX.Builder builder) {
        // Split at the first ':', so a value may contain ':' itself.
        int separator = key.indexOf(':');
        if (separator < 0) {
            // A key without ':' stands for a whole parameter, which is removed.
            builder.remove(key);
        } else {
            String name = key.substring(0, separator);
            String value = key.substring(separator + 1);
            if (name.equals(FilterQuery.ParameterName.TYPE.mRawValue)) {
                // Type chips are keyed by the SearchType name, but the filter holds the ooi type's
                // raw value; an unknown name throws IllegalArgumentException.
                value = SearchType.valueOf(value).asOoiType().mRawValue;
            }
            builder.removeMultiValueParameterValue(name, value);
        }
        // Children's parts are removed too, since they depend on this chip.
        for (FilterItem child : children) {
            child.removeFrom(builder);
        }
    }

    /**
     * Whether the chip stands for a whole parameter (such as the search text) rather than one of
     * its values, so that taking it out resets that parameter.
     */
    public boolean isReset() {
        return key.indexOf(':') < 0;
    }
}
