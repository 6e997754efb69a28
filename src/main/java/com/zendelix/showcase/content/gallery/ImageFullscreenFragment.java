/*
 * Shows a list of images full screen in a ViewPager under an overlay of toolbar, caption and
 * credits, info label, edit button and audio-guide player. The newInstance overloads convert
 * snippets to Image objects and store them with start index and hide flags in the arguments.
 * onCreate reads the arguments, restores the saved page and overlay offsets, and reverses the list
 * for right-to-left layouts. onCreateView binds the views, and onActivityCreated asks the view
 * model for the images; onImagesLoaded then attaches the adapter and runs onPageSelected once the
 * pager is laid out. Taps slide the overlays off-screen or back through the shared translation
 * fields, and audio-guide media changes scroll the pager to the matching image.
 */
package com.zendelix.showcase.content.gallery;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.R;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.viewmodel.ImageViewModel;
import com.zendelix.showcase.content.audioguide.ui.AudioControllerView;
import com.zendelix.showcase.content.audioguide.ui.AudioGuideListener;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.modules.EditImageFragment;
import com.zendelix.text.LocaleProvider;
import com.zendelix.text.TextBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own page-change listener, though it registers itself only after the pager's first
 * layout, and as the listener of the audio guide controller.
 */
public class ImageFullscreenFragment extends ModuleFragment implements ViewPager.OnPageChangeListener, AudioGuideListener {

  public static <T extends OoiSnippet> ImageFullscreenFragment newInstance(
          @NonNull List<T> images, boolean hideInfoButton) {
    return newInstance(images, 0, hideInfoButton);
  }

  public static <T extends OoiSnippet> ImageFullscreenFragment newInstance(
          @NonNull List<T> images) {
    return newInstance(images, 0, false);
  }

  public static <T extends OoiSnippet> ImageFullscreenFragment newInstance(
          @NonNull List<T> snippets, int startIndex) {
    return newInstance(snippets, startIndex, false);
  }

  public static <T extends OoiSnippet> ImageFullscreenFragment newInstance(
          @NonNull List<T> snippets, int startIndex, boolean hideInfoButton) {
    return newInstance(snippets, startIndex, hideInfoButton, false);
  }

  /**
   * Every other overload ends here, with startIndex 0 and both hide flags false unless given.
   * Snippets that are already Image instances are kept; any other snippet is wrapped through
   * Image.Builder.
   */
  public static <T extends OoiSnippet> ImageFullscreenFragment newInstance(
          @NonNull List<T> snippets, int startIndex, boolean hideInfoButton, boolean hideEditButton) {
    Bundle args = new Bundle();

    // Convert the snippets to images
    List<Image> onlineImages = new ArrayList<>();
    for (T snippet : snippets)
      onlineImages.add(snippet instanceof Image ? (Image) snippet : new Image.Builder(snippet).build());
    // Clamps the index into the list, e.g. 5 snippets with startIndex 9 give 4 and startIndex -2
    // gives 0.
    startIndex = Math.min(Math.max(0, startIndex), snippets.size() - 1);

    // These keys are read back by onCreate, onCreateView, onPageSelected and findImageIndex.
    BundleUtils.put(args, "images", onlineImages)
            .putInt("start_index", startIndex);
    args.putBoolean("hide_info_button", hideInfoButton);
    args.putBoolean("hide_edit_button", hideEditButton);

    ImageFullscreenFragment fragment = new ImageFullscreenFragment();
    fragment.setArguments(args);
    return fragment;
  }

  private ViewPager viewPager;
  private ImagePagerAdapter pagerAdapter;
  private Toolbar toolbar;
  private ViewGroup metaLayout;
  private ViewGroup audioGuideLayout;
  private AudioControllerView audioGuideController;
  private TextView titleView;
  private TextView authorView;
  private View editButton;
  private ImageView infoLabel;

  private ImageViewModel viewModel;
  /**
   * The argument list, reversed in onCreate when the layout is right-to-left, so it matches the
   * pager order.
   */
  private List<Image> images;

  /**
   * Animation values
   */
  private int toolbarTranslation;
  /**
   * Pixel offsets of the overlays, where 0 means on screen; onAddClicked sets them, onCreateView
   * applies them and onSaveInstanceState stores them across recreation.
   */
  private int metaLayoutTranslation;
  private int audioPlayerTranslation;
  private int fabEditTranslation;
  private int infoLabelTranslation;

