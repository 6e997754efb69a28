/*
 * Shows a list of content categories for the user to pick from and reports the picked ones to an
 * injected listener as OoiType values. newInstance packs the preselected ids, the excluded names
 * and two flags into the arguments, and onCreateView unpacks them and adds a child
 * TreePickerFragment. onActivityCreated then shows a busy state and observes the view model's
 * content types. Each delivery either filters and fills the tree picker or shows an error with a
 * reload button. onCreateView must run before onActivityCreated, because it assigns
 * loadingStateView and the two id sets that showCategories reads.
 */
package com.zendelix.showcase.content.categorypicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.project.ContentType;
import com.zendelix.showcase.architecture.viewmodel.ContentTypesViewModel;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.TreePickerFragment;
import com.zendelix.showcase.framework.geo.FragmentUtils;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * UI component for a custom category filter
 */
public class CategoryPickerFragment extends ModuleFragment implements TreePickerFragment.OnChildSelectionListener {

	public interface OnCategoriesSelectedListener {

		void onCategoriesSelected(CategoryPickerFragment fragment, List<OoiType> ooiTypes);

	}

	private TreePickerFragment treePicker;
	private LoadingStateView loadingStateView;

	private ContentTypesViewModel viewModel;
	/**
	 * Both sets hold content type raw names (getName().mRawValue). onCreateView fills them from
	 * the arguments and uses empty sets when an array is absent.
	 */
	private Set<String> preselectedIds, excludedTypes;
	private boolean autoCloseOnSingleSelect = false;
	private boolean hideSingleSelectionRadio = false;

	@BaseFragment.Inject
	private OnCategoriesSelectedListener listener;

