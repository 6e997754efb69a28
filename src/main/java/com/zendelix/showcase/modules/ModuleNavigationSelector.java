package com.zendelix.showcase.modules;

import java.util.List;

/**
 * A navigation selector without a selector view of its own, for modules that bring their own
 * toolbar: it keeps the items and the selection, and the module switches between them (for
 * example list and map) through {@link #select(String, boolean)}.
 */
public class ModuleNavigationSelector extends AppBarNavigationModule.NavigationSelector {

    public ModuleNavigationSelector(AppBarNavigationModule module, List<AppBarNavigationModule.NavigationItem> items) {
        // Java's qualified super call: the selector is built as an inner instance of the given
        // module.
        module.super(items);
    }

    /**
     * Every view call is left empty, so selecting an item changes only the state, never a view.
     */
    @Override
    void updateView(AppBarNavigationModule.NavigationItem item) {
        // no selector view
    }

    @Override
    void setEnabled(boolean enabled) {
        // no selector view
    }

    @Override
    void hideView() {
        // no selector view
    }

    @Override
    void detachView() {
        // no selector view
    }
}
