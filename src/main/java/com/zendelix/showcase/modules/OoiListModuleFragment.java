package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.zendelix.framework.views.ViewBinder;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.navigation.NavigationActions;

import com.zendelix.showcase.R;

/**
 * Module that hosts a single SnippetListFragment under a toolbar. It also acts as the list's click
 * listener, so clicks can be rerouted to an injected listener.
 */
public class OoiListModuleFragment extends ModuleFragment implements SnippetListFragment.ItemClickListener {

    @BaseFragment.Inject
    private SnippetListFragment.ItemClickListener itemClickListener;

    /**
     * @param titleId the module title resource id
     * @param builder the snippet list builder to be used
     * @return a new instance of this class
     */
    public static OoiListModuleFragment newInstance(int titleId, SnippetListFragment.Builder builder) {
        // The title is written into the builder's own bundle, so one arguments bundle carries both
        // the list setup and the module title.
        final OoiListModuleFragment fragment = new OoiListModuleFragment();
        final Bundle arguments = builder.build();
        arguments.putInt("module_title_id", titleId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * @param title   the module title
     * @param builder the snippet list builder to be used
     * @return a new instance of this class
     */
    public static OoiListModuleFragment newInstance(String title, SnippetListFragment.Builder builder) {
        final OoiListModuleFragment fragment = new OoiListModuleFragment();
        final Bundle arguments = builder.build();
        arguments.putString("module_title", title);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView later rebuilds the list from getArguments(), so the builder's output must
        // stay in the arguments.
        final ViewBinder binder = ViewBinder.inflate(R.layout.fragment_ooi_list_module, inflater, container);

        setupToolbar((Toolbar) binder.findView(R.id.toolbar));

        // The child list is created only when the container is still empty. After the view is
        // recreated, the restored child is reused instead of a second one being added.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container) == null && com.zendelix.showcase.framework.geo.FragmentUtils.isAttached(this)) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, SnippetListFragment
                            .builderFromArguments(getArguments())
                            .createFragment())
                    .commitAllowingStateLoss();
        }

        onViewAttached(binder.findView(R.id.fragment_container));

        return binder.getRoot();
    }

    /**
     * Forward the action to the optional {@link #itemClickListener} or handle it.
     *
     * @param snippetFragment the snippet list fragment
     * @param snippet         the selected snippet
     */
    @Override
    public void onItemClicked(final SnippetListFragment snippetFragment, final OoiSnippet snippet) {
        // An injected listener fully replaces the default snippet navigation.
        if (itemClickListener != null) {
            itemClickListener.onItemClicked(snippetFragment, snippet);
        } else {
            NavigationActions.showSnippetFromFragment(snippetFragment, snippet);
        }
    }
}