  /**
   * If the view pager should be focused on the end of the list instead of the beginning of the list
   */
  private boolean rightToLeft;

  /**
   * The position of the shown image. Initially the starting position, which is selected
   * once the view pager has finished its initial layout (see {@link #onImagesLoaded(List)}).
   */
  private int startIndex;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Resources resources = getResources();
    rightToLeft = resources.getBoolean(R.bool.is_right_to_left);

    // Scoped to this fragment, so the same view model instance survives configuration changes of
    // this fragment.
    viewModel = new ViewModelProvider(this).get(ImageViewModel.class);

    Bundle args = getArguments();
    // The images argument is required; newInstance always puts it.
    if (args == null || !args.containsKey("images"))
      throw new RuntimeException("Can't be started without images parameter");

    // The saved index was written in original list order by onSaveInstanceState, so it goes
    // through the same right-to-left transform below as a fresh argument.
    if (savedInstanceState != null) {
      startIndex = savedInstanceState.getInt("start_index");

      toolbarTranslation = savedInstanceState.getInt("translation_toolbar", 0);
      metaLayoutTranslation = savedInstanceState.getInt("translation_meta_layout", 0);
      fabEditTranslation = savedInstanceState.getInt("translation_fab_edit", 0);
      infoLabelTranslation = savedInstanceState.getInt("translation_info_label", 0);
      audioPlayerTranslation = savedInstanceState.getInt("translation_audio_player_layout", 0);
    } else {
      startIndex = getArguments().getInt("start_index", 0);

      toolbarTranslation = 0;
      metaLayoutTranslation = 0;
      fabEditTranslation = 0;
      infoLabelTranslation = 0;
      audioPlayerTranslation = 0;
    }

    images = BundleUtils.getImages(getArguments(), "images");

    // Example: with 5 images and startIndex 1, the reversed list puts that image at 5 - 1 - 1 = 3.
    if (rightToLeft) {
      // We focus the other end of the list
      Collections.reverse(images);

      // We are reusing the saved startIndex from the devices state: Transform it here.
      startIndex = images.size() - 1 - startIndex;
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    ViewBinder viewBinder = ViewBinder.inflate(com.zendelix.showcase.R.layout.fragment_image_fullscreen, inflater, container);

    toolbar = viewBinder.findView(com.zendelix.showcase.R.id.toolbar);
    toolbar.setTranslationY(toolbarTranslation);
    // The toolbar's navigation icon pops this fragment off the back stack.
    toolbar.setNavigationOnClickListener(this::onNavigationClick);

    metaLayout = viewBinder.findView(com.zendelix.showcase.R.id.meta_layout);
    metaLayout.setTranslationY(metaLayoutTranslation);

    infoLabel = viewBinder.findView(com.zendelix.showcase.R.id.info_label);
    // Without arguments or the flag, the info label is shown.
    if (getArguments() != null && getArguments().getBoolean("hide_info_button", false)) {
      infoLabel.setVisibility(View.GONE);
    } else {
      infoLabel.setVisibility(View.VISIBLE);
    }

    infoLabel.setTranslationY(infoLabelTranslation);

    editButton = viewBinder.findView(com.zendelix.showcase.R.id.fab_edit);
    // Stays hidden until a page is selected and the permission checks in onPageSelected(int) decide.
    editButton.setVisibility(View.GONE);
    editButton.setTranslationY(fabEditTranslation);

    titleView = viewBinder.findView(com.zendelix.showcase.R.id.text_title);
    authorView = viewBinder.findView(com.zendelix.showcase.R.id.text_author);

    viewPager = viewBinder.findView(com.zendelix.showcase.R.id.view_pager);
    // Keeps one page on each side of the current page alive.
    viewPager.setOffscreenPageLimit(1);

    pagerAdapter = new ImagePagerAdapter(this);
    // Taps on a page go to onImageTapped, which toggles the overlays or opens a video.
    pagerAdapter.setOnTapListener(this::onImageTapped);

    audioGuideLayout = viewBinder.findView(com.zendelix.showcase.R.id.audio_guide_layout);
    // Hidden until onPageSelected finds an image with valid audio info.
    audioGuideLayout.setVisibility(View.GONE);

    // Needs audioGuideLayout bound just above and images read in onCreate.
    setupAudioGuide();

    onViewAttached(viewPager);

    return viewBinder.getRoot();
  }

