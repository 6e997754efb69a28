/*
 * Shows the map catalog as a dialog sheet with a 12-column grid, and routes taps on paid or pro
 * entries to a purchase, a login or a navigation screen. The call order matters: onCreate builds
 * the client, the activity-scoped view models and the adapter, and onCreateView sizes the grid
 * cells by asking the adapter for item types. onActivityCreated sets the loading view to busy and
 * starts observing the catalog, and each onChanged then stores the catalog and hands it to the
 * adapter. The purchase path reads that stored catalog, so it only buys once a catalog has
 * arrived.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncAuthority;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.project.map.PayFeature;
import com.zendelix.showcase.AnalyticsTracker;
import com.zendelix.showcase.MainViewModel;
import com.zendelix.showcase.dialogs.FragmentLauncher;
import com.zendelix.showcase.viewmodel.CurrentUserProvider;
import com.zendelix.showcase.app.viewmodel.MapLayersViewModel;
import com.zendelix.showcase.billing.ActivityViewState;
import com.zendelix.showcase.billing.ConnectivityHelper;
import com.zendelix.showcase.billing.ProductIdentifier;
import com.zendelix.showcase.community.mypage.MyPageAction;
import com.zendelix.showcase.community.mypage.MyPageListener;
import com.zendelix.showcase.community.mypage.views.ProMembershipUpgradeView;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.framework.Logger2;
import com.zendelix.showcase.framework.dialog.SheetDialogFragment;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.map.style.MapCatalog;

import com.zendelix.showcase.R;

import kotlin.Unit;

public class MapLayerSelectionFragment extends SheetDialogFragment implements Observer<MapCatalog>, MyPageListener {

  private MapLayersViewModel viewModel;
  private MapLayerAdapter adapter;
  private LoadingStateView loadingStateView;
  private OAX client;
  private MapCatalog layers;
  private ActivityViewState paymentHandler;
  private GridLayoutManager layoutManager;

  /**
   * Stores two height limits in the arguments. For a 1080x1920 screen, the portrait limit is 1920
   * / 1.5 = 1280 and the landscape limit is the smaller side, 1080.
   */
  public static MapLayerSelectionFragment newInstance(Context context) {
    Bundle args = new Bundle();
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    args.putInt("max_height_portrait", Math.round(displayMetrics.heightPixels / 1.5f));
    args.putInt("max_height_landscape", Math.round(Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels)));
    MapLayerSelectionFragment fragment = new MapLayerSelectionFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    client = new OAX(requireContext());
    // The view model comes from the activity scope, so purchase state is shared with the activity
    // and outlives this sheet.
    paymentHandler = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
    viewModel = new ViewModelProvider(requireActivity()).get(MapLayersViewModel.class);
    // The adapter is built here, before any view exists, because the span lookup in onCreateView
    // queries it for item types.
    adapter = new MapLayerAdapter(this, paymentHandler, new MapLayerAdapter.MapLayerListener() {
      @Override
      public void onDismissRequest(boolean startPro) {
        // The sheet closes only when the pro flow is starting; otherwise it stays open.
        if (startPro) {
          MapLayerSelectionFragment.this.dismiss();
        }
      }

      @Override
      public void onProFeatureClicked(int source) {
        // When online, sources 1 and 2 both open the community page and any other value opens the
        // paywall or carousel. When offline, the user is asked to log in first.
        if (ConnectivityHelper.isConnected(requireContext())) {
          AnalyticsTracker.track(AnalyticsTracker.AnalyticsEvent.MAP_LAYER_PRO_FEATURE);
          if (source == 2) {
            NavigationActions.showCommunityPageDefault(MapLayerSelectionFragment.this);
          } else if (source == 1) {
            NavigationActions.showCommunityPageDefault(MapLayerSelectionFragment.this);
          } else {
            NavigationActions.showPaywallOrCarouselDefault(MapLayerSelectionFragment.this);
          }
        } else {
          FragmentLauncher.requireLogin(MapLayerSelectionFragment.this, this::onLoginResult);
        }
      }

      // Called with the login outcome. A declined login falls back to the paywall or carousel, and
      // null is returned as the Unit the callback expects.
      private Unit onLoginResult(Boolean loggedIn) {
        if (!loggedIn) {
          NavigationActions.showPaywallOrCarouselDefault(MapLayerSelectionFragment.this);
        }
        return null;
      }

      @Override
      public void onKnowledgePageRequested(String url) {
        NavigationActions.showKnowledgePageDefault(MapLayerSelectionFragment.this, new KnowledgePageFragment.Config(url));
      }

      @Override
      public void onPayFeatureClicked(PayFeature feature) {
        // When offline, a paid feature tap does nothing.
        if (ConnectivityHelper.isConnected(requireContext())) {
          final ProductIdentifier identifier = ProductIdentifier.fromName(feature.getName());
          final FragmentActivity activity = MapLayerSelectionFragment.this.getActivity();
          // A purchase needs a loaded catalog from onChanged, a feature name that maps to a known
          // product, and an attached activity. If any of these is missing, the community page
          // opens instead.
          if (layers != null && layers.getLayers() != null && identifier != null && activity != null) {
            // The dialog controller is told before the billing flow starts.
            MapLayerSelectionFragment.this.getDialogController().onPurchaseStarted();
            paymentHandler.startPurchase(
              activity,
              identifier.getTitle(activity),
              identifier.getDescription(activity),
              identifier.getProductId(activity));
          } else {
            NavigationActions.showCommunityPageDefault(MapLayerSelectionFragment.this);
          }
        }
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewBinder viewBinder = ViewBinder.inflate(
      R.layout.fragment_map_layers,
      inflater,
      container);
    Toolbar toolbar = viewBinder.findView(R.id.toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
    toolbar.setNavigationContentDescription(com.zendelix.showcase.R.string.back);
    toolbar.setTitle(com.zendelix.showcase.R.string.map_and_layers);
    toolbar.setTitleTextColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.customer_colors__app_bar_text));
    toolbar.setNavigationOnClickListener(this::onNavigationClicked);

    RecyclerView recyclerView = viewBinder.findView(R.id.map_layers_recycler_view);

    // Twelve columns divide evenly by both 4 and 3: base maps take 4 spans, giving 3 per row, and
    // other items take 3 spans, giving 4 per row.
    layoutManager = new GridLayoutManager(getActivity(), 12);
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      // Headers span the full width, base maps a third, all other items a quarter
      @Override
      public int getSpanSize(int position) {
        if (adapter.getItemViewType(position) == MapLayerItem.ItemType.HEADER.getViewType()) {
          return 12;
        } else if (adapter.getItemViewType(position) == MapLayerItem.ItemType.BASE_MAP.getViewType()) {
          return 4;
        } else {
          return 3;
        }
      }
    });
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);

    loadingStateView = viewBinder.findView(R.id.loading_state);
    ProMembershipUpgradeView upgradeView = viewBinder.findView(R.id.pro_upgrade_view);
    upgradeView.setListener(MapLayerSelectionFragment.this);
    // The upgrade view is rebound each time the current user changes.
    CurrentUserProvider.forFragment(this)
      .observe(getLifecycleOwner(), user -> bindUpgradeView(upgradeView, user));

    return viewBinder.getRoot();
  }

  private void onNavigationClicked(View view) {
    dismiss();
  }

  /** Dialogs the sheet opens outlive it: the sheet closes on the way into the pro flow. */
  @Override
  public void showDialog(androidx.fragment.app.DialogFragment dialog, String tag) {
    // The dialog is shown on the parent manager, not on this fragment's child manager, so
    // dismissing the sheet does not remove it.
    dialog.show(getParentFragmentManager(), tag);
  }

  private void bindUpgradeView(ProMembershipUpgradeView ownUserView, User currentUser) {
    ownUserView.bind(
      client,
      OAGlide.with(this),
      OoiFormatter.create(requireContext()),
      currentUser,
      RepositoryManager.instance(getContext()).getSyncStatus(SyncAuthority.COMMUNITY)
    );
  }

  @Override
  public void onResume() {
    super.onResume();
    // The sheet is marked shown on every resume.
    getDialogVisibility().setShown(true);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The flag is cleared only when the fragment is actually being removed. A pause caused by a
    // covering dialog or a configuration change keeps the sheet marked as shown.
    if (isRemoving()) {
      getDialogVisibility().setShown(false);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The view is set to busy before observing. If the view model already holds a catalog, the
    // observer may switch it to idle right away.
    loadingStateView.setState(LoadingStateView.State.BUSY);
    viewModel.getMapCatalog().observe(getLifecycleOwner(), this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pending client work is cancelled when the fragment is destroyed.
    client.cancel();
  }

  @Override
  public void onChanged(@Nullable MapCatalog layers) {
    // A null catalog is stored too, so the purchase path sees that no catalog is available.
    this.layers = layers;
    if (layers != null) {
      loadingStateView.setState(LoadingStateView.State.IDLE);
      adapter.setCatalog(this.layers);
    } else {
      loadingStateView.setState(LoadingStateView.State.ERRONEOUS);
      // Retry asks the view model to reload, and the result arrives back through this observer.
      loadingStateView.setOnReloadClickListener(this::onRetryClicked);
    }
  }

  private void onRetryClicked(View v) {
    viewModel.reload();
  }

  @Override
  public void onAction(MyPageAction action) {
    // Only OPEN_PRO_LANDING is handled; every other action is just logged as a warning.
    switch (action) {
      case OPEN_PRO_LANDING:
        NavigationActions.showCommunityPageDefault(this);
        break;
      default:
        Logger2.warn(MapLayerSelectionFragment.class.getName(), "Missing implementation for action " + action);
        break;
    }
  }

  @Override
  public int getTheme() {
    return R.style.AppTheme_Dialog_MapLayerSelection;
  }
}
