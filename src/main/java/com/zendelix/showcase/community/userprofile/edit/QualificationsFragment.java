/*
 * Lets the user tick qualifications in a three-level tree of country, group and qualification,
 * shown by a child TreePickerFragment. Preselected ids come from the argument bundle. Data is
 * fetched through LoginResultBroker after activity creation and arrives in onResult, which builds
 * tree items with the matching leaves checked. When the picker's selection changes, the checked
 * ids are mapped back to qualification objects from the last loaded countries and passed to the
 * injected listener. treePicker and preselectedIds are set in onCreateView and countries only on a
 * successful load, so the load and selection callbacks rely on that order.
 */
package com.zendelix.showcase.community.userprofile.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.R;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.ooi.OutdoorQualification;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationGroup;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.showcase.data.loaders.LoginResultBroker;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.geo.FragmentUtils;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.TreePickerFragment;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Child fragment to edit qualifications of a user.
 */
public class QualificationsFragment extends ModuleFragment
        implements ResultListener<List<OutdoorQualificationCountry>>,
        TreePickerFragment.OnChildSelectionListener {

    /**
     * May be null; selection changes are then not computed at all.
     */
    @BaseFragment.Inject
    private QualificationsListener listener;

    private LoadingStateView loadingView;

    private TreePickerFragment treePicker;

    /**
     * Filled from the arguments in onCreateView and read only when the tree is built after a load.
     */
    private Set<String> preselectedIds;

    /**
     * Last successful load; collectSelectedQualifications walks it, so it must be set before any
     * selection change is handled.
     */
    private List<OutdoorQualificationCountry> countries;

    public interface QualificationsListener {

        void onQualificationsSelected(List<OutdoorQualification> qualifications);
    }

    /**
     * Callback for LoginResultBroker.fetchQualifications, where a null list means the load failed.
     */
    @Override
    public void onResult(List<OutdoorQualificationCountry> outdoorQualificationCountries) {
        onQualificationsLoaded(outdoorQualificationCountries);
    }

    public static QualificationsFragment newInstance(Set<String> preselectedIds) {
        Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.qualifications);

        // A null or empty set stores no key, and onCreateView then falls back to an empty set, so
        // both cases behave the same.
        if (preselectedIds != null && !preselectedIds.isEmpty()) {
            String[] preselectedIdsArray = preselectedIds.toArray(new String[preselectedIds.size()]);
            args.putStringArray("preselected_items", preselectedIdsArray);
        }

        QualificationsFragment fragment = new QualificationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewBinder viewBinder = ViewBinder.inflate(com.zendelix.showcase.R.layout.fragment_container_module, inflater, container);
        setupToolbar((Toolbar) viewBinder.findView(com.zendelix.showcase.R.id.toolbar));

        loadingView = (LoadingStateView) viewBinder.findView(com.zendelix.showcase.R.id.loading_state);

        String[] preselectedIdsArray = getArguments() != null
                ? getArguments().getStringArray("preselected_items")
                : null;
        preselectedIds = preselectedIdsArray != null
                ? new HashSet<>(Arrays.asList(preselectedIdsArray))
                : new HashSet<>();

        // Looks up the child by tag first, so after the view is recreated the existing picker is
        // reused instead of a second one being added to the container.
        treePicker = (TreePickerFragment) getChildFragmentManager().findFragmentByTag("tree_picker_fragment");
        if (treePicker == null && FragmentUtils.isAttached(this)) {
            treePicker = TreePickerFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                    .replace(com.zendelix.showcase.R.id.fragment_container, treePicker, "tree_picker_fragment")
                    .commitAllowingStateLoss();
        }

        View view = viewBinder.getRoot();
        onViewAttached(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadQualifications();
    }

    private void loadQualifications() {
        loadingView.setState(LoadingStateView.State.BUSY);

        // Passes this fragment as the result listener, so the data comes back through onResult and
        // onQualificationsLoaded.
        LoginResultBroker.fetchQualifications(this, getArguments(), this);
    }

    public void onQualificationsLoaded(List<OutdoorQualificationCountry> qualificationCountries) {
        // null means the load failed. The error state is only shown while getContext() is
        // non-null, because the message string needs a context.
        if (qualificationCountries != null) {
            loadingView.setState(LoadingStateView.State.IDLE);

            countries = qualificationCountries;
            List<TreePickerFragment.TreeItem> nodes = buildTreeNodes(countries, preselectedIds);
            treePicker.setItems(nodes);
        } else if (getContext() != null) {
            loadingView.setState(LoadingStateView.State.ERRONEOUS);
            loadingView.setMessage(getContext().getString(R.string.action_try_reload));
            loadingView.setOnReloadClickListener(v -> onReloadClick(v));
        }
    }

    private void onReloadClick(View view) {
        // Empties the tree before fetching again, so stale items are not shown while the new
        // result is awaited.
        treePicker.clearItems();
        LoginResultBroker.fetchQualifications(this, getArguments(), true, this);
    }

    /**
     * Builds country nodes containing group nodes containing leaf nodes. Only leaves carry the
     * qualification id and get their checked state; country and group nodes use their title as the
     * id. Example: country "DE" with group "Climbing" holding a qualification with id q1 and title
     * "Guide" gives DE → Climbing → Guide(id q1), and Guide is checked when q1 is in
     * preselectedIds.
     */
    private static List<TreePickerFragment.TreeItem> buildTreeNodes(
            List<OutdoorQualificationCountry> qualificationCountries,
            Set<String> preselectedIds) {

        List<TreePickerFragment.TreeItem> items = new ArrayList<>();
        for (OutdoorQualificationCountry qualificationCountry : qualificationCountries) {
            List<TreePickerFragment.TreeItem> qualificationGroupItems = new ArrayList<>();
            for (OutdoorQualificationGroup qualificationGroup : qualificationCountry.getSubTypes()) {
                List<TreePickerFragment.TreeItem> qualificationItems = new ArrayList<>();
                for (PlatformDataObject qualification : qualificationGroup.getSubTypes()) {
                    TreePickerFragment.TreeItem qualificationItem = new TreePickerFragment.TreeItem(
                            qualification.getTitle(),
                            qualification.getId(),
                            null, -1, null);
                    qualificationItem.setChecked(preselectedIds.contains(qualification.getId()));
                    qualificationItems.add(qualificationItem);
                }
                qualificationGroupItems.add(new TreePickerFragment.TreeItem(
                        qualificationGroup.getTitle(),
                        qualificationGroup.getTitle(),
                        null, -1, qualificationItems));
            }
            items.add(new TreePickerFragment.TreeItem(
                    qualificationCountry.getTitle(),
                    qualificationCountry.getTitle(),
                    null, -1, qualificationGroupItems));
        }
        return items;
    }


    @Override
    public void onChildSelectionChanged(TreePickerFragment.TreeItem item, boolean isChecked, List<TreePickerFragment.TreeItem> selection) {
        if (listener != null) {
            // A set gives fast lookups in collectSelectedQualifications. Title ids of country or
            // group nodes in it match only a qualification whose id equals that title.
            Set<String> selectedIds = new HashSet<>();
            for (TreePickerFragment.TreeItem selectedItem : treePicker.getSelectedItems()) {
                selectedIds.add(selectedItem.getId());
            }

            List<OutdoorQualification> qualifications = collectSelectedQualifications(selectedIds);

            listener.onQualificationsSelected(qualifications);
        }
    }

    /**
     * Result order follows the loaded tree, not click order. A qualification whose id appears in
     * two groups is added once for each occurrence. Only id and title are copied into the new
     * OutdoorQualification objects.
     */
    private List<OutdoorQualification> collectSelectedQualifications(Set<String> selectedIds) {
        List<OutdoorQualification> qualifications = new ArrayList<>();
        for (OutdoorQualificationCountry qualificationCountry : countries) {
            for (OutdoorQualificationGroup qualificationGroup : qualificationCountry.getSubTypes()) {
                for (PlatformDataObject qualification : qualificationGroup.getSubTypes()) {
                    if (selectedIds.contains(qualification.getId())) {
                        qualifications.add(OutdoorQualification.builder()
                                .title(qualification.getTitle())
                                .id(qualification.getId())
                                .build());
                    }
                }
            }
        }

        return qualifications;
    }
}
