/*
 * Shows an editable list of favorite regions whose ids live in the argument bundle under
 * "ooi_id_list", which serves as the current selection. After the activity is created the ids go
 * to the view model, and its LiveData result reaches showRegions through onChanged, which draws
 * one row per region or, on a null result, switches the loading view to an error state with a
 * reload action. Tapping a row removes its id, and choosing a region in the child picker adds one.
 * Both paths rewrite the argument array and observe a new query. Each successful render is
 * reported to the injected listener.
 */
package com.zendelix.showcase.community.userprofile.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.R;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.showcase.data.viewmodels.OoiListViewModel;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.geo.FragmentUtils;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.views.FavoritePlaceView;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.modules.RegionPickerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Favorite regions module.
 */
public class FavoriteRegionsFragment extends ModuleFragment implements Observer<List<OoiDetailed>>,
        RegionPickerFragment.Listener {

    /**
     * Injected through BaseFragment.Inject and may be null, so every use is guarded.
     */
    @BaseFragment.Inject
    private OnRegionsLoadedListener listener;

    /**
     * Obtained in onCreate with this fragment as owner, so it is created before onActivityCreated
     * and onReloadClick use it.
     */
    private OoiListViewModel viewModel;

    private LinearLayout favoritesContainer;
    private LoadingStateView loadingView;

    /**
     * Callback if regions were set.
     */
    public interface OnRegionsLoadedListener {

        /**
         * Receives the whole rendered list each time, including after an addition or removal, not
         * just the first load.
         */
        void onRegionsLoaded(FavoriteRegionsFragment fragment, List<OoiDetailed> regions);
    }

    /**
     * LiveData callback; a null list is the failure signal that showRegions turns into the error
     * state.
     */
    @Override
    public void onChanged(List<OoiDetailed> regions) {
        showRegions(regions);
    }

    /**
     * regionIds must be non-null because toArray is called on it directly. The ids are stored as
     * an array because the bundle holds the selection that setRegionSelected later rewrites under
     * the same key.
     */
    public static FavoriteRegionsFragment newInstance(List<String> regionIds) {
        Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.regions);
        args.putStringArray("ooi_id_list", regionIds.toArray(new String[0]));
        FavoriteRegionsFragment fragment = new FavoriteRegionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(OoiListViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewBinder viewBinder = ViewBinder.inflate(com.zendelix.showcase.R.layout.fragment_edit_favorite_region_module, inflater, container);
        setupToolbar((Toolbar) viewBinder.findView(com.zendelix.showcase.R.id.toolbar));

        FloatingActionButton fab = (FloatingActionButton) viewBinder.findView(com.zendelix.showcase.R.id.fab_add);
        fab.setOnClickListener(v -> openRegionSearch(v));

        loadingView = (LoadingStateView) viewBinder.findView(com.zendelix.showcase.R.id.loading_state);

        favoritesContainer = (LinearLayout) viewBinder.findView(com.zendelix.showcase.R.id.favorites_layout);

        View view = viewBinder.getRoot();
        onViewAttached(view);
        return view;
    }

    private void openRegionSearch(View view) {
        // The picker is limited to region suggestions, which is why only onOoiSuggestionSelected
        // does any work.
        RegionPickerFragment pickerFragment = RegionPickerFragment.newInstance(
                SuggestQuery.builder()
                        .type(Suggestion.Type.REGION)
                        .build(),
                getString(R.string.region_search_placeholder),
                true);

        // When the fragment is not attached the button does nothing. The back-stack entry lets
        // onOoiSuggestionSelected return to the list with popBackStack.
        if (FragmentUtils.isAttached(this)) {
            getChildFragmentManager().beginTransaction()
                    .replace(com.zendelix.showcase.R.id.fragment_container_sub_module, pickerFragment)
                    .addToBackStack((String) null)
                    .commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stays busy until the first LiveData emission reaches showRegions.
        loadingView.setState(LoadingStateView.State.BUSY);

        // Missing arguments or a missing key fall back to an empty list, so an empty query is
        // still observed.
        String[] regionIds = getArguments() != null ? getArguments().getStringArray("ooi_id_list") : null;
        List<String> ids = regionIds != null ? Arrays.asList(regionIds) : new ArrayList<>();
        // Observing with the view lifecycle owner stops delivery once the view is destroyed, so
        // showRegions never touches views that are gone.
        viewModel.getRegions(ids).observe(getViewLifecycleOwner(), this);
    }

    public void showRegions(List<OoiDetailed> regions) {
        if (regions != null) {
            loadingView.setState(LoadingStateView.State.IDLE);

            // Every emission rebuilds all rows, so repeated or reloaded results never duplicate
            // entries.
            favoritesContainer.removeAllViews();

            for (OoiDetailed region : regions) {
                FavoritePlaceView item = new FavoritePlaceView(getContext());
                item.setTitle(region.getTitle());
                // Assumes every region has a category; a null category would throw here.
                item.setSubtitle(region.getCategory().getTitle());
                item.setCheckbox(true);
                item.setRegionId(region.getId());
                // The whole row acts as the remove control; there is no separate delete button.
                item.setOnClickListener(v -> onRegionRemoveClick(v));

                favoritesContainer.addView(item);
            }

            if (listener != null) {
                listener.onRegionsLoaded(this, regions);
            }
        } else {
            loadingView.setState(LoadingStateView.State.ERRONEOUS);
            loadingView.setMessage(getContext().getString(R.string.action_try_reload));
            loadingView.setOnReloadClickListener(v -> onReloadClick(v));
        }
    }

    /**
     * The cast holds because this listener is only set on FavoritePlaceView rows in showRegions.
     */
    private void onRegionRemoveClick(View view) {
        FavoritePlaceView regionToView = (FavoritePlaceView) view;

        String regionId = regionToView.getRegionId();
        setRegionSelected(regionId, false);
    }

    private void onReloadClick(View view) {
        loadingView.setState(LoadingStateView.State.BUSY);
        viewModel.reload();
    }

    /**
     * Copies the stored ids into an ordered set, so duplicates collapse and order is kept, then
     * compares sizes to detect a real change. With ids [a, b]: adding c gives 3 versus 2, so the
     * list is rewritten and queried again. Adding a again, or removing an absent x, leaves the
     * size unchanged and nothing happens.
     */
    private void setRegionSelected(String regionId, boolean isSelect) {
        String[] regionIds = getArguments() != null ? getArguments().getStringArray("ooi_id_list") : null;
        List<String> ids = regionIds != null ? Arrays.asList(regionIds) : new ArrayList<>();

        Set<String> inputSet = new LinkedHashSet<>(ids);
        Set<String> outputSet = new LinkedHashSet<>(inputSet);
        if (isSelect) {
            outputSet.add(regionId);
        } else {
            outputSet.remove(regionId);
        }

        if (outputSet.size() != inputSet.size()) {
            // Rows are cleared at once so a removed region disappears before the new query result
            // arrives through onChanged.
            favoritesContainer.removeAllViews();

            List<String> outputList = new ArrayList<>(outputSet);
            // The bundle is updated so later edits and onActivityCreated start from the new
            // selection.
            if (getArguments() != null) {
                getArguments().putStringArray("ooi_id_list", outputList.toArray(new String[0]));
            }

            viewModel.getRegions(outputList).observe(getViewLifecycleOwner(), this);
        }
    }

    @Override
    public void onOoiSuggestionSelected(RegionPickerFragment pickerFragment, OoiSuggestion ooiSuggestion) {
        // Adds the picked id first and then closes the picker by popping the child back stack
        // entry pushed in openRegionSearch.
        setRegionSelected(ooiSuggestion.getId(), true);

        if (FragmentUtils.isAttached(this)) {
            getChildFragmentManager().popBackStack();
        }
    }

    /**
     * Ignored because the picker is configured for region suggestions only.
     */
    @Override
    public void onLocationSuggestionSelected(RegionPickerFragment pickerFragment, LocationSuggestion locationSuggestion) {
    }

    @Override
    public void onCoordinateSuggestionSelected(RegionPickerFragment pickerFragment, CoordinateSuggestion coordinateSuggestion) {
    }
}
