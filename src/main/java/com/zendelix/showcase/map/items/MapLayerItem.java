package com.zendelix.showcase.map.items;

import androidx.annotation.StringRes;

/**
 * A row of the map layer list, with its id and title; its item type chooses the row's view.
 */
abstract class MapLayerItem {

    enum ItemType {
        HEADER,
        BASE_MAP;

        int getViewType() {
            return ordinal();
        }
    }

    private final String id;
    @StringRes
    private int title;

    MapLayerItem(String id) {
        this.id = id;
    }

    void setTitle(@StringRes int title) {
        this.title = title;
    }

    @StringRes
    public int getTitle() {
        return title;
    }

    public abstract ItemType getItemType();
}
