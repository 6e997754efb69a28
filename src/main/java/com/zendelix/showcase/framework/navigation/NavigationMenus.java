package com.zendelix.showcase.framework.navigation;

import android.content.Context;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zendelix.showcase.R;
import com.zendelix.showcase.framework.ModuleFragment;

/**
 * The activity's menus as the app builder configures them: the bottom bar, the drawer and the
 * activities menu, registered with the {@link NavigationMenuManager} that builds each item's
 * module. A module opened from an item is tagged with the item's type.
 */
public final class NavigationMenus {

    /** Where the modules of the menus' items show. */
    public interface Host {

        /** Shows the first module (the bottom bar's first item) again. */
        void showFirstModule();

        /** Shows the module of an item, tagged with the item's type. */
        void showModule(@NonNull String tag, @NonNull ModuleFragment module);
    }

    private final NavigationMenuManager manager;
    private final BottomNavigationView bottomBar;
    private final Host host;

    public NavigationMenus(@NonNull Context context, @NonNull ModuleFragment.MapHost mapHost, @NonNull BottomNavigationView bottomBar,
                           @NonNull MenuLayout mainMenu, @NonNull MenuLayout activitiesMenu, @NonNull Host host) {
        this.manager = new NavigationMenuManager(context);
        this.bottomBar = bottomBar;
        this.host = host;
        manager.setMapHost(mapHost);
        // All menus are registered before any listener is set, so a tap always finds its item
        // registered.
        manager.registerMenu(R.menu.appbuilder__menu__bottom_bar, bottomBar.getMenu());
        manager.registerMenu(R.menu.appbuilder__menu__main, mainMenu.getMenu());
        manager.registerMenu(R.menu.appbuilder__menu__activities, activitiesMenu.getMenu());
        // One handler serves all three menus. For the bottom bar, returning true shows the item as
        // selected and false leaves the selection as it was.
        bottomBar.setOnItemSelectedListener(this::open);
        mainMenu.setOnNavigationItemSelectedListener(this::open);
        activitiesMenu.setOnNavigationItemSelectedListener(this::open);
    }

    /** The module of the bottom bar's first item. */
    @Nullable
    public ModuleFragment createFirstModule() {
        return manager.createFragment(firstItemId());
    }

    /** The tag (type) of the bottom bar's first item. */
    @Nullable
    public String getFirstTag() {
        return manager.getItemType(firstItemId());
    }

    /** The module of the first shown item of the type, or null when the menus have none. */
    @Nullable
    public ModuleFragment createModule(@NonNull String tag) {
        final MenuItem item = manager.findMenuItem(tag);
        return item != null ? manager.createFragment(item.getItemId()) : null;
    }

    /** Marks the bottom bar's item of the type as selected, if the bar has one. */
    public void check(@NonNull String tag) {
        final MenuItem item = manager.findMenuItem(tag);
        // The type's first shown item may sit in another menu, so its id is looked up again among
        // the bottom bar's items. Nothing is checked when none is found.
        final MenuItem barItem = item != null ? manager.findBottomBarItem(item.getItemId()) : null;
        if (barItem != null) {
            barItem.setChecked(true);
        }
    }

    private int firstItemId() {
        // Precondition: the bottom bar has at least one item, since getItem(0) fails on an empty
        // menu.
        return bottomBar.getMenu().getItem(0).getItemId();
    }

    private boolean open(@NonNull MenuItem item) {
        // The first item's module is not rebuilt; the host shows it again.
        if (item.getItemId() == firstItemId()) {
            host.showFirstModule();
            return true;
        }
        final ModuleFragment module = manager.createFragment(item.getItemId());
        final String tag = manager.getItemType(item.getItemId());
        // Returning false keeps the tapped item from being marked selected when no module or type
        // exists for it.
        if (module == null || tag == null) {
            return false;
        }
        host.showModule(tag, module);
        return true;
    }
}
