/*
 * Lists category trees and lets the user drill into one. newInstance packs (OoiType, category id)
 * pairs into the arguments as a flat string array, and onCreate refuses to start without that key.
 * onActivityCreated unpacks the pairs, asks the view model to load them and observes the result,
 * which goes through onChanged into showCategories. That method sets the loading state and either
 * forwards straight to a lone leaf category or fills the adapter. Row clicks navigate to the
 * chosen category, and the reload button asks the view model to load again.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.framework.views.ViewBinder;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.viewmodel.CategoryTreeViewModel;
import com.zendelix.showcase.content.categoryselection.CategoryTreeAdapter;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.views.LoadingStateView;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryTreeFragment extends ModuleFragment implements Observer<List<CategoryTree>>, CategoryTreeAdapter.CategoryClickListener {

	/**
	 * Argument key for the flattened pairs: even indices hold an OoiType name, odd indices the
	 * matching category id.
	 */
	private static final String PARAM_CATEGORIES = "ooi_type_category_id_pairs";

	private CategoryTreeViewModel viewModel;
	/**
	 * Copy of the latest result. When exactly one root arrives, that root is removed and replaced
	 * by its children.
	 */
	private List<CategoryTree> categoryTrees;

	private CategoryTreeAdapter adapter;
	private RecyclerView recyclerView;
	private LoadingStateView loadingStateView;

	@Override
	public void onChanged(List<CategoryTree> categoryTrees) {
		showCategories(categoryTrees);
	}

	/**
	 * Shows a given (root) {@link CategoryTree} with its sub categories.
	 *
	 * @param title non-null
	 * @param categoryTree non-null
	 * @return non-null
	 */
	@NonNull
	public static CategoryTreeFragment newInstance(@NonNull String title, @NonNull CategoryTree categoryTree) {
		return newInstance(title, categoryTree.getOoiType(), categoryTree.getId());
	}

	/**
	 * Shows the root node with the given {@link OoiType} and category id.
	 *
	 * @param title      non-null
	 * @param ooiType    non-null
	 * @param categoryId non-null
	 * @return non-null
	 */
	@NonNull
	public static CategoryTreeFragment newInstance(@NonNull String title, @NonNull OoiType ooiType, @NonNull String categoryId) {
		return newInstance(title, CollectionUtils.wrap(Pair.create(ooiType, categoryId)));
	}

	/**
	 * Shows the root nodes with the given {@link OoiType}/category id pairs.
	 *
	 * @param title               non-null
	 * @param ooiTypeCategoryIds  non-null
	 * @return non-null
	 */
	@NonNull
	public static CategoryTreeFragment newInstance(@NonNull String title, @NonNull List<Pair<OoiType, String>> ooiTypeCategoryIds) {
		Bundle args = new Bundle();

		args.putString("module_title", title);
		putOoiTypeCategoryIds(args, ooiTypeCategoryIds);

		CategoryTreeFragment fragment = new CategoryTreeFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// readOoiTypeCategoryIds would quietly return an empty list without this key, so missing
		// arguments fail here instead.
		if (getArguments() == null || !getArguments().containsKey(PARAM_CATEGORIES)) {
			throw new IllegalArgumentException("Can't be started with missing or invalid arguments");
		}

		// Scoped to this fragment, so the same view model instance survives configuration changes
		// of the fragment.
		viewModel = new ViewModelProvider(this).get(CategoryTreeViewModel.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewBinder binder = ViewBinder.inflate(R.layout.fragment_category_tree_module, inflater, container);

		Toolbar toolbar = binder.findView(R.id.toolbar);
		setupToolbar(toolbar);

		recyclerView = binder.findView(R.id.category_tree_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		adapter = new CategoryTreeAdapter();
		adapter.setListener(this);

		recyclerView.setAdapter(adapter);

		loadingStateView = binder.findView(R.id.loading_state);
		// The reloaded result comes back through the observer registered in onActivityCreated.
		loadingStateView.setOnReloadClickListener(this::onReloadClicked);

		View view = binder.getRoot();
		onViewAttached(view);
		return view;
	}

	private void onReloadClicked(View ignoreView) {
		loadingStateView.setState(LoadingStateView.State.BUSY);
		viewModel.reload();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// BUSY until the first emission, which showCategories replaces with IDLE or ERRONEOUS.
		loadingStateView.setState(LoadingStateView.State.BUSY);

		// Every emission is delivered to onChanged while the lifecycle owner is active.
		viewModel.loadCategories(readOoiTypeCategoryIds(getArguments())).observe(getLifecycleOwner(), this);
	}

	public void showCategories(List<CategoryTree> result) {
		// A null or empty result counts as an error and leaves the adapter's current items in
		// place.
		if (result == null || result.size() <= 0) {
			loadingStateView.setState(LoadingStateView.State.ERRONEOUS);
			return;
		}

		loadingStateView.setState(LoadingStateView.State.IDLE);
		// Cleared before adding, so repeated emissions replace the list instead of appending to
		// it.
		adapter.clearItems();

		categoryTrees = new ArrayList<>(result);

		// If we get just 1 node, and it has no child nodes, then we directly navigate to
		// the only category.
		if (categoryTrees.size() == 1) {
			// Example: one root with three children shows those three children. One root with zero
			// children navigates directly and shows nothing.
			CategoryTree categoryTree = categoryTrees.remove(0);
			if (categoryTree.getCategories().isEmpty()) {
				// Posting defers navigation to a later message on the current thread's looper, so
				// it runs after this observer callback has returned.
				new Handler().post(() -> navigateToCategory(categoryTree));
				return;
			} else {
				categoryTrees.addAll(categoryTree.getCategories());
			}
		}

		// Fade in the list
		recyclerView.setAlpha(0f);
		recyclerView.animate()
		        .alpha(1f)
		        .start();

		adapter.addItems(categoryTrees);
	}

	private void navigateToCategory(@NonNull CategoryTree category) {
		// This fragment is popped first, so going back from the category skips the list that only
		// forwarded to it.
		getNavigationDelegate().popBackStack();
		NavigationActions.showCategory(this, category);
	}

	@Override
	public void onCategoryClicked(CategoryTree selectedCategory) {
		NavigationActions.showCategory(this, selectedCategory);
	}

	public static void putOoiTypeCategoryIds(Bundle bundle, List<Pair<OoiType, String>> ooiTypeCategoryIds) {
		// Two entries per pair. Example: [(T1, "a"), (T2, "b")] becomes [T1.name(), "a",
		// T2.name(), "b"], and a null type is stored as null.
		String[] ooiTypeCategoryIdPairs = new String[ooiTypeCategoryIds.size() * 2];
		for (int i = 0; i < ooiTypeCategoryIds.size(); i++) {
			Pair<OoiType, String> ooiTypeCategoryId = ooiTypeCategoryIds.get(i);
			ooiTypeCategoryIdPairs[i * 2] = ooiTypeCategoryId.first != null ? ooiTypeCategoryId.first.name() : null;
			ooiTypeCategoryIdPairs[i * 2 + 1] = ooiTypeCategoryId.second;
		}
		bundle.putStringArray(PARAM_CATEGORIES, ooiTypeCategoryIdPairs);
	}

	@NonNull
	public static List<Pair<OoiType, String>> readOoiTypeCategoryIds(@Nullable Bundle arguments) {
		List<Pair<OoiType, String>> ooiTypeCategoryIds = new ArrayList<>();
		// A null bundle or a missing key gives an empty list rather than null.
		String[] ooiTypeCategoryIdPairs = arguments != null ? arguments.getStringArray(PARAM_CATEGORIES) : null;
		if (ooiTypeCategoryIdPairs != null) {
			for (int i = 0; i < ooiTypeCategoryIdPairs.length; i += 2) {
				// Steps by two to match the layout that putOoiTypeCategoryIds writes.
				// OoiType.valueOf throws on a null or unknown name.
				ooiTypeCategoryIds.add(Pair.create(OoiType.valueOf(ooiTypeCategoryIdPairs[i]), ooiTypeCategoryIdPairs[i + 1]));
			}
		}
		return ooiTypeCategoryIds;
	}
}
