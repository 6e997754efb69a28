/*
 * Hosts a snippet list inside a sheet dialog and reacts to the list's callbacks. The list is
 * configured by the Bundle built in newInstance, which onCreateView hands back to
 * SnippetListFragment to create the child. When a non-empty result arrives, onItemsLoaded shows
 * the item count and, through the injected map listener, clears the snippet marker and moves the
 * camera to the centre of the items' bounding box. Item clicks pass straight through to the
 * injected click listener.
 */
package com.zendelix.showcase.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.data.paging.PagedResult;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.dialog.SheetDialogFragment;
import com.zendelix.showcase.framework.geo.FragmentUtils;
import com.zendelix.framework.views.ViewBinder;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClusterSnippetFragment extends SheetDialogFragment implements SnippetListFragment.LoadListener, SnippetListFragment.ItemClickListener {

    /**
     * The builder's Bundle becomes the fragment arguments, so onCreateView can rebuild the same
     * list configuration after recreation.
     */
    public static ClusterSnippetFragment newInstance(SnippetListFragment.Builder snippetListArgsBuilder) {
        final Bundle arguments = snippetListArgsBuilder.build();

        final ClusterSnippetFragment fragment = new ClusterSnippetFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Set by BaseFragment injection; either listener may stay null, so each use checks it first.
     */
    @BaseFragment.Inject
    private SnippetListFragment.ItemClickListener itemClickListener;

    @BaseFragment.Inject
    private MapSnippetFragment.MapInteractionListener mapListener;

    private TextView countTextView;
    private SnippetListFragment snippetListFragment;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewBinder viewBinder = ViewBinder.inflate(R.layout.fragment_cluster_map_snippet_bottom_sheet_dialog, inflater, container);
        countTextView = (TextView) viewBinder.findView(R.id.text_count);
        // Hidden until the first non-empty load, so an empty or null result never shows a count.
        countTextView.setVisibility(View.GONE);

        // After recreation the child list is restored into the container. A new one is created
        // only when none exists and FragmentUtils.isAttached(this) passes.
        snippetListFragment = (SnippetListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if (snippetListFragment == null && FragmentUtils.isAttached(this)) {
            snippetListFragment = SnippetListFragment.builderFromArguments(getArguments()).createFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, snippetListFragment).commitAllowingStateLoss();
        }

        return viewBinder.getRoot();
    }

    @Override
    public void onItemsLoaded(SnippetListFragment fragment, PagedResult<OoiSnippet> result) {
        // A null or empty result changes nothing: the count keeps its previous state and the
        // camera does not move.
        if (result == null || result.getItems().isEmpty()) {
            return;
        }

        countTextView.setVisibility(View.VISIBLE);
        // Shows the size of this result's item list in the default locale, so three items give the
        // text 3.
        countTextView.setText(String.format(Locale.getDefault(), "%d", result.getItems().size()));

        if (mapListener != null) mapListener.withMapInteraction(mapController -> zoomToSnippets(result, mapController));
    }

    private void zoomToSnippets(PagedResult result, MapBoxFragment.MapInteraction mapController) {
        // Returns before touching the map once the fragment is detached or has saved its state;
        // the move is simply dropped, not retried.
        if (isDetached() || isStateSaved()) {
            return;
        }

        List<ApiLocation> points = new ArrayList<>();
        for (OoiSnippet snippet : (List<OoiSnippet>) result.getItems()) {
            points.add(snippet.getPoint());
        }

        // Only the box centre is used below, because the CameraPosition sets nothing but its
        // target.
        BoundingBox bbox = BoundingBox.builder().points(points).build();
        final ApiLocation center = bbox.getCenter();

        mapController.clearSnippetMarker();
        mapController.moveCamera(
                new CameraPosition.Builder()
                        .target(new LatLng(center.getLatitude(), center.getLongitude()))
                        .build()
        );
    }

    @Override
    public void onItemClicked(final SnippetListFragment fragment, final OoiSnippet ooiSnippet) {
        if (itemClickListener != null) {
            itemClickListener.onItemClicked(fragment, ooiSnippet);
        }
    }
}