  private void onNavigationClick(View view) {
    getNavigationDelegate().popBackStack();
  }

  /**
   * A tap toggles the overlays when forceScreenState is set or the image has no YouTube id;
   * otherwise it opens the video through an intent.
   */
  private void onImageTapped(Image image, boolean forceScreenState) {
    String videoYoutubeId = null;
    if (image.getVideoInfo() != null) {
      videoYoutubeId = image.getVideoInfo().getYoutubeId();
    }

    if (forceScreenState || videoYoutubeId == null) {
      onAddClicked();
    } else {
      startActivity(IntentFactory.createYoutubeIntent(videoYoutubeId));
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Every emission of the view model's data calls onImagesLoaded while the lifecycle owner is
    // active.
    viewModel.getImages(images).observe(getLifecycleOwner(), this::onImagesLoaded);
  }

  /**
   * Each emission refreshes the adapter's images, but adapter attachment, start page and listener
   * registration happen only on the first one, when the pager has no adapter yet.
   */
  private void onImagesLoaded(List<Image> images) {
    pagerAdapter.setImages(images);

    if (viewPager.getAdapter() == null) {
      viewPager.setAdapter(pagerAdapter);
      // setCurrentItem fires no callback here because the page-change listener is added only
      // afterwards, so onPageSelected is called by hand below.
      viewPager.setCurrentItem(startIndex, true);

      if (viewPager.isLaidOut()) {
        viewPager.addOnPageChangeListener(this);

        // Manually trigger the page selection as nothing is changing in the viewPager
        onPageSelected(startIndex);
      } else {
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            // Removed at once so the start page is selected only on the first layout pass.
            viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            viewPager.addOnPageChangeListener(ImageFullscreenFragment.this);

            // Manually trigger the page selection as we need view pager values to be laid out
            onPageSelected(startIndex);
          }
        });
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Writes the current pager item, in the original list order, under the key onCreate reads
    // back. It is 0 when no view exists.
    int currentItem = viewPager != null ? viewPager.getCurrentItem() : 0;
    if (viewPager != null && rightToLeft) {
      // Example: with 5 images in right-to-left mode and the pager on item 3, the saved index is 5
      // - 1 - 3 = 1, the original position.
      currentItem = images.size() - 1 - currentItem;
    }
    outState.putInt("start_index", currentItem);

    outState.putInt("translation_toolbar", toolbarTranslation);
    outState.putInt("translation_meta_layout", metaLayoutTranslation);
    outState.putInt("translation_audio_player_layout", audioPlayerTranslation);
    outState.putInt("translation_fab_edit", fabEditTranslation);
    outState.putInt("translation_info_label", infoLabelTranslation);

    super.onSaveInstanceState(outState);
  }

  /**
   * Toggles the overlays. When all are shown, each offset becomes its view's measured height, so
   * the view slides fully off its edge; otherwise all offsets return to 0. Example: toolbar 56 px
   * gives -56, meta layout 120 gives 120, audio layout 80 gives 200, edit button 48 plus 16 dp at
   * density 2 (32 px) gives 200, info label 40 gives -96.
   */
  private void onAddClicked() {
    if (!onSearchClosed()) {
      toolbarTranslation = -toolbar.getMeasuredHeight();
      metaLayoutTranslation = metaLayout.getMeasuredHeight();
      audioPlayerTranslation = audioGuideLayout.getMeasuredHeight() + metaLayoutTranslation;
      fabEditTranslation = metaLayoutTranslation + editButton.getMeasuredHeight() + DisplayUtils.dpToPx(requireContext(), 16f);
      infoLabelTranslation = toolbarTranslation - infoLabel.getMeasuredHeight();
    } else {
      toolbarTranslation = 0;
      metaLayoutTranslation = 0;
      audioPlayerTranslation = 0;
      fabEditTranslation = 0;
      infoLabelTranslation = 0;
    }

    toolbar.animate()
            .translationY(toolbarTranslation)
            .start();
    metaLayout.animate()
            .translationY(metaLayoutTranslation)
            .start();
    audioGuideLayout.animate()
            .translationY(audioPlayerTranslation)
            .start();
    editButton.animate()
            .translationY(fabEditTranslation)
            .start();
    infoLabel.animate()
            .translationY(infoLabelTranslation)
            .start();
  }