	/**
	 * Create a new instance of this fragment.
	 *
	 * @param preselectedIds A set of contentType ids that should be preselected
	 * @return an instance of this fragment
	 */
	public static CategoryPickerFragment newInstance(Set<String> preselectedIds, boolean autoCloseOnSingleSelect,
		boolean hideSingleSelectionRadio, Set<String> excludedTypes) {
		Bundle args = new Bundle();
		args.putInt("module_title_id", R.string.choose_category);
		// Null or empty sets are not stored at all, so onCreateView finds no array and falls back
		// to an empty set.
		if (preselectedIds != null && !preselectedIds.isEmpty()) {
			args.putStringArray("preselected_items", preselectedIds.toArray(new String[0]));
		}
		if (excludedTypes != null && !excludedTypes.isEmpty()) {
			args.putStringArray("types_to_exclude", excludedTypes.toArray(new String[0]));
		}
		args.putBoolean("auto_close_on_single_select", autoCloseOnSingleSelect);
		args.putBoolean("hide_single_selection_radio_button", hideSingleSelectionRadio);
		CategoryPickerFragment fragment = new CategoryPickerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewModel = new ViewModelProvider(this).get(ContentTypesViewModel.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewBinder viewBinder = ViewBinder.inflate(com.zendelix.showcase.R.layout.fragment_container_module, inflater, container);

		Toolbar toolbar = viewBinder.findView(com.zendelix.showcase.R.id.toolbar);
		setupToolbar(toolbar);

		loadingStateView = viewBinder.findView(com.zendelix.showcase.R.id.loading_state);

		String[] preselectedArray = getArguments() != null ? getArguments().getStringArray("preselected_items") : null;
		preselectedIds = preselectedArray != null ? new HashSet<>(Arrays.asList(preselectedArray)) : new HashSet<>();
		String[] excludedTypesArray = getArguments() != null ? getArguments().getStringArray("types_to_exclude") : null;
		excludedTypes = excludedTypesArray != null ? new HashSet<>(Arrays.asList(excludedTypesArray)) : new HashSet<>();
		autoCloseOnSingleSelect = getArguments() != null && getArguments().getBoolean("auto_close_on_single_select", false);
		hideSingleSelectionRadio = getArguments() != null && getArguments().getBoolean("hide_single_selection_radio_button", false);

		// Looking the child up by tag reuses a picker the child fragment manager already holds
		// after recreation, so a second one is not stacked into the container.
		// commitAllowingStateLoss lets the transaction run even after state has been saved.
		treePicker = (TreePickerFragment) getChildFragmentManager().findFragmentByTag("tree_picker_fragment");
		if (treePicker == null && FragmentUtils.isAttached(this)) {
			treePicker = TreePickerFragment.newInstance(true, false, hideSingleSelectionRadio);
			getChildFragmentManager().beginTransaction()
				.replace(com.zendelix.showcase.R.id.fragment_container, treePicker, "tree_picker_fragment")
				.commitAllowingStateLoss();
		}

		View fragmentView = viewBinder.getRoot();
		onViewAttached(fragmentView);
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The busy state stays until the first delivery. Observing with the view lifecycle owner
		// limits updates to the lifetime of this view.
		loadingStateView.setState(LoadingStateView.State.BUSY);

		viewModel.getContentTypes().observe(getViewLifecycleOwner(), this::showCategories);
	}

	/**
	 * Show tree picker items or error view
	 */
	private void showCategories(List<ContentType> contentTypes) {
		// A null list counts as a failed load. The reload button sets busy again and calls
		// refresh, and the new result comes back through this same observer.
		if (contentTypes != null) {
			loadingStateView.setState(LoadingStateView.State.IDLE);

			// remove excluded content types
			if (excludedTypes != null && !excludedTypes.isEmpty()) {
				// The iterator removes entries from the delivered list in place. Matching uses the
				// same raw name that becomes the tree item id, so excluding {"poi"} drops the type
				// named "poi".
				Iterator<ContentType> iterator = contentTypes.iterator();
				while (iterator.hasNext()) {
					ContentType ct = iterator.next();
					if (excludedTypes.contains(ct.getName().mRawValue)) {
						iterator.remove();
					}
				}
			}

			treePicker.setItems(buildTreeItems(contentTypes, preselectedIds));
		}
		else {
			loadingStateView.setState(LoadingStateView.State.ERRONEOUS);
			loadingStateView.setOnReloadClickListener(this::retry);
		}
	}

	private void retry(View view) {
		loadingStateView.setState(LoadingStateView.State.BUSY);
		viewModel.refresh();
	}

	private List<TreePickerFragment.TreeItem> buildTreeItems(List<ContentType> contentTypes, Set<String> preselectedIds) {
		List<TreePickerFragment.TreeItem> treeItems = new ArrayList<>();
		for (ContentType contentType : contentTypes) {
			// Each content type becomes one flat item, with its title as the label and its raw
			// name as the id. With preselected {"tour"}, only the item whose id is "tour" starts
			// checked.
			TreePickerFragment.TreeItem treeItem = new TreePickerFragment.TreeItem(contentType.getTitle(), contentType.getName().mRawValue, null, -1, null);
			treeItem.setChecked(preselectedIds.contains(contentType.getName().mRawValue));
			treeItems.add(treeItem);
		}

		return treeItems;
	}

	@Override
	public void onChildSelectionChanged(TreePickerFragment.TreeItem item, boolean isChecked, List<TreePickerFragment.TreeItem> selectedItems) {
		// With no listener nothing happens, and auto-close does not happen either. When auto-close
		// is on, navigation back happens before the listener is notified.
		if (listener != null) {
			if (autoCloseOnSingleSelect) {
				navigateBack();
			}

			Set<String> ids = new HashSet<>();
			// The full selection is read from the tree picker rather than from the selectedItems
			// parameter. Ids are collected into a set, so duplicates collapse.
			for (TreePickerFragment.TreeItem treeItem : treePicker.getSelectedItems()) {
				ids.add(treeItem.getId());
			}
			listener.onCategoriesSelected(CategoryPickerFragment.this, toOoiTypes(ids));
		}
	}

	/**
	 * Values for which OoiType.from returns null are dropped, so the result can be shorter than
	 * the input. The order follows the set's iteration order, not the tree's order.
	 */
	private List<OoiType> toOoiTypes(Set<String> values) {
		List<OoiType> result = new ArrayList<>();
		for (String value : values) {
			OoiType type = OoiType.from(value);
			if (type != null) {
				result.add(type);
			}
		}
		return result;
	}

}
