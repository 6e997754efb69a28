/*
 * Renders one content object as a card, row or fullscreen page whose layout is picked by an
 * integer display mode, with the type-specific body handled by a nested OoiSnippetView2 holder.
 * Construction runs setup, which stores the flags, inflates the outer layout, builds the content
 * holder and looks up optional child views that a given layout may lack. bind then fills the
 * shared parts (main image, category icon, source, crown, audio guide) through Glide requests and
 * hands the rest to the holder. When the type was unknown at construction in modes 1, 2 and 9, the
 * holder is built lazily on the first bind, so setSnippetListener and setDebugShowIds only take
 * effect once a holder exists.
 */
package com.zendelix.showcase.content.snippet.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zendelix.format.OoiFormatter;
import com.zendelix.navigation.NavigationUtils;
import com.zendelix.sdk.GlideRequest;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.Danger;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.CrossingSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.glide.PluggableBitmapData;
import com.zendelix.showcase.AppResources;
import com.zendelix.showcase.OfflineMapFileHelper;
import com.zendelix.showcase.content.OoiContentView;
import com.zendelix.showcase.content.SnippetHelper;
import com.zendelix.showcase.content.audioguide.player.AudioGuideItems;
import com.zendelix.showcase.content.audioguide.ui.AudioControllerView;
import com.zendelix.showcase.content.gallery.ImageRequests;
import com.zendelix.showcase.content.snippet.ItemSelectionListener;
import com.zendelix.showcase.framework.ColorUtils;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.framework.animation.TransitionNames;
import com.zendelix.showcase.framework.geo.SnippetExtensionsKt;

import com.zendelix.showcase.R;

public class OoiSnippetView extends ConstraintLayout implements OoiContentView {

  /**
   * Hero image; null when the inflated layout has no R.id.image, in which case bind skips all
   * main-image work.
   */
  private ImageView mainImage;
  /**
   * Category badge; bind toggles it between VISIBLE and GONE and clears its transition name when
   * hidden.
   */
  private ImageView categoryImage;
  private TextView sourceText;
  private ImageView sourceImage;
  private ImageView crownIcon;
  /**
   * Type-specific body holder that receives bind, listener and debug calls; it stays null after
   * setup when modes 1, 2 or 9 are built without a type.
   */
  private OoiSnippetView2 contentView;

  private boolean showTitles;
  private boolean showDetails;
  /**
   * Integer layout selector read by setup, createContentView and bind; values outside 1–12 get the
   * list-large layout.
   */
  private int displayMode;

  /**
   * Created lazily on the first bind of an audio-guide snippet and then reused for later binds.
   */
  private AudioControllerView audioGuideController;
  private boolean audioGuideEnabled;

