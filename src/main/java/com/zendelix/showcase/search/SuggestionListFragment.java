/*
 * Shows search suggestions in a RecyclerView backed by a SuggestionViewModel. The filter options
 * from newInstance's arguments are pushed into the view model in onCreate. Query text enters
 * through onQueryChanged and reload. The view model's suggestion and loading LiveData are observed
 * from onActivityCreated: suggestion changes refill the adapter and rebuild the sticky-header
 * decoration, and loading changes go to the listener. Each selection coming back from the adapter
 * is forwarded to the SuggestionListener, and most are also tracked and recorded in the view model
 * first. onCreate must run before onCreateView, because that is where the adapter is created.
 */
package com.zendelix.showcase.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.AnalyticsTracker;
import com.zendelix.showcase.viewmodel.SuggestionViewModel;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.header.StickyHeaderDecoration;

import com.zendelix.showcase.R;

/**
 * A fragment representing a list of suggestions.
 */
@SuppressWarnings("CanBeFinal")
public class SuggestionListFragment extends BaseFragment implements SuggestionAdapter.SuggestionListener {

    /**
     * Read only in onCreate, then handed to the view model.
     */
    private static final String ARG_BASE_SUGGEST_QUERY = "base_suggest_query";
    private static final String ARG_ONLY_SHOW_DIRECT_SUGGESTION = "only_show_direct_suggestion";
    private static final String ARG_ONLY_SHOW_TYPE_AHEAD_SUGGESTIONS = "only_show_type_ahead_suggestions";
    private static final String ARG_SHOW_USER_LOCATION_SUGGESTION = "show_user_location_suggestion";

    /**
     * Injected through BaseFragment and may be null, so each use checks it.
     */
    @Inject
    private SuggestionListener listener;

    private SuggestionViewModel viewModel;
    private SuggestionAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Kept so the current sticky-header decoration can be removed before its replacement is added.
     */
    private StickyHeaderDecoration itemDecoration;

    public SuggestionListFragment() {
        // Required empty public constructor
    }

    /**
     * A null base query is not stored, so its key is simply absent from the bundle.
     */
    public static SuggestionListFragment newInstance(SuggestQuery baseSuggestQuery, boolean onlyShowDirectSuggestion,
                                                     boolean onlyShowTypeAheadSuggestions, boolean showUserLocationSuggestion) {
        Bundle arguments = new Bundle();
        if (baseSuggestQuery != null) {
            BundleUtils.put(arguments, ARG_BASE_SUGGEST_QUERY, baseSuggestQuery);
        }
        arguments.putBoolean(ARG_ONLY_SHOW_DIRECT_SUGGESTION, onlyShowDirectSuggestion);
        arguments.putBoolean(ARG_ONLY_SHOW_TYPE_AHEAD_SUGGESTIONS, onlyShowTypeAheadSuggestions);
        arguments.putBoolean(ARG_SHOW_USER_LOCATION_SUGGESTION, showUserLocationSuggestion);
        SuggestionListFragment fragment = new SuggestionListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every option stays false when the fragment has no arguments.
        boolean onlyShowDirectSuggestion = false;
        boolean onlyShowTypeAheadSuggestions = false;
        boolean showUserLocationSuggestion = false;
        SuggestQuery baseSuggestQuery = null;
        if (getArguments() != null) {
            onlyShowDirectSuggestion = getArguments().getBoolean(ARG_ONLY_SHOW_DIRECT_SUGGESTION, false);
            onlyShowTypeAheadSuggestions = getArguments().getBoolean(ARG_ONLY_SHOW_TYPE_AHEAD_SUGGESTIONS, false);
            showUserLocationSuggestion = getArguments().getBoolean(ARG_SHOW_USER_LOCATION_SUGGESTION, false);
            baseSuggestQuery = BundleUtils.getSuggestQuery(getArguments(), ARG_BASE_SUGGEST_QUERY);
        }
        // A ViewModelProvider scoped to this fragment returns the same view model across
        // configuration changes. The settings are therefore reapplied to the existing instance on
        // each onCreate.
        viewModel = new ViewModelProvider(this).get(SuggestionViewModel.class);
        viewModel.setOnlyShowDirectSuggestion(onlyShowDirectSuggestion);
        viewModel.setOnlyShowTypeAheadSuggestions(onlyShowTypeAheadSuggestions);
        viewModel.setShowUserLocationSuggestion(showUserLocationSuggestion);
        viewModel.setBaseSuggestQuery(baseSuggestQuery);
        // Created here so onCreateView can attach it; it reports selections back through this
        // fragment's SuggestionListener methods.
        adapter = new SuggestionAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_suggest_list, container, false);

        LinearLayoutManager llm = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(llm);
        adapter.setLoadingState(this);
        recyclerView.setAdapter(adapter);

        // Adds a first decoration so headers exist before any suggestion update arrives.
        updateItemDecoration();

