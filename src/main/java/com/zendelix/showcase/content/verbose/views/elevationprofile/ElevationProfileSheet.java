/*
 * Shows a full-width sheet with an extended elevation profile and a way-type legend for a tour or
 * track that it loads by id. newInstance stores the id in the arguments, and onActivityCreated
 * loads the ooi through DetailViewModel and observes it. Each emitted value reaches setOoi through
 * onChanged, which fills the profile and the legend and, for a tour, requests the POIs that are
 * related to its elevation profile. Touches on the scroll container are re-sent to the profile
 * with Y shifted into its coordinates, and the close button is placed again after each layout from
 * the profile's measured width. The views are looked up in onCreateView, so setOoi needs that to
 * have run first.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.sdk.objects.ooi.RelatedPoi;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.showcase.viewmodel.DetailViewModel;
import com.zendelix.showcase.architecture.viewmodel.PoiViewModel;
import com.zendelix.showcase.framework.dialog.SheetDialogFragment;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The elevation profile sheet which forwards touches on its scroll container to the profile.
 */
public class ElevationProfileSheet extends SheetDialogFragment implements Observer<OoiDetailed> {

  /**
   * Set in onCreateView; setOoi, the touch forwarder and the layout listeners all read it, so they
   * rely on the view already being inflated.
   */
  private ElevationProfileView profileView;
  private ElevationProfileWayTypeView wayTypeLegendView;
  private DetailViewModel ooiViewModel;
  private PoiViewModel poiViewModel;
  /**
   * Pixel value of 45dp; it goes both to the profile offsets and to the legend margins so the two
   * line up vertically.
   */
  private int topMargin;
  /**
   * Pixel value of 20dp; it also fixes how far the close button's end edge sits from the profile's
   * far edge.
   */
  private int endMargin;
  private ImageButton closeButton;
  /**
   * Read from a resource bool and used to choose which side margin holds the close button offset.
   */
  private boolean isRightToLeft;

  /**
   * Called by the LiveData observer registered in onActivityCreated, so every new value of the ooi
   * is applied to the views again.
   */
  @Override
  public void onChanged(@Nullable OoiDetailed ooiDetailed) {
    setOoi(ooiDetailed);
  }