  /**
   * True when the overlays are currently moved off-screen; only the toolbar and meta layout
   * offsets are checked.
   */
  private boolean onSearchClosed() {
    return toolbarTranslation != 0 || metaLayoutTranslation != 0;
  }

  /**
   * Collects the images with valid audio info, skipping duplicates by equals. The controller is
   * created only when at least one such image exists and the control view is present.
   */
  private void setupAudioGuide() {
    if (images == null || images.isEmpty()) {
      return;
    }

    List<Image> imagesWithAudio = new ArrayList<>();
    for (Image image : images) {
      if (image.getAudioInfo() != null && image.getAudioInfo().isValid()) {
        if (!imagesWithAudio.contains(image)) {
          imagesWithAudio.add(image);
        }
      }
    }

    ConstraintLayout constraintLayout = audioGuideLayout.findViewById(com.zendelix.showcase.R.id.audio_guide_control_view);
    if (constraintLayout != null && imagesWithAudio.size() > 0) {
      audioGuideController = new AudioControllerView(requireContext(),
              constraintLayout,
              AudioControllerView.PlayerType.LOCAL_ONLY,
              true);

      audioGuideController.setLocalImages(imagesWithAudio);
      audioGuideController.setListener(this);

      // Applies a restored offset so the player stays hidden if the overlays were hidden before
      // recreation.
      audioGuideLayout.setTranslationY(audioPlayerTranslation);
    }
  }

