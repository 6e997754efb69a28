/*
 * Shows the author and source credits of a detailed OOI as two optional rows, each with a name and
 * an image, plus dividers that are hidden together with their row. The view starts GONE outside
 * the layout editor. bind decides per OOI whether to show it, fills the rows, attaches click
 * handlers that forward OPEN_AUTHOR or OPEN_SOURCE to the ActionListener given through
 * setListener, and gives each loaded image a transition name. getSharedElements reads those names
 * back, so it only returns images that an earlier bind named.
 */
package com.zendelix.showcase.content.verbose.views;

import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zendelix.format.OoiFormatter;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.content.verbose.ActionListener;
import com.zendelix.showcase.content.verbose.VerboseDetailAction;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.animation.TransitionNames;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OoiDetailedView for binding, and SharedElementProvider so that a hosting screen can
 * animate the author and source images into another screen.
 */
public class MetaView extends LinearLayout implements OoiDetailedView, TransitionNames.SharedElementProvider {

  // View
  private ViewGroup authorLayout;
  private ImageView authorImage;
  private TextView authorText;

  private ViewGroup sourceLayout;
  private ImageView sourceImage;
  private TextView sourceText;

  private View topDivider;
  private View bottomDivider;

  // Listener
  private ActionListener listener;

  public MetaView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context, attrs);
  }

  private void initView(Context context, AttributeSet attrs) {
    inflate(context, R.layout.ooi_details_module_meta, this);

    setOrientation(VERTICAL);

    authorLayout = findViewById(R.id.layout_author);
    authorImage = findViewById(R.id.image_author);
    authorText = findViewById(R.id.text_author);

    sourceLayout = findViewById(R.id.layout_source);
    sourceImage = findViewById(R.id.image_source);
    sourceText = findViewById(R.id.text_source);

    topDivider = findViewById(R.id.divider_top);
    bottomDivider = findViewById(R.id.divider_bottom);

    // The layout editor keeps the view visible for previewing; at runtime it stays hidden until
    // bind finds author or source data.
    if (!isInEditMode()) {
      setVisibility(View.GONE);
    }
  }

  @Override
  public void setListener(ActionListener listener) {
    this.listener = listener;
  }

  @Override
  public void bind(OAX oaxShared, GlideRequests requests, OoiFormatter formatter, OoiDetailed ooi) {

    // These OOI types never show the meta block, and neither do baskets whose id is one of the
    // local basket ids. Returning early leaves the visibility untouched, which is GONE right after
    // construction.
    if (ooi.getType() == OoiType.ORGANIZATION
        || ooi.getType() == OoiType.KNOWLEDGE_PAGE
        || ooi.getType() == OoiType.ACCESSIBILITY_REPORT
        || ooi.getType() == OoiType.CHALLENGE
        || (ooi.getType() == OoiType.BASKET && BasketsRepository.BasketId.allLocalIds().contains(ooi.getId()))) {
      return;
    }

    // Meta author and source
    Author author = ooi.getMeta() != null ? ooi.getMeta().getAuthor() : null;
    Source source = ooi.getMeta() != null ? ooi.getMeta().getSource() : null;

    // Only show if current OOI has meta elements
    if (source == null && author == null) {
      setVisibility(View.GONE);
    } else {

      setVisibility(View.VISIBLE);

      // Open author profile
      if (VerboseDetailAction.OPEN_AUTHOR.isAvailable(getContext(), ooi)) {
        // A click listener is attached only when the action is available for this OOI and context;
        // otherwise no listener is set here.
        authorLayout.setOnClickListener(this::onAuthorClick);
      }

      // Open source page
      if (VerboseDetailAction.OPEN_SOURCE.isAvailable(getContext(), ooi)) {
        sourceLayout.setOnClickListener(this::onSourceClick);
      }

      // The author row needs a name and is skipped for custom and landing pages even when an
      // author exists; in those cases the row and the divider above it are hidden instead.
      if (author != null && author.getName() != null &&
          ooi.getType() != OoiType.CUSTOM_PAGE &&
          ooi.getType() != OoiType.LANDING_PAGE
          ) {

        // Title (Author)
        TextViewUtils.setTextIfPresent(authorText, author.getName());

        authorImage.setVisibility(View.VISIBLE);

        // Image (Author)
        final int placeholder = R.drawable.user_profile_image_default;
        final Resources res = getContext().getResources();
        final int imageSize = res.getDimensionPixelSize(R.dimen.user_image_preview_size);

        // The transition name comes from the profile image id, or from the fixed key user_default
        // when the author has none, so that getSharedElements can later hand this image out for a
        // shared-element animation.
        ViewCompat.setTransitionName(authorImage, TransitionNames.transitionName(null,
            author.getProfileImageId() != null
                ? author.getProfileImageId()
                : "user_default"));

        // The server image is requested at the preview width, and override(SIZE_ORIGINAL,
        // SIZE_ORIGINAL) stops Glide from scaling it again to the view bounds. The default profile
        // drawable is shown both while loading and after a failure, and circleCrop makes the image
        // round.
        requests
            .load(OAImage.builder(author.getProfileImageId()).maintainAspectWidth(imageSize).build())
            .priority(Priority.LOW)
            .override(SIZE_ORIGINAL, SIZE_ORIGINAL)
            .placeholder(placeholder)
            .error(placeholder)
            .transition(DrawableTransitionOptions.withCrossFade())
            .circleCrop()
            .into(authorImage);

      } else {
        authorLayout.setVisibility(View.GONE);
        topDivider.setVisibility(View.GONE);
      }

      // Source
      if (source != null && source.getName() != null) {

        // Title (Source)
        TextViewUtils.setTextIfPresent(sourceText, source.getName());

        // Image (Source)
        final String sourceImageId = source.getLogo() != null ? source.getLogo().getId() : null;

        // Without a logo id the source name is still shown; only the image is hidden, and no
        // transition name is set for it.
        if (sourceImageId != null) {

          sourceImage.setVisibility(View.VISIBLE);

          final Resources res = getContext().getResources();
          final int imageSize = res.getDimensionPixelSize(R.dimen.user_image_preview_size);

          ViewCompat.setTransitionName(sourceImage, TransitionNames.transitionName(null, sourceImageId));

          // Unlike the author request, this one prefers ARGB_8888, a format with an alpha channel,
          // and it sets no placeholder and no circle crop.
          requests
              .load(OAImage.builder(sourceImageId)
                  .alpha(true)
                  .maintainAspectWidth(imageSize)
                  .build())
              .priority(Priority.LOW)
              .format(DecodeFormat.PREFER_ARGB_8888)
              .override(SIZE_ORIGINAL, SIZE_ORIGINAL)
              // Bind transition to image
              .transition(DrawableTransitionOptions.withCrossFade())
              .into(sourceImage);
        } else {
          sourceImage.setVisibility(View.GONE);
        }
      } else {
        // A source without a name hides its whole row together with the divider below it.
        sourceLayout.setVisibility(View.GONE);
        bottomDivider.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Listen for a click on the Authors view.
   *
   * @param view the calling view.
   */
  private void onAuthorClick(View view) {
    // Clicks that arrive before setListener, or after it was given null, are dropped.
    if (listener != null) {
      listener.onAction(VerboseDetailAction.OPEN_AUTHOR);
    }
  }

  /**
   * Listen for a click on the Source view.
   *
   * @param view the calling view.
   */
  private void onSourceClick(View view) {
    if (listener != null) {
      listener.onAction(VerboseDetailAction.OPEN_SOURCE);
    }
  }

  /**
   * Return references to elements that could possibly participate in the shared element
   * transition.
   *
   * @param data data to be used for matching the shared elements.
   * @return One or several shared elements to be passed on for the transition animation.
   */
  @Override
  public List<Pair<View, String>> getSharedElements(Object... data) {

    // Transition names are set only by bind, so an image that bind never loaded has none and is
    // left out.
    final String authorTransitionString = ViewCompat.getTransitionName(authorImage);
    final String sourceTransitionString = ViewCompat.getTransitionName(sourceImage);

    List<Pair<View, String>> pairs = new ArrayList<>();

    if (authorTransitionString != null) {
      pairs.add(new Pair<View, String>(authorImage, authorTransitionString));
    }
    if (sourceTransitionString != null) {
      pairs.add(new Pair<View, String>(sourceImage, sourceTransitionString));
    }
    // The data argument is not consulted; the list holds zero, one or two pairs, with the author
    // first.
    return pairs;
  }
}
