package com.zendelix.showcase.framework.navigation;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.annotation.MenuRes;
import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Builds a {@link Menu} outside any toolbar or activity from a menu resource, for the speed dial, menu
 * layouts and action footers that draw the items themselves.
 */
public class SpeedDialMenuBuilder {

    private final Context context;
    @MenuRes
    private int menuResId;

    public SpeedDialMenuBuilder(Context context) {
        this.context = context;
    }

    public SpeedDialMenuBuilder setMenuResId(@MenuRes int menuResId) {
        this.menuResId = menuResId;
        return this;
    }

    /**
     * @return a new menu holding the items of the menu resource; empty when no resource was set
     */
    public Menu build() {
        // Each build() inflates a new menu, so items from earlier calls are neither shared nor
        // duplicated.
        MenuBuilder menu = new MenuBuilder(context);
        // 0 is never a valid resource id, and the field starts at 0, so 0 means "not set".
        if (menuResId != 0) {
            new MenuInflater(context).inflate(menuResId, menu);
        }
        return menu;
    }
}