  /**
   * Static creator that packs the ooi id in its arguments.
   *
   * @param ooiDetailed The ooi containing the profile.
   */
  public static ElevationProfileSheet newInstance(OoiDetailed ooiDetailed) {
    ElevationProfileSheet frag = new ElevationProfileSheet();
    Bundle b = new Bundle();
    b.putBoolean("start_expanded", true);
    b.putBoolean("lock_bottom_sheet", true);
    b.putBoolean("full_width", true);
    // Only the id goes into the arguments; onActivityCreated reads it back to load the ooi and
    // dismisses the sheet if it is absent.
    b.putString("ooi_id", ooiDetailed.getId());
    frag.setArguments(b);
    return frag;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Passing this scopes both view models to this fragment.
    ooiViewModel = new ViewModelProvider(this).get(DetailViewModel.class);
    poiViewModel = new ViewModelProvider(this).get(PoiViewModel.class);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    final ViewBinder viewBinder = ViewBinder.inflate(R.layout.ooi_details_module_elevation_profile_extended_view, inflater, container);
    final View view = viewBinder.getRoot();

    profileView = view.findViewById(R.id.elevation_profile);
    profileView.setHasMapEnabled(false);
    profileView.setWithWayInfo(true);
    profileView.setStatic(true);

    wayTypeLegendView = view.findViewById(R.id.elevation_profile_legend);
    closeButton = view.findViewById(R.id.button_close);

    final NestedScrollView scrollContainer = view.findViewById(R.id.scroll_container);

    topMargin = DisplayUtils.dpToPx(requireContext(), 45);
    endMargin = DisplayUtils.dpToPx(requireContext(), 20);
    profileView.setOffsets(endMargin, topMargin);
    profileView.setWithPois(true);
    profileView.setExtendedElevationProfile(true);
    wayTypeLegendView.setMargins(endMargin, topMargin);

    // Fires after every layout pass, so the button follows changes in the profile's width; the
    // equality check in setCloseButtonMargins keeps this from looping.
    profileView.getViewTreeObserver().addOnGlobalLayoutListener(() -> repositionCloseButton());

    // The forwarder returns true, so the scroll container consumes every touch it receives and the
    // profile gets a shifted copy instead.
    scrollContainer.setOnTouchListener((v, event) -> forwardTouchToProfile(viewBinder, v, event));

    wayTypeLegendView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Tells the profile how tall the legend is after each layout change of the legend.
        profileView.setLegendHeight(wayTypeLegendView.getMeasuredHeight());
      }
    });

    closeButton.setOnClickListener(v -> onCloseClicked(v));
    isRightToLeft = getResources().getBoolean(com.zendelix.showcase.R.bool.is_right_to_left);
    return view;
  }

  private void repositionCloseButton() {
    // Example: profile width 1080px and endMargin 60px (20dp at 3x density) give a gap of 1020px,
    // with the button 8dp from the top.
    setCloseButtonMargins(profileView.getMeasuredWidth() - endMargin, DisplayUtils.dpToPx(requireContext(), 8));
  }

  private void setCloseButtonMargins(int gap, int topMargin) {
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // The button's end edge lands at gap; with a 144px button and gap 1020 the start margin is
    // 876px, which goes on the right instead in right-to-left layouts.
    final int start = gap - closeButton.getWidth();
    layoutParams.setMargins(isRightToLeft ? 0 : start, topMargin, isRightToLeft ? start : 0, 0);
    // Equal margins set again would lay the sheet out again after each layout, without end.
    ViewGroup.MarginLayoutParams old = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
    if (old.leftMargin != layoutParams.leftMargin || old.topMargin != layoutParams.topMargin || old.rightMargin != layoutParams.rightMargin) {
      closeButton.setLayoutParams(layoutParams);
    }
  }

  /**
   * topDiff is the profile's vertical distance from the root on screen; with the root at y=200 and
   * the profile at y=350 a touch at y=400 reaches the profile as y=250, while X is passed
   * unchanged.
   */
  private boolean forwardTouchToProfile(ViewBinder viewBinder, View v, MotionEvent event) {
    int[] viewBinderPosition = new int[2];
    int[] profilePosition = new int[2];
    viewBinder.getRoot().getLocationOnScreen(viewBinderPosition);
    profileView.getLocationOnScreen(profilePosition);
    int topDiff = profilePosition[1] - viewBinderPosition[1];

    final MotionEvent touch = MotionEvent.obtain(
        event.getDownTime(),
        event.getEventTime(),
        event.getAction(),
        event.getX(),
        event.getY() - topDiff,
        event.getMetaState());
    profileView.onTouchEvent(touch);
    return true;
  }

  private void onCloseClicked(View v) {
    dismiss();
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Arguments can be null when the sheet is not built by newInstance; a null bundle or missing
    // id both end in dismiss.
    final String ooiId = getArguments() != null ? getArguments().getString("ooi_id") : null;

    if (ooiId != null) {
      ooiViewModel.loadOoi(ooiId, null, null).observe(getLifecycleOwner(), this);
    } else {
      dismiss();
    }
  }

  /**
   * Handles a Tour or a Track; null or any other type leaves the views as they are.
   */
  public void setOoi(OoiDetailed ooiDetailed) {
    if (ooiDetailed != null && ooiDetailed instanceof Tour) {
      Tour tour = (Tour) ooiDetailed;
      // Keeps, in the tour's order, only the ids of POIs carrying the elevation-profile relation.
      List<String> poiIds = new ArrayList<>();
      for (RelatedPoi poi : tour.getPois()) {
        if (poi.hasRelation(RelatedPoi.Relation.IS_ELEVATION_PROFILE)) {
          poiIds.add(poi.getId());
        }
      }

      profileView.setData(tour);

      // POIs arrive asynchronously and setPois ignores a null list.
      poiViewModel.getPois(poiIds).observe(getLifecycleOwner(), list -> ElevationProfileSheet.this.setPois(list));

      // The legend shows only when the way-type info has a legend with at least one entry.
      if (tour.getWayTypeInfo() != null && tour.getWayTypeInfo().getLegend() != null && tour.getWayTypeInfo().getLegend().size() >= 1) {
        wayTypeLegendView.setVisibility(View.VISIBLE);
        wayTypeLegendView.setData(tour);
      } else {
        wayTypeLegendView.setVisibility(View.GONE);
      }
      // New data can change the layout, so the button is placed again with the same values the
      // layout listener uses.
      setCloseButtonMargins(profileView.getMeasuredWidth() - endMargin, DisplayUtils.dpToPx(requireContext(), 8));
    } else if (ooiDetailed != null && ooiDetailed instanceof Track) {
      // A track gets the profile only; no POIs are loaded and the legend is hidden.
      profileView.setData((Track) ooiDetailed);
      wayTypeLegendView.setVisibility(View.GONE);
      setCloseButtonMargins(profileView.getMeasuredWidth() - endMargin, DisplayUtils.dpToPx(requireContext(), 8));
    }

  }

  private void setPois(final List poiList) {
    if (poiList != null) {
      profileView.setPois(poiList);
    }
  }

}
