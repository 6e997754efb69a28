/*
 * Shows recommended literature and maps for tours and regions, combining free-text recommendations
 * with galleries of snippets loaded by ID. The factory stores the literature and map IDs as
 * arguments, and onCreate copies them into lists. onCreateView adds a loading view, and
 * onActivityCreated requests all snippets in one call, with literature IDs first. onSnippetsLoaded
 * stores the result and calls apply on the detailed ooi. The handle overloads then draw the texts
 * and up to two child gallery fragments, splitting the loaded list at the count of literature IDs.
 * Busy, idle and error states all go through the shared loadingView.
 */
package com.zendelix.showcase.content.verbose.details;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.framework.utils.CollectionUtils;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.showcase.R;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.showcase.architecture.viewmodel.SnippetsViewModel;
import com.zendelix.showcase.content.snippet.OoiSnippetsGalleryFragment;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.verbose.DetailedOoiUtils;
import com.zendelix.showcase.content.verbose.views.HeaderDescriptionView;
import com.zendelix.showcase.framework.DividerConfig;
import com.zendelix.showcase.framework.FragmentFactoryHolder;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.framework.geo.FragmentUtils;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the recommended literature and maps of a tour or region.
 */
public class LiteratureFragment extends OoiDetailFragment implements SnippetListFragment.ItemClickListener {

    /**
     * True when texts contain non-empty recommended literature or maps, or when DetailedOoiUtils
     * yields any literature or map IDs; no type check applies here, unlike the directions and
     * event modules.
     */
    public static boolean hasLiteratureOrMaps(OoiDetailed ooi) {
        return (ooi.getTexts() != null &&
                (CollectionUtils.isNotEmpty(ooi.getTexts().getRecommendedLiterature()) ||
                        CollectionUtils.isNotEmpty(ooi.getTexts().getRecommendedMaps()))) ||
                !DetailedOoiUtils.getLiteratureIds(ooi).isEmpty() ||
                !DetailedOoiUtils.getMapIds(ooi).isEmpty();
    }