  /**
   * XML inflation path; the snippet type and display mode come from the styled attributes.
   */
  public OoiSnippetView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(context, attrs);
  }

  public OoiSnippetView(Context context, OoiType ooiType, int displayMode, boolean showTitles, boolean showDetails, boolean audioGuideEnabled) {
    super(context);
    setup(context, ooiType, displayMode, showTitles, showDetails, audioGuideEnabled);
  }

  /**
   * Programmatic path with no type, titles and details shown and audio guide off, so the body
   * holder may be chosen only at bind time.
   */
  public OoiSnippetView(Context context, int displayMode) {
    super(context);
    setup(context, null, displayMode, true, true, false);
  }

  private void applyAttributes(Context context, AttributeSet attrs) {

    // Views created without attributes get list-large mode, no type, titles and details on and no
    // audio guide.
    if (attrs == null) {

      setup(context, null, 2, true, true, false);
      return;
    }

    // Reads the type and the display mode at index 0 of the styleable, defaulting to 2; the array
    // is recycled only after setup because both values must be read first.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.StyleableAttributes.ooiSnippetView);
    OoiType ooiType = SnippetHelper.getOoiTypeFromAttributes(typedArray);
    // display mode 2 = LIST_LARGE
    int displayMode = typedArray.getInt(0, 2);
    setup(context, ooiType, displayMode, true, true, false);
    // Free up resources
    typedArray.recycle();
  }

  /**
   * Flags are stored before inflating because createContentView reads displayMode, showTitles and
   * showDetails.
   */
  private void setup(Context context, OoiType ooiType, int displayMode, boolean showTitles, boolean showDetails, boolean audioGuideEnabled) {

    this.displayMode = displayMode;
    this.showDetails = showDetails;
    this.showTitles = showTitles;
    this.audioGuideEnabled = audioGuideEnabled;

    // Each mode inflates its own layout straight into this view; for example mode 0 falls to
    // default and gets the list-large layout, yet createContentView then builds a
    // MediaSnippetViewHolder for it rather than a type-specific holder.
    switch (displayMode) {
      case 2:
        inflate(context, R.layout.ooi_snippet_view_list_large, this);
        break;

      case 1:
        inflate(context, R.layout.ooi_snippet_view_list_small, this);
        break;

      case 5:
        inflate(context, R.layout.ooi_snippet_view_gallery_small, this);
        break;

      case 6:
        inflate(context, R.layout.ooi_snippet_view_gallery_large, this);
        break;

      case 3:
        inflate(context, R.layout.ooi_snippet_view_gallery_tile, this);
        break;

      case 4:
        inflate(context, R.layout.ooi_snippet_view_gallery_tile_dynamic, this);
        break;

      case 7:
        inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen, this);
        break;


      case 8:
        inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen_with_titles, this);
        break;

      case 9:
        inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen_single, this);
        break;

      case 10:
        inflate(context, R.layout.ooi_snippet_view_list_small_with_category, this);
        break;

      case 11:
        inflate(context, R.layout.ooi_snippet_view_list_small_with_icon_and_count, this);
        break;

      case 12:
        inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen_detailed, this);
        break;

      default:
        inflate(context, R.layout.ooi_snippet_view_list_large, this);
    }

    // Must come after inflate, because the content holders look up R.id.content and other children
    // of the layout just inflated.
    createContentView(context, ooiType);

    // These lookups may return null for layouts without those children, and every use in bind
    // checks for null first.
    sourceText = findViewById(R.id.text_source);
    mainImage = findViewById(com.zendelix.showcase.R.id.image);
    categoryImage = findViewById(R.id.image_category);
    sourceImage = findViewById(R.id.image_source);
    crownIcon = findViewById(R.id.crown_icon);

    // fullscreen display modes
    if (displayMode == 7 || displayMode == 8 || displayMode == 9 || displayMode == 12) {
      // Stretches the image to the screen height so each fullscreen page shows one full-height
      // image.
      LayoutHelper.setImageHeightToScreen(mainImage);
    }
  }

  /**
   * Builds a controller only if the layout has R.id.audio_guide_content; otherwise the field stays
   * null and bind tries again on each call.
   */
  private void createAudioGuide(Context context) {
    ConstraintLayout constraintLayout = findViewById(R.id.audio_guide_content);
    if (constraintLayout != null) {
      audioGuideController = new AudioControllerView(
          context,
          constraintLayout,
          AudioControllerView.PlayerType.REMOTE_AND_LOCAL
      );
    }
  }

  /**
   * Only modes 1, 2 and 9 depend on the snippet type; modes 11 and 12 and all other modes build a
   * fixed holder on the whole view whether or not a type is known.
   */
  private void createContentView(Context context, OoiType ooiType) {
    switch (displayMode) {

      case 1:
        inflateSmallContent(context, ooiType);
        break;

      case 2:
        inflateLargeContent(context, ooiType);
        break;

      case 9:
        inflateLargeContent(context, ooiType);
        break;

      case 11:
        contentView = new BasketSnippetView2(this);
        break;

      case 12:
        // Mode 12 builds the holder without the title and detail flags, unlike the default branch.
        contentView = new MediaSnippetViewHolder(this);
        break;

      default:
        // Covers gallery, tile and fullscreen modes 3 to 8 and 10, as well as unknown modes,
        // passing the stored title and detail flags through.
        contentView = new MediaSnippetViewHolder(this, showTitles, showDetails);
    }
  }

  /**
   * A null type returns without creating a holder, leaving contentView null so that bind can retry
   * with the snippet's real type.
   */
  private void inflateLargeContent(Context context, OoiType ooiType) {
    if (ooiType == null) {
      return;
    }

    // Type layouts are inflated into the R.id.content container, and each holder is given that
    // container rather than the whole view.
    ConstraintLayout constraintLayout = findViewById(com.zendelix.showcase.R.id.content);

    switch (ooiType) {
      case TRACK:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_track, constraintLayout);
        contentView = new TrackSnippetContent(constraintLayout);
        break;

      case TOUR:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_tour, constraintLayout);
        contentView = new TourViewHolder(constraintLayout);
        break;

      case WEBCAM:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_webcam, constraintLayout);
        contentView = new WebcamSnippetContent(constraintLayout);
        break;

      case POI:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_poi, constraintLayout);
        contentView = new PoiSnippetView(constraintLayout);
        break;

      case GASTRONOMY:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_gastronomy, constraintLayout);
        contentView = new GastronomySnippetContent(constraintLayout);
        break;

      case REGION:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_region, constraintLayout);
        contentView = new RegionSnippetView(constraintLayout);
        break;

      case AVALANCHE_REPORT:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_avalanche_report, constraintLayout);
        contentView = new AvalancheReportViewHolder(constraintLayout);
        break;

      case CONDITION:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_condition, constraintLayout);
        contentView = new ConditionSnippetContent(constraintLayout);
        break;

      case EVENT:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_event, constraintLayout);
        contentView = new EventSnippetContent(constraintLayout);
        break;

      case COMMENT:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_comment, constraintLayout);
        contentView = new CommentSnippetContent(constraintLayout);
        break;

      case FACILITY:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_facility, constraintLayout);
        contentView = new FacilitySnippetContent(constraintLayout);
        break;

      case BASKET:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_basket, constraintLayout);
        contentView = new BasketSnippetView2(constraintLayout);
        break;

      case LODGING:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_lodging, constraintLayout);
        contentView = new LodgingSnippetView(constraintLayout);
        break;

      case IMAGE:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_image, constraintLayout);
        contentView = new ImageSnippetView(constraintLayout);
        break;

      case LITERATURE:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_literature, constraintLayout);
        contentView = new LiteratureSnippetView(constraintLayout);
        break;

      case OFFER:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_offer, constraintLayout);
        contentView = new OfferSnippetView(constraintLayout);
        break;

      case GUIDE:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_guide, constraintLayout);
        contentView = new GuideSnippetContent(constraintLayout);
        break;

      case HUT:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_hut, constraintLayout);
        contentView = new HutSnippetContent(constraintLayout);
        break;

      case ORGANIZATION:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_organization, constraintLayout);
        contentView = new OrganizationSnippetView(constraintLayout);
        break;

      case SKIRESORT:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_skiresort, constraintLayout);
        contentView = new SkiResortSnippetView(constraintLayout);
        break;

      case STORY:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_story, constraintLayout);
        contentView = new StoryViewHolder(constraintLayout);
        break;

      case TASK:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_task, constraintLayout);
        contentView = new TaskViewHolder(constraintLayout);
        break;

      case USER:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_user, constraintLayout);
        contentView = new UserSnippetViewHolder(constraintLayout);
        break;

      case LANDING_PAGE:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_landing_page, constraintLayout);
        contentView = new LandingPageSnippetView(constraintLayout);
        break;

      case CUSTOM_PAGE:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_custom_page, constraintLayout);
        contentView = new CustomPageSnippetContent(constraintLayout);
        break;

      case CHALLENGE:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_challenge, constraintLayout);
        contentView = new ChallengeSnippetView(constraintLayout);
        break;

      case SOCIAL_GROUP:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_socialgroup, constraintLayout);
        contentView = new SocialGroupSnippetView(constraintLayout);
        break;

      // Types without a case here, such as ACCESSIBILITY_REPORT or OTHER, use the generic other
      // layout and OtherSnippetView.
      default:
        inflate(context, R.layout.ooi_snippet_view_list_large_content_other, constraintLayout);
        contentView = new OtherSnippetView(constraintLayout);
    }
  }

  /**
   * Used for the small list mode, which has dedicated layouts only for challenges, social groups
   * and users.
   */
  private void inflateSmallContent(Context context, OoiType ooiType) {
    if (ooiType == null) {
      return;
    }

    ConstraintLayout constraintLayout = findViewById(com.zendelix.showcase.R.id.content);

    switch (ooiType) {

      case CHALLENGE:
        inflate(context, R.layout.ooi_snippet_view_list_small_content_challenge, constraintLayout);
        contentView = new ChallengeSnippetView(constraintLayout);
        break;

      case SOCIAL_GROUP:
        inflate(context, R.layout.ooi_snippet_view_list_small_content_socialgroup, constraintLayout);
        contentView = new SocialGroupSnippetView(constraintLayout);
        break;

      case USER:
        inflate(context, R.layout.ooi_snippet_view_list_small_content_user, constraintLayout);
        contentView = new UserSnippetViewHolder(constraintLayout);
        break;

      // The generic small layout goes into the container, but the media holder is built on the
      // whole view so it can reach children outside the container.
      default:
        inflate(context, R.layout.ooi_snippet_view_list_small_content_other, constraintLayout);
        contentView = new MediaSnippetViewHolder(this);
    }
  }

  /**
   * Does nothing while contentView is null, so a call made before the first bind of a view built
   * without a type is lost.
   */
  public void setDebugShowIds(boolean showIds) {
    if (contentView != null) {
      contentView.setShowIds(showIds);
    }
  }

  /**
   * Fills the shared views first and the type body last; each block is skipped when its view is
   * missing from the layout, and meta, category and data fields are null-checked along the way.
   */
  @Override
  public void bind(OAX oaSync,
                   GlideRequests GlideRequests,
                   OoiFormatter formatter,
                   OoiSnippet ooiSnippet) {

    // Main image
    if (mainImage != null) {
      // The transition name is derived from the snippet id and primary image, so a detail screen
      // built from the same values can animate the image across.
      ViewCompat.setTransitionName(mainImage, TransitionNames.forImage(ooiSnippet.getId(), ooiSnippet.getPrimaryImage()));

      // The client change time is passed into the image loads, and the chain yields null when meta
      // or its timestamp is absent.
      String imageChangedAt = ooiSnippet.getMeta() != null && ooiSnippet.getMeta().getTimestamp() != null ? ooiSnippet.getMeta().getTimestamp().getChangedByClientAt() : null;

      GlideRequest request = null;
      // Fullscreen modes load through the default image path instead of the smaller list preview
      // path used in the final else branch.
      if (displayMode == 7 || displayMode == 8 || displayMode == 9 || displayMode == 12) {
        request = ImageRequests.loadImageDefault(getContext(), GlideRequests, ooiSnippet.getId(), imageChangedAt, ooiSnippet.getPrimaryImage());
      } else if (ooiSnippet.getType() == OoiType.USER ||
          ooiSnippet.getType() == OoiType.ORGANIZATION ||
          SnippetExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.BUDDY_BEACON)) {
        // Users and buddy beacons use the profile preview size, and organizations swap in the logo
        // size; the loaded width keeps the aspect ratio.
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.user_image_preview_size);
        if (ooiSnippet.getType() == OoiType.ORGANIZATION) {
          size = getContext().getResources().getDimensionPixelSize(R.dimen.organization_logo_image_size);
        }
        // Organization logos ask for alpha, and Integer.MIN_VALUE in override is Glide's
        // original-size marker, so the request is not sized to the view.
        request = GlideRequests.load(
            OAImage.builder(ooiSnippet.getPrimaryImage())
                .alpha(ooiSnippet.getType() == OoiType.ORGANIZATION)
                .maintainAspectWidth(size)
                .build())
            .priority(Priority.LOW)
            .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
            .transition(DrawableTransitionOptions.withCrossFade());

        // Organization logos decode as ARGB_8888 to keep transparency, while users and buddy
        // beacons get a default profile placeholder and a circular crop.
        if (ooiSnippet.getType() == OoiType.ORGANIZATION) {
          request.format(DecodeFormat.PREFER_ARGB_8888);
        } else {
          request.placeholder(R.drawable.user_profile_image_default)
              .error(R.drawable.user_profile_image_default)
              .transition(DrawableTransitionOptions.withCrossFade());
          request.circleCrop();
        }
      } else if (ooiSnippet.getType() == OoiType.AVALANCHE_REPORT) {
        // Relies on every AVALANCHE_REPORT snippet being an AvalancheReportSnippet; with no danger
        // data both levels fall back to 0.
        Danger danger = SnippetExtensionsKt.getDanger((AvalancheReportSnippet) ooiSnippet);
        int level = danger != null ? danger.getDangerLevels().getTop() : 0;
        int levelBottom = danger != null ? danger.getDangerLevels().getBottom() : 0;
        request = ImageRequests.loadAvalancheIcon(getContext(), GlideRequests, levelBottom, level, null);
      } else if (ooiSnippet.getType() == OoiType.OTHER && ooiSnippet instanceof OtherSnippet && ((OtherSnippet) ooiSnippet).getData() != null && ((OtherSnippet) ooiSnippet).getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {
        OfflineMapSnippetData data = (OfflineMapSnippetData) ((OtherSnippet) ooiSnippet).getData();
        Uri uri = OfflineMapFileHelper.MapUrlBuilder.buildUri(getContext(), data.getOfflineMap());
        if (uri != null) {
          request = GlideRequests.load(PluggableBitmapData.builder().uri(uri.toString()).build())
              .priority(Priority.LOW)
              .transition(DrawableTransitionOptions.withCrossFade());
        }
      } else if (SnippetExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.CROSSING)) {
        // Crossings show the navigation sign drawable for their announcement, loaded through Glide
        // like the other images.
        CrossingSnippetData data = (CrossingSnippetData) ((OtherSnippet) ooiSnippet).getData();
        if (data != null && data.getCrossing() != null && data.getCrossing().getAnnouncement() != null) {
          request = GlideRequests.load(
              ContextCompat.getDrawable(
                  getContext(),
                  NavigationUtils.drawableForSign(
                      data.getCrossing().getAnnouncement().getSign()
                  )
              ))
              .priority(Priority.LOW);
        }
      } else {
        request = ImageRequests.loadImage(getContext(), GlideRequests, ooiSnippet.getId(), imageChangedAt, ooiSnippet.getPrimaryImage());
      }

      // Icon-like images such as portraits, logos and avalanche icons are fitted whole with no
      // background, so they are never cropped.
      if (ooiSnippet.getType() == OoiType.USER ||
          ooiSnippet.getType() == OoiType.ORGANIZATION ||
          ooiSnippet.getType() == OoiType.AVALANCHE_REPORT ||
          SnippetExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.BUDDY_BEACON)) {
        mainImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mainImage.setBackground(null);
      } else if (ooiSnippet.getType() == OoiType.BASKET) {
        mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
      } else {
        mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Photos get a gray backdrop and a placeholder and error drawable that depends on the
        // type.
        mainImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_gray_background));

        if (request != null) {
          if (ooiSnippet.getType() == OoiType.POI) {
            request = request.placeholder(R.drawable.ic_pin_snippet_fg_48dp)
                .error(R.drawable.ic_pin_snippet_fg_48dp)
                .transition(DrawableTransitionOptions.withCrossFade());
          } else if (ooiSnippet.getType() == OoiType.ACCESSIBILITY_REPORT) {
            request = request.placeholder(R.drawable.ic_info_snippet_fg_48dp)
                .error(R.drawable.ic_info_snippet_fg_48dp)
                .transition(DrawableTransitionOptions.withCrossFade());
          } else if (ooiSnippet.getType() == OoiType.OTHER) {
            OtherSnippetData data = ((OtherSnippet) ooiSnippet).getData();
            if (data != null && (data.getType() == OtherSnippetData.Type.LOCATION ||
                data.getType() == OtherSnippetData.Type.SEGMENT_POINT ||
                data.getType() == OtherSnippetData.Type.SEGMENT ||
                data.getType() == OtherSnippetData.Type.WAYPOINT)) {
              request = request.placeholder(R.drawable.ic_pin_snippet_fg_48dp)
                  .error(R.drawable.ic_pin_snippet_fg_48dp)
                  .transition(DrawableTransitionOptions.withCrossFade());
            }
          } else {
            request = request.placeholder(R.drawable.ic_image_snippet_fg_48dp)
                .error(R.drawable.ic_image_snippet_fg_48dp)
                .transition(DrawableTransitionOptions.withCrossFade());
          }
        }
      }

      // A null request means nothing to load, such as an offline map without a URI or a crossing
      // without an announcement.
      if (request != null) {
        request.into(mainImage);
      }
    }

    // Category icon
    if (categoryImage != null) {
      GlideRequest<Drawable> categoryRequest = null;
      // Waypoints draw their own icon in white on black instead of using a category icon.
      if (SnippetExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.WAYPOINT) &&
          ((WaypointSnippetData) ((OtherSnippet) ooiSnippet).getData()).getWaypoint() != null) {
        WaypointSnippetData data = (WaypointSnippetData) ((OtherSnippet) ooiSnippet).getData();
        if (data != null && data.getWaypoint() != null && data.getWaypoint().getIcon() != null) {
          ViewCompat.setTransitionName(categoryImage, TransitionNames.forCategoryImage(ooiSnippet));
          categoryImage.setVisibility(VISIBLE);
          categoryImage.setBackgroundColor(ContextCompat.getColor(getContext(), com.zendelix.showcase.R.color.oa_black));

          categoryRequest = GlideRequests.load(
              WaypointIconLoaderFactory.OAWaypointIcon.builder()
                  .from(data.getWaypoint())
                  .color(ColorUtils.formatColor(ContextCompat.getColor(getContext(), com.zendelix.showcase.R.color.oa_white)))
                  .build()
          ).priority(Priority.LOW);
        } else {
          categoryImage.setVisibility(GONE);
          ViewCompat.setTransitionName(categoryImage, null);
        }
      } else if (SnippetExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.SEGMENT)) {
        final SegmentSnippetData data = (SegmentSnippetData) ((OtherSnippet) ooiSnippet).getData();
        if (data != null && data.getWaypointIconName() != null) {
          ViewCompat.setTransitionName(categoryImage, TransitionNames.forCategoryImage(ooiSnippet));
          categoryImage.setVisibility(VISIBLE);
          categoryImage.setBackgroundColor(ContextCompat.getColor(getContext(), com.zendelix.showcase.R.color.oa_black));
          categoryRequest = GlideRequests.load(
              WaypointIconLoaderFactory.OAWaypointIcon.builder()
                  .iconName(data.getWaypointIconName())
                  .color(ColorUtils.formatColor(ContextCompat.getColor(getContext(), com.zendelix.showcase.R.color.oa_white)))
                  .build()
          ).priority(Priority.LOW);
        } else {
          categoryImage.setVisibility(GONE);
          ViewCompat.setTransitionName(categoryImage, null);
        }
      } else {
        // Uses the category icon by default, but a guide uses its guide category and an offline
        // map uses its related object's category when these are present.
        Icon icon = ooiSnippet.getCategory() != null ? ooiSnippet.getCategory().getIcon() : null;
        if (ooiSnippet.getType() == OoiType.GUIDE && ((GuideSnippet) ooiSnippet).getGuideCategory() != null) {
          icon = ((GuideSnippet) ooiSnippet).getGuideCategory().getIcon();
        } else if (ooiSnippet.getType() == OoiType.OTHER && ooiSnippet instanceof OtherSnippet && ((OtherSnippet) ooiSnippet).getData() != null && ((OtherSnippet) ooiSnippet).getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {
          OfflineMapSnippetData snippetData = (OfflineMapSnippetData) ((OtherSnippet) ooiSnippet).getData();
          if (snippetData != null && snippetData.getOfflineMap() != null && snippetData.getOfflineMap().getRelatedObject() != null && snippetData.getOfflineMap().getRelatedObject().getCategory() != null) {
            icon = snippetData.getOfflineMap().getRelatedObject().getCategory().getIcon();
          }
        }

        // The badge needs an allowed type and an icon id; for example a USER snippet with a
        // category icon still hides it, because hasCategoryIcon returns false.
        if (hasCategoryIcon(ooiSnippet) && icon != null && icon.getId() != null) {
          ViewCompat.setTransitionName(categoryImage, TransitionNames.forCategoryImage(ooiSnippet));
          categoryImage.setVisibility(VISIBLE);

          categoryRequest = GlideRequests.load(OAImage.builder(icon.getId())
              .build())
              .priority(Priority.LOW);

          // The icon's color string becomes the badge background, and when it is null the
          // background is not set.
          String categoryBackgroundColor = icon.getColor();
          if (categoryBackgroundColor != null) {
            categoryImage.setBackgroundColor(ColorUtils.parseColor(categoryBackgroundColor));
          }
        } else {
          categoryImage.setVisibility(GONE);
          ViewCompat.setTransitionName(categoryImage, null);
        }
      }

      if (categoryRequest != null) {
        categoryRequest.into(categoryImage);
      }
    }

    // Source
    if (sourceText != null && sourceImage != null) {
      // Buddy beacons take the source from the buddy's meta rather than from the snippet's own
      // meta.
      Source source = ooiSnippet.getMeta() != null ? ooiSnippet.getMeta().getSource() : null;
      if (SnippetExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.BUDDY_BEACON)) {
        source = ((BuddyBeaconSnippetData) ((OtherSnippet) ooiSnippet).getData()).getBuddyBeacon().getMessage().getBuddy().getMeta().getSource();
      }
      // A missing source, a source with no name, or a challenge hides the favicon and clears the
      // text.
      if (source == null || source.getName() == null || !showsSource(ooiSnippet)) {
        sourceImage.setVisibility(GONE);
        sourceText.setText("");
      } else {
        sourceText.setText(source.getName());
        // The favicon loads with alpha and only when the source has a favicon id; otherwise only
        // the name is shown.
        String sourceImageId = source.getFavicon() != null ? source.getFavicon().getId() : null;
        if (sourceImageId != null) {
          sourceImage.setVisibility(VISIBLE);
          GlideRequests.load(OAImage.builder(sourceImageId)
              .alpha(true)
              .build())
              .priority(Priority.LOW)
              .into(sourceImage);
        } else {
          sourceImage.setVisibility(GONE);
        }
      }
    }

    // Crown icon
    if (crownIcon != null) {
      crownIcon.setVisibility(SnippetExtensionsKt.showsCrown(ooiSnippet) ? VISIBLE : GONE);
    }

    //AudioGuide
    if (audioGuideEnabled && getResources().getBoolean(com.zendelix.showcase.R.bool.audioguide__enabled)) {
      // Only detailed snippets with audio images get a player, and other snippets leave any
      // existing controller untouched.
      if (AudioGuideItems.isAudioGuideSnippet(ooiSnippet) && ooiSnippet instanceof OoiDetailed && AudioGuideItems.getAudioImages((OoiDetailed) ooiSnippet) != null) {
        if (audioGuideController == null) {
          createAudioGuide(getContext());
        }
        if (audioGuideController != null) {
          audioGuideController.setOoiDetailed((OoiDetailed) ooiSnippet);
        }
      }
    }

    // Content
    if (contentView == null) {
      // Views built without a type pick their body here from the snippet's own type, which happens
      // once, on the first bind.
      createContentView(getContext(), ooiSnippet.getType());
    }

    if (contentView != null) {
      contentView.bind(oaSync, GlideRequests, formatter, ooiSnippet);
    }
  }

  /**
   * Has no effect while contentView is null, so for views built without a type it must be called
   * after bind.
   */
  public void setSnippetListener(ItemSelectionListener itemSelectionListener) {
    if (contentView != null) {
      contentView.onAction(itemSelectionListener);
    }
  }

  /**
   * Challenges are the only type whose source line is hidden.
   */
  private boolean showsSource(OoiSnippet ooiSnippet) {
    return ooiSnippet.getType() != OoiType.CHALLENGE;
  }

  /**
   * Users, organizations, avalanche reports, baskets and challenges never show a category badge,
   * even when an icon exists.
   */
  private boolean hasCategoryIcon(OoiSnippet ooiSnippet) {
    return (ooiSnippet.getType() != OoiType.USER &&
        ooiSnippet.getType() != OoiType.ORGANIZATION &&
        ooiSnippet.getType() != OoiType.AVALANCHE_REPORT &&
        ooiSnippet.getType() != OoiType.BASKET &&
        ooiSnippet.getType() != OoiType.CHALLENGE);
  }

}
