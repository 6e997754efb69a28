package com.zendelix.showcase.framework.navigation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.modules.ListMapModuleFragment;
import com.zendelix.showcase.modules.SearchResultsFragment;

/** The search module of a menu item off the bottom bar: the results of the item's filter in its views. */
final class SearchFragmentFactory {

    private SearchFragmentFactory() {
    }

    /** The search fits the map itself once it is shown, so the map's interaction is not needed here. */
    static ModuleFragment createSearchFragment(@Nullable MapBoxFragment.MapInteraction mapInteraction,
                                               @NonNull FilterQueryX filter, ListMapModuleFragment.ViewMode[] viewModes) {
        // viewModes must not be null, since its length is read. An empty array is passed on as
        // null, the same as giving no view modes.
        return SearchResultsFragment.newInstance(null, viewModes.length > 0 ? viewModes : null,
                SnippetListFragment.addAdView().setFilterQuery(filter));
    }
}