    public static LiteratureFragment newInstance(
            Context context,
            List<String> literatureIds,
            List<String> mapIds) {

        Bundle arguments = new Bundle();
        arguments.putInt("module_title_id", R.string.literature);
        // Both lists are stored as String arrays under their keys, so neither list may be null.
        arguments.putStringArray("literature_ids", literatureIds.toArray(new String[0]));
        arguments.putStringArray("maps_ids", mapIds.toArray(new String[0]));

        LiteratureFragment fragment = new LiteratureFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Supplies the snippet LiveData and the reload action.
     */
    private SnippetsViewModel viewModel2;
    /**
     * Filled from the arguments; its size marks where the loaded snippet list splits between the
     * literature and map galleries.
     */
    private List<String> literatureIds;
    private List<String> mapIds;

    private LoadingStateView loadingView;
    /**
     * Stays null until the first successful load, and the handle methods draw nothing while it is
     * null.
     */
    private List<OoiSnippet> snippets;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel2 = new ViewModelProvider(this).get(SnippetsViewModel.class);

        // The lists start empty, so missing or empty argument arrays simply mean no gallery is
        // added.
        literatureIds = new ArrayList<>();
        mapIds = new ArrayList<>();
        if (getArguments() != null) {
            String[] literatureIds = getArguments().getStringArray("literature_ids");
            if (literatureIds != null && literatureIds.length > 0) {
                this.literatureIds.addAll(Arrays.asList(literatureIds));
            }

            String[] mapIds = getArguments().getStringArray("maps_ids");
            if (mapIds != null && mapIds.length > 0) {
                this.mapIds.addAll(Arrays.asList(mapIds));
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // loadingView is created in onCreateView, which runs before onActivityCreated, so it
        // exists here.
        loadingView.setState(LoadingStateView.State.BUSY);

        // literature snippets come first, followed by the map snippets
        List<String> snippetIds = new ArrayList<>();
        snippetIds.addAll(literatureIds);
        snippetIds.addAll(mapIds);

        // The observer is bound to the view lifecycle owner, so results stop arriving once the
        // view is destroyed.
        viewModel2.loadSnippets(snippetIds).observe(getViewLifecycleOwner(), this::onSnippetsLoaded
        );
    }

    private void onSnippetsLoaded(List<OoiSnippet> ooiSnippets) {
        // A null result is treated as a failed load and switches the loading view to its error
        // state, where the reload listener is active.
        if (ooiSnippets != null) {
            snippets = ooiSnippets;
            if (getOoiDetailed() != null) {
                // snippets must be set before apply, because the handle methods return early while
                // it is null; if there is no detailed ooi, nothing is drawn.
                getOoiDetailed().apply(this);
            }
        } else {
            loadingView.setState(LoadingStateView.State.ERRONEOUS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // Gives the shared container a 16 dp top padding.
            LinearLayout linearLayout = view.findViewById(com.zendelix.showcase.R.id.linear_layout_container);
            linearLayout.setPadding(0, DisplayUtils.dpToPx(requireContext(), 16), 0, 0);
        }

        // The loading view is the first child this fragment adds, so texts and galleries added
        // later appear below it.
        loadingView = new LoadingStateView(getContext());
        loadingView.setPaddingRelative(0, (int) getResources().getDimension(com.zendelix.showcase.R.dimen.activity_vertical_margin), 0, 0);
        loadingView.setOnReloadClickListener(this::onReloadClicked);
        addToContainer(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return view;
    }

    /**
     * Shows the busy state again before asking the view model to reload.
     */
    private void onReloadClicked(View view) {
        loadingView.setState(LoadingStateView.State.BUSY);

        viewModel2.reload();
    }

    @Override
    public void handle(Tour tour) {
        if (snippets != null) {
            loadingView.setState(LoadingStateView.State.IDLE);

            // Records whether either recommendation text produced a description; this decides
            // whether a divider goes above the literature gallery.
            boolean hasAdded = false;
            if (tour.getTexts() != null) {
                Texts texts = tour.getTexts();
                HeaderDescriptionView recommendationsView = LayoutHelper.addHeaderWithText(requireContext(), getContainer(), R.string.bookRecommendations_author, texts.getRecommendedLiterature());
                // The maps text block is told whether the literature block above it has a
                // description.
                HeaderDescriptionView mapsView = LayoutHelper.addDescriptionHeader(requireContext(), getContainer(), R.string.mapRecommendations_author, texts.getRecommendedMaps(), recommendationsView.hasDescription());
                hasAdded = recommendationsView.hasDescription() || mapsView.hasDescription();
            }

            if (!literatureIds.isEmpty()) {
                OoiSnippetsGalleryFragment galleryFragment = getOrCreateSnippetFragment(R.string.bookRecommendations, "literature_fragment", hasAdded);
                // For example, 2 literature IDs and 3 map IDs request 5 snippets: indices 0 to 1
                // fill the literature gallery and 2 to 4 fill the maps gallery. This requires the
                // loaded list to keep the request order with one snippet per ID.
                galleryFragment.setSnippets(snippets.subList(0, literatureIds.size()));
            }
            if (!mapIds.isEmpty()) {
                // The maps gallery gets a divider whenever something comes before it, either a
                // text block or the literature gallery.
                OoiSnippetsGalleryFragment galleryFragment = getOrCreateSnippetFragment(R.string.mapRecommendations, "maps_fragment", hasAdded || !literatureIds.isEmpty());
                galleryFragment.setSnippets(snippets.subList(literatureIds.size(), snippets.size()));
            }
        }
    }

    @Override
    public void handle(Region region) {
        if (snippets != null) {
            loadingView.setState(LoadingStateView.State.IDLE);

            boolean hasAdded = false;
            if (region.getTexts() != null) {
                Texts texts = region.getTexts();
                HeaderDescriptionView recommendationsView = LayoutHelper.addHeaderWithText(requireContext(), getContainer(), R.string.bookRecommendations_author, texts.getRecommendedLiterature());
                HeaderDescriptionView mapsView = LayoutHelper.addDescriptionHeader(requireContext(), getContainer(), R.string.mapRecommendations_author, texts.getRecommendedMaps(), recommendationsView.hasDescription());
                hasAdded = recommendationsView.hasDescription() || mapsView.hasDescription();
            }

            if (!literatureIds.isEmpty()) {
                OoiSnippetsGalleryFragment galleryFragment = getOrCreateSnippetFragment(R.string.bookRecommendations, "literature_fragment", hasAdded);
                galleryFragment.setSnippets(snippets.subList(0, literatureIds.size()));
            }
            if (!mapIds.isEmpty()) {
                OoiSnippetsGalleryFragment galleryFragment = getOrCreateSnippetFragment(R.string.mapRecommendations, "maps_fragment", hasAdded || !literatureIds.isEmpty());
                galleryFragment.setSnippets(snippets.subList(literatureIds.size(), snippets.size()));
            }
        }
    }

    @Override
    public void onItemClicked(SnippetListFragment listFragment, OoiSnippet snippet) {
        NavigationActions.showSnippetFromFragment(listFragment, snippet);
    }

    /**
     * Returns the child gallery registered under tag, creating it on first use together with an
     * optional divider above it; returns null when this fragment is not attached.
     */
    private OoiSnippetsGalleryFragment getOrCreateSnippetFragment(
            int itemTitleId,
            String tag,
            boolean addDivider) {

        if (FragmentUtils.isAttached(this)) {
            FragmentManager fragmentManager = getChildFragmentManager();
            // Looking up by tag lets a later load, such as one after a reload, reuse the existing
            // gallery instead of adding a second one.
            Fragment fragment = fragmentManager.findFragmentByTag(tag);

            OoiSnippetsGalleryFragment galleryFragment;

            if (fragment == null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                if (addDivider) {
                    // The divider fragment is added without a tag, in the same transaction and
                    // before the gallery, so it sits directly above it and is created only once.
                    transaction.add(com.zendelix.showcase.R.id.linear_layout_container,
                            FragmentFactoryHolder.create(
                                    DividerConfig.builder()
                                            .setInsetPx(64)
                                            .setShowTop(true)
                                            .setStartOffsetPx(16)
                                            .build(getContext())));
                }

                // The gallery is titled with the given string and shows at most 5 snippets,
                // starting from the first, without a header of its own.
                galleryFragment = OoiSnippetsGalleryFragment.newBuilder()
                        .setTitle(getString(itemTitleId))
                        .setArgumentsFactory(SnippetListFragment
                                .builder()
                                .setMaxVisibleCount(5)
                                .setStartIndex(0)
                                .setHasHeader(false))
                        .build();
                transaction.add(com.zendelix.showcase.R.id.linear_layout_container, galleryFragment, tag);
                // Commits synchronously so the gallery is attached before the caller calls
                // setSnippets and can be found by tag on the next call; allowing state loss avoids
                // an exception if the host state was already saved.
                transaction.commitNowAllowingStateLoss();
            } else {
                galleryFragment = (OoiSnippetsGalleryFragment) fragment;
            }

            return galleryFragment;
        }

        return null;
    }

}
