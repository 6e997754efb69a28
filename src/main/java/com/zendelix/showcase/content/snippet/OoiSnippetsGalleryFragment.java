/*
 * Shows a list of snippets under an optional header (title, subtitle, action button), with an
 * optional large see-all button below it. All settings travel in one arguments Bundle built by
 * GalleryBuilder. onCreateView reads the header keys from that Bundle and passes the same Bundle
 * to SnippetListFragment.builderFromArguments to create the child list fragment. The fragment sits
 * between that child list and its own injected listeners: it forwards load, click and visibility
 * events, and it hides itself on empty results when auto-hide is set. Callers push data through
 * setSnippets, which does nothing until onCreateView has found or created the list fragment.
 */
package com.zendelix.showcase.content.snippet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.data.paging.PagedResult;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.geo.FragmentUtils;
import com.zendelix.showcase.framework.views.StandardButton;

import com.zendelix.showcase.R;

import java.util.List;

public class OoiSnippetsGalleryFragment extends BaseFragment implements SnippetListFragment.LoadListener,
    SnippetListFragment.ItemClickListener, SnippetListFragment.VisibleItemListener {

  /**
   * These listeners are filled through the BaseFragment.Inject annotation. Any of them may be
   * null, so every forward checks first.
   */
  @BaseFragment.Inject
  private SnippetListFragment.LoadListener pageListener;
  @BaseFragment.Inject
  private SnippetListFragment.ItemClickListener clickListener;
  @BaseFragment.Inject
  private SnippetListFragment.VisibleItemListener indexClickListener;
  @BaseFragment.Inject
  private GalleryActionListener actionListener;

  /**
   * Copied from the arguments in onCreateView and read by applyEmptyState; it stays false when the
   * fragment has no arguments.
   */
  private boolean autoHideIfEmpty;
  /**
   * Set in onCreateView, either to the child already in the container or to a new one. It is null
   * before that, which makes setSnippets return at once.
   */
  private SnippetListFragment listFragment;

  public static GalleryBuilder newBuilder() {
    return new GalleryBuilder();
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    ViewBinder binder = ViewBinder.inflate(R.layout.fragment_ooi_snippets_gallery, inflater, container);

    View headerWrapper = binder.findView(R.id.header_layout);

    TextView headerTitle = binder.findView(R.id.header_text_title);
    TextView headerSubtitle = binder.findView(R.id.header_text_subtitle);
    TextView headerButton = binder.findView(R.id.header_button);

    View largeButtonContainer = binder.findView(R.id.large_see_all_button_container);
    StandardButton largeButton = binder.findView(R.id.large_see_all_button);

    // These defaults hold only when there are no arguments, and some differ from the argument
    // defaults below. For example, showButton is true here, but the builder writes false unless
    // setShowButton(true) is called, and large header padding is on here but off when the key is
    // absent.
    String title = null;
    String subtitle = null;
    boolean showButton = true;
    int headerButtonTextResId = -1;
    boolean useLargeHeaderPadding = true;
    int backgroundColorResId = -1;

    String largeButtonText = null;
    int largeButtonTextResId = -1;

    if (getArguments() != null) {
      title = getArguments().getString("header_title");
      subtitle = getArguments().getString("header_subtitle");
      showButton = getArguments().getBoolean("header_show_button", true);
      headerButtonTextResId = getArguments().getInt("show_all_button_text_res_id", -1);
      autoHideIfEmpty = getArguments().getBoolean("auto_hide_if_empty", false);
      useLargeHeaderPadding = getArguments().getBoolean("use_large_header_padding", false);
      backgroundColorResId = getArguments().getInt("background_color_res_id", -1);

      // A string resource id takes precedence over plain text. With neither set, largeButtonText
      // stays null and the large button container is hidden.
      largeButtonTextResId = getArguments().getInt("large_button_text_res_id", -1);
      if (largeButtonTextResId != -1) {
        largeButtonText = getString(largeButtonTextResId);
      }
      else {
        largeButtonText = getArguments().getString("large_button_text", null);
      }
    }

    TextViewUtils.setTextOrHide(headerTitle, title);
    TextViewUtils.setTextOrHide(headerSubtitle, subtitle);

    // Adds 16dp above the title and below the subtitle and keeps their other paddings.
    if (useLargeHeaderPadding) {
      int padding = DisplayUtils.dpToPx(requireContext(), 16.0F);
      headerTitle.setPadding(headerTitle.getPaddingLeft(), padding, headerTitle.getPaddingRight(),
          headerTitle.getPaddingBottom());
      headerSubtitle.setPadding(headerSubtitle.getPaddingLeft(), headerSubtitle.getPaddingTop(),
          headerSubtitle.getPaddingRight(), padding);
    }

    if (!showButton) {
      headerButton.setVisibility(View.GONE);
    }
    else {
      if (headerButtonTextResId != -1) {
        headerButton.setText(headerButtonTextResId);
      }
      // The header button and the large button both end in the same onActionRequested call, so the
      // listener gets the same event from either.
      headerButton.setOnClickListener(v -> onHeaderButtonClicked(v));

      // With no title, the subtitle is anchored below the header button in the RelativeLayout so
      // the two do not overlap.
      if (headerTitle.getVisibility() == View.GONE) {
        RelativeLayout.LayoutParams subParams = (RelativeLayout.LayoutParams) headerSubtitle.getLayoutParams();
        subParams.addRule(RelativeLayout.BELOW, R.id.header_button);
        headerSubtitle.setLayoutParams(subParams);
      }
    }

    if (largeButtonText != null) {
      largeButtonContainer.setVisibility(View.VISIBLE);

      largeButton.setOnClickListener(v -> onLargeButtonClicked(v));
      largeButton.setText(largeButtonText);
    }
    else {
      largeButtonContainer.setVisibility(View.GONE);
    }

    // The header wrapper collapses only when the title, the subtitle and the button are all
    // hidden.
    if (headerTitle.getVisibility() == View.GONE
        && headerSubtitle.getVisibility() == View.GONE
        && headerButton.getVisibility() == View.GONE) {
      headerWrapper.setVisibility(View.GONE);
    }

    // -1 means no colour was set; otherwise the colour resource is resolved against the current
    // context and painted on the root.
    if (backgroundColorResId != -1) {
      binder.getRoot().setBackgroundColor(ContextCompat.getColor(requireContext(), backgroundColorResId));
    }

    // Looking in the container first reuses a child that the fragment manager restored, so a
    // second list is not stacked on top when the fragment is recreated. A new child is added only
    // while this fragment is attached.
    listFragment =
        (SnippetListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);
    if (listFragment == null && FragmentUtils.isAttached(OoiSnippetsGalleryFragment.this)) {
      listFragment =
          SnippetListFragment.builderFromArguments(getArguments()).createFragment();

      // commitAllowingStateLoss lets the replace go through even after the host has saved its
      // state, at the cost of the change being missing from that saved state.
      getChildFragmentManager().beginTransaction()
          .replace(R.id.fragment_container, listFragment)
          .commitAllowingStateLoss();
    }

    return binder.getRoot();
  }

  private void onHeaderButtonClicked(View v) {
    if (actionListener != null) {
      actionListener.onActionRequested(OoiSnippetsGalleryFragment.this);
    }
  }

  private void onLargeButtonClicked(View v) {
    if (actionListener != null) {
      actionListener.onActionRequested(OoiSnippetsGalleryFragment.this);
    }
  }

  /**
   * The order matters. Without a list fragment there is nothing to fill. applyEmptyState may hide
   * the view and end the call. A null list is skipped only after applyEmptyState has had the
   * chance to show the view again.
   */
  public void setSnippets(List<OoiSnippet> snippets) {
    if (listFragment == null) {
      return;
    }

    if (applyEmptyState(snippets)) {
      return;
    }

    if (snippets == null) {
      return;
    }

    // Caps how many items reach the list. For example, a max of 5 with 12 snippets passes the
    // first five, a max of 5 with 3 snippets passes all three, and -1 passes the whole list.
    int maxVisibleCount = -1;
    if (getArguments() != null) {
      maxVisibleCount = getArguments().getInt("max_visible_count", -1);
    }

    if (maxVisibleCount != -1) {
      listFragment.setItems(snippets.subList(0, Math.min(maxVisibleCount, snippets.size())));
    }
    else {
      listFragment.setItems(snippets);
    }
  }

  /**
   * Returns true only when auto-hide is on, the view exists and the list is empty, and in that
   * case it has hidden the view. A null or non-empty list makes the view visible again and returns
   * false. With auto-hide off, nothing is touched.
   */
  private boolean applyEmptyState(List<OoiSnippet> snippets) {
    if (autoHideIfEmpty) {
      final View view = getView();
      if (view != null) {
        if (snippets != null && snippets.isEmpty()) {
          view.setVisibility(View.GONE);
          return true;
        }

        view.setVisibility(View.VISIBLE);
      }
    }

    return false;
  }

  @Override
  public void onItemsLoaded(SnippetListFragment listFragment, PagedResult<OoiSnippet> snippets) {
    // Pages loaded by the child list also drive the empty state, and then the event goes on to the
    // injected listener with the same arguments.
    applyEmptyState(snippets.getItems());

    if (pageListener != null) {
      pageListener.onItemsLoaded(listFragment, snippets);
    }
  }

  @Override
  public void onItemClicked(SnippetListFragment listFragment, OoiSnippet snippet) {
    if (clickListener != null) {
      clickListener.onItemClicked(listFragment, snippet);
    }
  }

  @Override
  public void onItemVisible(SnippetListFragment listFragment, OoiSnippet snippet, int firstVisibleIndex) {
    if (indexClickListener != null) {
      indexClickListener.onItemVisible(listFragment, snippet, firstVisibleIndex);
    }
  }

  /**
   * T is the concrete builder type, so every setter can return self() and chaining keeps the
   * subclass's methods available; V names the fragment type that the subclass builds.
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  public static abstract class BaseBuilder<T extends BaseBuilder<T, V>, V extends BaseFragment> {

    private String title;
    private String subtitle;
    private boolean showButton = false;
    private int headerButtonTextResId = -1;
    private boolean autoHideIfEmpty = false;
    private boolean useLargeHeaderPadding = false;
    private int maxVisibleCount = -1;
    private int backgroundColorResId = -1;

    private int largeButtonTextResId = -1;
    private String largeButtonText = null;

    // Starts from a default SnippetListFragment builder, whose Bundle becomes the base of the
    // gallery arguments.
    private SnippetListFragment.Builder argumentsFactory = SnippetListFragment.builder();

    protected abstract T self();

    public T setTitle(String title) {
      this.title = title;
      return self();
    }

    public T setSubtitle(String subtitle) {
      this.subtitle = subtitle;
      return self();
    }

    public T setShowButton(boolean showButton) {
      this.showButton = showButton;
      return self();
    }

    public T setAutoHideIfEmpty(boolean autoHideIfEmpty) {
      this.autoHideIfEmpty = autoHideIfEmpty;
      return self();
    }

    public T setShowAllButtonTextResId(int headerButtonTextResId) {
      this.headerButtonTextResId = headerButtonTextResId;
      return self();
    }

    public T setMaxVisibleCount(int maxVisibleCount) {
      this.maxVisibleCount = maxVisibleCount;
      return self();
    }

    public T setUseLargeHeaderPadding(boolean useLargeHeaderPadding) {
      this.useLargeHeaderPadding = useLargeHeaderPadding;
      return self();
    }

    public T setBackgroundColorResId(int backgroundColorResId) {
      this.backgroundColorResId = backgroundColorResId;
      return self();
    }

    public T setLargeButtonTextResId(int largeButtonTextResId) {
      this.largeButtonTextResId = largeButtonTextResId;
      return self();
    }

    public T setLargeButtonText(String largeButtonText) {
      this.largeButtonText = largeButtonText;
      return self();
    }

    public T setArgumentsFactory(SnippetListFragment.Builder factory) {
      this.argumentsFactory = factory;
      return self();
    }

    // Another name for setArgumentsFactory.
    public T setSnippetsBuilder(SnippetListFragment.Builder factory) {
      return setArgumentsFactory(factory);
    }

    // Adds the gallery keys to the list builder's Bundle, so one Bundle configures both fragments.
    // These key strings must match the ones read in onCreateView and setSnippets.
    public Bundle buildArguments() {
      Bundle args = argumentsFactory.build();

      args.putString("header_title", title);
      args.putString("header_subtitle", subtitle);
      args.putBoolean("header_show_button", showButton);
      args.putInt("show_all_button_text_res_id", headerButtonTextResId);
      args.putInt("max_visible_count", maxVisibleCount);
      args.putBoolean("auto_hide_if_empty", autoHideIfEmpty);
      args.putInt("background_color_res_id", backgroundColorResId);

      args.putInt("large_button_text_res_id", largeButtonTextResId);
      args.putString("large_button_text", largeButtonText);

      args.putBoolean("use_large_header_padding", useLargeHeaderPadding);

      return args;
    }
  }

  public static class GalleryBuilder extends BaseBuilder<GalleryBuilder, OoiSnippetsGalleryFragment> {

    @Override
    protected GalleryBuilder self() {
      return this;
    }

    /**
     * Each call creates a new fragment with freshly built arguments.
     */
    public OoiSnippetsGalleryFragment build() {
      OoiSnippetsGalleryFragment fragment = new OoiSnippetsGalleryFragment();
      fragment.setArguments(buildArguments());
      return fragment;
    }
  }

  /**
   * Receives the gallery itself when its header button or its large button is tapped.
   */
  public interface GalleryActionListener {

    void onActionRequested(OoiSnippetsGalleryFragment gallery);

  }

}
