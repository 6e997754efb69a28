package com.zendelix.showcase.dialogs;

import androidx.annotation.Nullable;

import com.zendelix.showcase.framework.BaseFragment;

/**
 * Base class of the full screens: the modules, the map and the list screens. A screen remembers
 * which of its navigation items (e.g. "item_list" or "navigation_item_map") is the current one
 * until it is left.
 */
public class BaseScreenFragment extends BaseFragment {

    /**
     * The screen's current navigation item: making one active makes it the current one.
     */
    public static class NavigationState {

        private String current;

        /** @return the tag of the current item, or null */
        @Nullable
        public String getCurrent() {
            return current;
        }

        public boolean isActive(String tag) {
            // A null tag is never active.
            return tag != null && tag.equals(current);
        }

        /**
         * One item at a time: activating one replaces the current item. Deactivating an item that
         * is not current leaves the current one alone.
         */
        public void setActive(String tag, boolean active) {
            if (active) {
                current = tag;
            } else if (isActive(tag)) {
                current = null;
            }
        }
    }

    private final NavigationState navigationState = new NavigationState();

    public NavigationState getNavigationState() {
        return navigationState;
    }

    /**
     * Forgets the current navigation item, as the screen is left.
     */
    public void clearNavigationState() {
        // With no current item this does nothing, as a null tag is never active.
        navigationState.setActive(navigationState.getCurrent(), false);
    }
}