        return recyclerView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered only after onCreateView has run, so the callbacks can use recyclerView and
        // the adapter.
        viewModel.getSuggestionState().observe(getLifecycleOwner(), this::onSuggestionsChanged);
        viewModel.getLoadingState().observe(getLifecycleOwner(), this::onLoadingStateChanged);
    }

    /**
     * A non-null state replaces the adapter's contents with its suggestions and the query they
     * belong to. The decoration is rebuilt after either branch.
     */
    private void onSuggestionsChanged(SuggestionViewModel.SuggestionState pop) {
        if (pop == null) {
            adapter.getLastIndex();
        } else {
            adapter.setSuggestions(pop.getSuggestions(), pop.getQuery());
        }
        // recreate the item decoration for the sticky headers
        updateItemDecoration();
    }

    /**
     * Forwards each loading change from the view model to the listener.
     */
    private void onLoadingStateChanged(Boolean loading) {
        if (listener != null) {
            listener.onLoadingChanged(SuggestionListFragment.this, loading);
        }
    }

    /**
     * Only hands the text to the view model; the list changes when the observed suggestion state
     * changes.
     */
    public void onQueryChanged(String query) {
        viewModel.setQuery(query);
    }

    /** Loads the suggestions of the current text again (the start suggestions without one). */
    public void reload() {
        viewModel.setQuery(viewModel.getQuery());
    }

    /**
     * Tracks the selection with the current query, records it in the view model, then notifies the
     * listener. The next three handlers follow the same order.
     */
    @Override
    public void onLocationSelected(LocationSuggestion locationSuggestion) {
        AnalyticsTracker.trackSuggestionSelected(viewModel.getQuery(), locationSuggestion.getTitle());
        viewModel.selectSuggestion(locationSuggestion);
        if (listener != null) {
            listener.onLocationSuggestionSelected(SuggestionListFragment.this, locationSuggestion);
        }
    }

    @Override
    public void onCoordinateSelected(CoordinateSuggestion coordinateSuggestion) {
        AnalyticsTracker.trackSuggestionSelected(viewModel.getQuery(), coordinateSuggestion.getTitle());
        viewModel.selectSuggestion(coordinateSuggestion);
        if (listener != null) {
            listener.onCoordinateSuggestionSelected(SuggestionListFragment.this, coordinateSuggestion);
        }
    }

    @Override
    public void onSearchSelected(SearchSuggestion searchSuggestion) {
        AnalyticsTracker.trackSuggestionSelected(viewModel.getQuery(), searchSuggestion.getTitle());
        viewModel.selectSuggestion(searchSuggestion);
        if (listener != null) {
            listener.onSearchSuggestionSelected(SuggestionListFragment.this, searchSuggestion);
        }
    }

    @Override
    public void onOoiSelected(OoiSuggestion ooiSuggestion) {
        AnalyticsTracker.trackSuggestionSelected(viewModel.getQuery(), ooiSuggestion.getTitle());
        viewModel.selectSuggestion(ooiSuggestion);
        if (listener != null) {
            listener.onOoiSuggestionSelected(SuggestionListFragment.this, ooiSuggestion);
        }
    }

    /**
     * Unlike the other selections, this one is neither tracked nor recorded in the view model; it
     * is only forwarded.
     */
    @Override
    public void onEnterCoordinatesSelected(EnterCoordinatesSuggestion enterCoordinatesSuggestion) {
        if (listener != null) {
            listener.onEnterCoordinatesSelected(SuggestionListFragment.this, enterCoordinatesSuggestion);
        }
    }

    /**
     * Resets the view model; the adapter changes only through the suggestion observer.
     */
    public void clearSuggestions() {
        viewModel.reset();
    }

    /**
     * Without a context the decoration cannot be built, so nothing changes. The old decoration is
     * removed first so decorations do not pile up across updates, and the new one comes from the
     * adapter's current contents.
     */
    private void updateItemDecoration() {
        if (getContext() == null) {
            return;
        }
        if (recyclerView != null) {
            if (itemDecoration != null) {
                recyclerView.removeItemDecoration(itemDecoration);
            }
            itemDecoration = adapter.createHeaderDecoration(getContext());
            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    /**
     * Receives each kind of suggestion selection and the loading state changes.
     */
    public interface SuggestionListener {
        void onLocationSuggestionSelected(SuggestionListFragment fragment, LocationSuggestion locationSuggestion);

        void onCoordinateSuggestionSelected(SuggestionListFragment fragment, CoordinateSuggestion coordinateSuggestion);

        void onSearchSuggestionSelected(SuggestionListFragment fragment, SearchSuggestion searchSuggestion);

        void onOoiSuggestionSelected(SuggestionListFragment fragment, OoiSuggestion ooiSuggestion);

        void onEnterCoordinatesSelected(SuggestionListFragment fragment, EnterCoordinatesSuggestion enterCoordinatesSuggestion);

        void onLoadingChanged(SuggestionListFragment fragment, boolean isLoading);
    }

}
