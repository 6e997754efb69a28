/*
 * A search screen for picking a region, place or coordinates. It hosts a search bar and a
 * suggestion list as child fragments. They are created once from the newInstance arguments and
 * found again by tag when the view is recreated. Submitted text is forwarded to the suggestion
 * list. Coordinate, location and OOI choices collapse the search and go to the injected Listener,
 * while a search suggestion is fed back into the search bar. "Enter coordinates" loads the user
 * and then routes by membership.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zendelix.framework.LocationUtils;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.dialogs.FragmentLauncher;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.geo.FragmentUtils;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.map.coordinates.CoordinatesPaywall;
import com.zendelix.showcase.search.SearchBarFragment;
import com.zendelix.showcase.search.SuggestionListFragment;

import com.zendelix.showcase.R;

import kotlin.Unit;

public class RegionPickerFragment extends ModuleFragment implements SearchBarFragment.SearchBarListener, SuggestionListFragment.SuggestionListener {

	/**
	 * Argument keys written by newInstance and read in onCreateView.
	 */
	private static final String BASE_QUERY = "base_query";
	private static final String BASE_QUERY_HINT = "hint";
	private static final String ONLY_SHOW_TYPE_AHEAD_SUGGESTIONS = "only_show_type_ahead_suggestions";
	private static final String SHOW_USER_LOCATION_SUGGESTION = "show_user_location_suggestion";

	/**
	 * May be null, so every call below checks it first.
	 */
	@BaseFragment.Inject
	private Listener listener;

	private SearchBarFragment searchFragment;
	private SuggestionListFragment suggestFragment;

	public static RegionPickerFragment newInstance(SuggestQuery baseQuery, String baseQueryHint, boolean onlyShowTypeAheadSuggestions) {
		// Leaves out the user-location suggestion.
		return newInstance(baseQuery, baseQueryHint, onlyShowTypeAheadSuggestions, false);
	}

	public static RegionPickerFragment newInstance(SuggestQuery baseQuery, String baseQueryHint, boolean onlyShowTypeAheadSuggestions, boolean showCurrentUserLocation) {
		Bundle args = new Bundle();
		BundleUtils.put(args, BASE_QUERY, baseQuery);
		args.putString(BASE_QUERY_HINT, baseQueryHint);
		args.putBoolean(ONLY_SHOW_TYPE_AHEAD_SUGGESTIONS, onlyShowTypeAheadSuggestions);
		args.putBoolean(SHOW_USER_LOCATION_SUGGESTION, showCurrentUserLocation);
		RegionPickerFragment fragment = new RegionPickerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		ViewBinder binder = ViewBinder.inflate(R.layout.fragment_region_picker_module, inflater, root);

		// After recreation the child fragment manager already holds the children, so they are
		// looked up by tag instead of being added a second time.
		searchFragment = (SearchBarFragment) getChildFragmentManager().findFragmentByTag("search_fragment");
		if (searchFragment == null && getArguments() != null && FragmentUtils.isAttached(this)) {
			SuggestQuery startQuery = BundleUtils.getSuggestQuery(getArguments(), BASE_QUERY);
			if (startQuery == null) {
				// Without a supplied query, suggestions are limited to the REGION type.
				startQuery = SuggestQuery.builder().type(Suggestion.Type.REGION).build();
			}

			// The hint falls back to the search_placeholder string when none was given.
			searchFragment = SearchBarFragment.newInstance(
					getArguments().getString(BASE_QUERY_HINT, getString(com.zendelix.showcase.R.string.search_placeholder)),
					null, !isBottomBarItem(),
					false, false);

			suggestFragment = SuggestionListFragment.newInstance(startQuery, false, getArguments().getBoolean(ONLY_SHOW_TYPE_AHEAD_SUGGESTIONS, false),
					getArguments().getBoolean(SHOW_USER_LOCATION_SUGGESTION, false));

			getChildFragmentManager().beginTransaction()
					.replace(R.id.fragment_container_app_bar, searchFragment, "search_fragment")
					.replace(R.id.fragment_container, suggestFragment, "suggest_fragment")
					.commitAllowingStateLoss();
		} else {
			// Reuses the existing suggestion list, so onSearchTextSubmitted and onLoadingChanged
			// address the instance on screen.
			suggestFragment = (SuggestionListFragment) getChildFragmentManager().findFragmentByTag("suggest_fragment");
		}

		View view = binder.getRoot();
		onViewAttached(view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Don't show keyboard on search fragment start
		searchFragment.dismissKeyboard();
	}

	/*
		SearchBarFragment.SearchBarListener
	 */

	@Override
	public void onSearchBarEvent(SearchBarFragment fragment, SearchBarFragment.SearchBarEvent event) {
		switch (event) {
			// CLOSE and MENU both leave the screen, and all other events are ignored.
			case CLOSE:
			case MENU:
				// Close
				navigateBack();
				break;
			default:
				break;
		}
	}

	/**
	 * Handle menu items clicks here.
	 *
	 * @param menuItem The selected Menu Item
	 * @return either true or false if not all Menu Items should have a click Listener or Menu Item isn't handled by this fragment
	 */
	@Override
	public boolean onMenuItemSelected(MenuItem menuItem) {
		return NavigationActions.handleMenuItem(this, menuItem);
	}

	@Override
	public void onSearchTextSubmitted(SearchBarFragment fragment, String query) {
		// We only use a search box to filter for suggestions
		suggestFragment.onQueryChanged(query);
	}

	/*
		SuggestionListFragment.SuggestionListener
	 */

	@Override
	public void onCoordinateSuggestionSelected(SuggestionListFragment fragment, CoordinateSuggestion suggestion) {
		searchFragment.collapseSearch();

		// Finished! Pass to our listener.
		if (listener != null) {
			listener.onCoordinateSuggestionSelected(this, suggestion);
		}
	}

	@Override
	public void onLocationSuggestionSelected(SuggestionListFragment fragment, LocationSuggestion suggestion) {
		searchFragment.collapseSearch();

		// Finished! Pass to our listener.
		if (listener != null) {
			listener.onLocationSuggestionSelected(this, suggestion);
		}
	}

	@Override
	public void onSearchSuggestionSelected(SuggestionListFragment fragment, SearchSuggestion suggestion) {
		// Does not finish the pick; the suggestion's title is submitted through the search bar
		// instead.
		searchFragment.onSearchSubmitted(suggestion.getTitle());
	}

	@Override
	public void onOoiSuggestionSelected(SuggestionListFragment fragment, OoiSuggestion suggestion) {
		searchFragment.collapseSearch();

		// Finished! Pass to our listener.
		if (listener != null) {
			listener.onOoiSuggestionSelected(this, suggestion);
		}
	}

	@Override
	public void onEnterCoordinatesSelected(SuggestionListFragment fragment, EnterCoordinatesSuggestion suggestion) {
		// Loads the user asynchronously; onUserLoaded handles the result.
		FragmentLauncher.loadUser(fragment, user -> onUserLoaded(fragment, user));
	}

	/**
	 * The Unit return type matches the Kotlin callback type passed to loadUser.
	 */
	private Unit onUserLoaded(SuggestionListFragment fragment, User user) {
		getDialogs().hideLoading();

		// Three outcomes: no user opens the community default screen, a pro member gets coordinate
		// entry seeded with the last known location, and anyone else sees the paywall with the
		// search left expanded.
		if (user == null) {
			// No community user
			searchFragment.collapseSearch();

			NavigationActions.showCommunityDefault(fragment);
		} else if (user.getMembership() != null && user.getMembership().isProUser()) {
			// Pro user
			searchFragment.collapseSearch();

			getNavigationDelegate().navigateTo(CoordinatesEntryFragment.create(
					CoordinatesEntryFragment.Type.TOUR_PLANNER_SEGMENT,
					LocationUtils.getLastKnownLocation(requireContext())), null);
		} else {
			// Simple user
			showDialog(CoordinatesPaywall.create(), null);
		}

		return null;
	}

	@Override
	public void onLoadingChanged(SuggestionListFragment fragment, boolean isLoading) {

		// Don't show loading if user already collapsed the search
		searchFragment.setProgressShown(isLoading && !fragment.isHidden());
	}

	/*
		Listener
	 */

	public interface Listener {

		/**
		 * Receives only final choices. Search suggestions and coordinate entry never reach the
		 * listener.
		 */
		void onCoordinateSuggestionSelected(RegionPickerFragment fragment, CoordinateSuggestion coordinateSuggestion);

		void onLocationSuggestionSelected(RegionPickerFragment fragment, LocationSuggestion locationSuggestion);

		void onOoiSuggestionSelected(RegionPickerFragment fragment, OoiSuggestion ooiSuggestion);

	}
}