  /**
   * The image is read at the raw pager position, while the displayed number and startIndex use the
   * position reversed for right-to-left. Example: 5 images in right-to-left mode, raw position 0
   * gives position 4, shown as 5 of 5.
   */
  @Override
  public void onPageSelected(int positionWatchOut) {
    Image currentImage = pagerAdapter.getImageAt(positionWatchOut);

    int position;
    if (rightToLeft) {
      // Reverse the position as our view pager goes from right to left.
      position = pagerAdapter.getCount() - positionWatchOut - 1;
    } else {
      position = positionWatchOut;
    }

    pagerAdapter.selectPage(position);

    // Show the hidden overlays again
    if (onSearchClosed()) {
      // Switching pages always brings hidden overlays back.
      onAddClicked();
    }

    startIndex = position;

    // The counter fills the string resource with the 1-based position and the count, e.g. position
    // 2 of 5 images yields 3 and 5.
    TextBuilder additionalText = TextBuilder.from(requireContext(), R.string.rate_first_second)
            .append(LocaleProvider.getInstance().formatNumber(Locale.getDefault(), position + 1d))
            .append(LocaleProvider.getInstance().formatNumber(Locale.getDefault(), pagerAdapter.getCount()));
    titleView.setText(additionalText.build());

    if (currentImage != null) {
      // With no image at this position, the label keeps the listener from the previous page.
      infoLabel.setOnClickListener((v) -> openImageInfo(currentImage, v));
    }

    boolean hideEditButton = getArguments() != null && getArguments().getBoolean("hide_edit_button", false);

    // Owned content opens the editor first; otherwise the edit button needs the DMS resource flag
    // and an UPDATE permission in the image meta. The hide flag suppresses both cases.
    if (!hideEditButton
            && currentImage != null
            && RepositoryManager.instance(getContext()).utils().isOwnedContent(currentImage)) {
      editButton.setVisibility(View.VISIBLE);
      editButton.setOnClickListener((v) -> openOwnedImageEditor(currentImage, v));
    } else if (!hideEditButton
            && getResources().getBoolean(R.bool.dms__enabled)
            && currentImage != null
            && currentImage.getMeta() != null
            && currentImage.getMeta().getPermissions().contains(Permission.UPDATE)) {
      editButton.setVisibility(View.VISIBLE);
      editButton.setOnClickListener((v) -> openImageUpdate(currentImage, v));
    } else {
      editButton.setVisibility(View.GONE);
    }

    String imageTitle = currentImage != null ? currentImage.getTitle() : null;
    if (imageTitle != null && !imageTitle.isEmpty()) {
      // The title is appended after the counter already set above.
      titleView.append(": " + imageTitle);
    }

    // Credits, license and source
    List<String> credits = new ArrayList<>();
    // Credits are collected in the order author, short license, source, and are joined with commas
    // below.
    if (currentImage != null && currentImage.getMeta() != null && currentImage.getMeta().getAuthor() != null) {
      credits.add(currentImage.getMeta().getAuthor().getName());
    }
    if (currentImage != null && currentImage.getMeta() != null && currentImage.getMeta().getLicense() != null && currentImage.getMeta().getLicense().getShort() != null) {
      credits.add(currentImage.getMeta().getLicense().getShort());
    }
    if (currentImage != null && currentImage.getMeta() != null && currentImage.getMeta().getSource() != null) {
      credits.add(currentImage.getMeta().getSource().getName());
    }

    if (credits.size() > 0) {
      String joinedCredits = TextUtils.join(", ", credits);
      TextBuilder imageInfo = TextBuilder.from(requireContext(), R.string.photo_credit)
              .append(joinedCredits);
      // INVISIBLE rather than GONE keeps the credit line's space in the layout.
      if (TextViewUtils.setTextIfPresent(authorView, imageInfo.build())) {
        authorView.setVisibility(View.VISIBLE);
      } else {
        authorView.setVisibility(View.INVISIBLE);
      }
    } else {
      authorView.setVisibility(View.INVISIBLE);
    }

    // Accessibility
    TextBuilder imagePositionText = TextBuilder.from(requireContext(), R.string.accessibility_x_outof_y)
            .append(LocaleProvider.getInstance().formatNumber(Locale.getDefault(), position + 1d)) // accessibility_x_outof_y starts with 1
            .append(LocaleProvider.getInstance().formatNumber(Locale.getDefault(), pagerAdapter.getCount()));
    // Builds one spoken description: the word for image, the position, then the title and credits
    // when present.
    String accessibilityText = getContext().getString(R.string.image) + " " + imagePositionText.build();

    if (imageTitle != null) {
      accessibilityText += " " + imageTitle;
    }

    if (credits.size() > 0) {
      TextBuilder imageInfo = TextBuilder.from(requireContext(), R.string.photo_credit)
              .append(TextUtils.join(", ", credits));
      accessibilityText += " " + imageInfo.build();
    }

    metaLayout.setContentDescription(accessibilityText);

    // The player is shown only for pages whose image has valid audio; playback is requested for
    // that image's id.
    if (currentImage != null && currentImage.getAudioInfo() != null && currentImage.getAudioInfo().isValid()) {
      audioGuideLayout.setVisibility(View.VISIBLE);
      audioGuideController.playMedia(currentImage.getId(), false);
    } else {
      audioGuideLayout.setVisibility(View.GONE);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  private void openImageInfo(Image image, View view) {
    BaseDialogFragment dialogFragment = ImageInfoBottomSheetFragment.newInstance(image);
    showDialog(dialogFragment, null);
  }

  private void openOwnedImageEditor(Image image, View view) {
    getNavigationDelegate().navigateTo(EditImageFragment.newInstance(image), null);
  }

  private void openImageUpdate(Image image, View view) {
    getNavigationDelegate().navigateTo(EditImageFragment.newInstance(image), null);
  }

  /**
   * Selects the image with the given id.
   *
   * @param imageId The id of the image to select
   */
  @Override
  public void audioMediaIdChanged(@Nullable String imageId) {
    // A null id from the audio guide leaves the current page unchanged.
    if (imageId == null) {
      return;
    }

    scrollToImageId(imageId);
  }

  /**
   * An index of -1 means no match and no scroll; a match changes the page, which reaches
   * onPageSelected through the registered listener.
   */
  private void scrollToImageId(final String imageId) {
    int index = findImageIndex(imageId);
    if (index > -1) {
      viewPager.setCurrentItem(index, true);
    }
  }

  /**
   * Returns the first argument-list index whose image id equals imageId, or -1 when no arguments
   * or no match exist.
   */
  private int findImageIndex(String imageId) {
    final Bundle args = getArguments();

    if (args != null) {
      final List<Image> images = BundleUtils.getImages(args, "images");

      for (int imageIndex = 0; imageIndex < images.size(); imageIndex++) {
        final Image currentImage = images.get(imageIndex);

        if (currentImage.getId().equals(imageId)) {
          return imageIndex;
        }
      }
    }

    return -1;
  }
}
