package com.zendelix.showcase.search.filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
}
