/*
 * Shows a single logo-style image for a detailed OOI and stays hidden unless the OOI type has
 * something to show. bind stores the Glide request manager and then dispatches through
 * ooi.apply(this) to the handle method for the concrete type, so the field must be set before any
 * handler runs. Only organizations, challenges and social groups produce an image. Organizations
 * load their primary image through loadOrganizationLogo, challenges load the first image of their
 * first profile badge, and social groups get a fixed icon; every other handler leaves the view as
 * it is. The loaded flag makes the organization load happen at most once per view instance.
 */
package com.zendelix.showcase.content.verbose.views;

import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.showcase.content.verbose.ActionListener;
import com.zendelix.showcase.framework.animation.TransitionNames;

import com.zendelix.showcase.R;

/**
 * Acts as a visitor over every detailed OOI subtype through OoiDetailedAction, and as the LogoView
 * to which loadOrganizationLogo belongs.
 */
public class OoiLogoImageView extends ConstraintLayout implements OoiDetailedAction, LogoView, OoiDetailedView {

  private ImageView logoImage;

  /**
   * Set on each bind and read by the handlers that apply calls back; it is null until the first
   * bind, so the handlers expect bind to have run first.
   */
  private GlideRequests requests;

  /**
   * Guards loadOrganizationLogo. It is never cleared in this class, so after the first
   * organization logo, later calls on this instance return without loading.
   */
  private boolean loaded;

  public OoiLogoImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context, attrs);
  }

  private void initView(Context context, AttributeSet attrs) {
    inflate(context, R.layout.view_logo_image, this);

    logoImage = findViewById(R.id.ooi_logo_image_image);

    setVisibility(View.GONE);
    loaded = false;
  }

  @Override
  public void bind(OAX oaxShared, GlideRequests requests, OoiFormatter formatter, OoiDetailed ooi) {
    this.requests = requests;
    // Double dispatch: the OOI calls back the handle overload for its own concrete type.
    ooi.apply(this);
  }

  /**
   * OoiLogoImageView is invisible by default and becomes visible when a logo is shown
   */

  @Override
  public void handle(Organization organization) {
    // An organization without a primary image, or whose image has no id, leaves the view hidden.
    String logoImageId = organization.getPrimaryImage() != null ? organization.getPrimaryImage().getId() : null;

    if (logoImageId != null) {
      // loadOrganizationLogo reads only the type, which is ORGANIZATION here, and the image id;
      // the null web address and title and the location do not change the result.
      loadOrganizationLogo(requests, null, null, organization.getType(), logoImageId, organization.getPoint());
    }
  }

  @Override
  public void handle(AccessibilityReport accessibilityReport) {
    // No implementation needed
  }

  @Override
  public void handle(AvalancheReport avalancheReport) {
    // No implementation needed
  }

  @Override
  public void handle(Basket basket) {
    // No implementation needed
  }

  @Override
  public void handle(Challenge challenge) {
    // Each step of the chain is checked for null or emptiness so that the get(0) calls below
    // cannot throw; with no badge, or no badge image, or an image without an id, the view stays
    // hidden.
    if (challenge.getProfileBadges() != null
        && !challenge.getProfileBadges().isEmpty()
        && challenge.getProfileBadges().get(0).getImages() != null
        && !challenge.getProfileBadges().get(0).getImages().isEmpty()
        ) {
      String challengeLogoImageId = challenge.getProfileBadges().get(0).getImages().get(0).getId();
      if (challengeLogoImageId != null) {
        setVisibility(View.VISIBLE);
        // The default badge drawable shows while the image loads, and circleCrop renders the image
        // as a round badge; no transition name is set on this path.
        requests.load(
            OAImage.builder(challengeLogoImageId).build())
            .placeholder(R.drawable.ic_badge_default)
            .circleCrop()
            .priority(Priority.LOW)
            .into(logoImage);
      }

    }
  }

  @Override
  public void handle(Comment comment) {
    // No implementation needed
  }

  @Override
  public void handle(Condition condition) {
    // No implementation needed
  }

  @Override
  public void handle(CustomPage customPage) {
    // No implementation needed
  }

  @Override
  public void handle(Document document) {
    // No implementation needed
  }

  @Override
  public void handle(Event event) {
    // No implementation needed
  }

  @Override
  public void handle(Facility facility) {
    // No implementation needed
  }

  @Override
  public void handle(Gastronomy gastronomy) {
    // No implementation needed
  }

  @Override
  public void handle(Guide guide) {
    // No implementation needed
  }

  @Override
  public void handle(Hut hut) {
    // No implementation needed
  }

  @Override
  public void handle(Image image) {
    // No implementation needed
  }

  @Override
  public void handle(KnowledgePage knowledgePage) {
    // No implementation needed
  }

  @Override
  public void handle(LandingPage landingPage) {
    // No implementation needed
  }

  @Override
  public void handle(Literature literature) {
    // No implementation needed
  }

  @Override
  public void handle(Lodging lodging) {
    // No implementation needed
  }

  @Override
  public void handle(Offer offer) {
    // No implementation needed
  }

  @Override
  public void handle(Poi poi) {
    // No implementation needed
  }

  @Override
  public void handle(Region region) {
    // No implementation needed
  }

  @Override
  public void handle(SkiResort skiResort) {
    // No implementation needed
  }

  @Override
  public void handle(SocialGroup socialGroup) {
    // Social groups have no logo image, so a bundled group icon is shown without any network
    // request.
    setVisibility(View.VISIBLE);
    logoImage.setImageResource(R.drawable.ic_social_group_users);
    // Changing the height on the existing layout params does not relayout the view by itself,
    // which is why requestLayout follows.
    logoImage.getLayoutParams().height = DisplayUtils.dpToPx(getContext(), 44);
    logoImage.requestLayout();
  }

  @Override
  public void handle(Story story) {
    // No implementation needed
  }

  @Override
  public void handle(Task task) {
    // No implementation needed
  }

  @Override
  public void handle(Tour tour) {
    // No implementation needed
  }

  @Override
  public void handle(Track track) {
    // No implementation needed
  }

  @Override
  public void handle(User user) {
    // No implementation needed
  }

  @Override
  public void handle(Webcam webcam) {
    // No implementation needed
  }

  /**
   * The logo is not clickable, so there is no action to report.
   */
  @Override
  public void setListener(ActionListener listener) {
    // No listener needed
  }

  /**
   * Loads the organization logo image once.
   *
   * @param imageId the id of the logo image.
   */
  @Override
  public void loadOrganizationLogo(GlideRequests requests, String webAddress, String title, OoiType ooiType, String imageId, ApiLocation geoPoint) {
    // Any type other than ORGANIZATION, or any call after a load has begun, does nothing. loaded
    // is set before the request starts, so a failed load is not retried.
    if (ooiType == OoiType.ORGANIZATION && !loaded) {
      loaded = true;
      setVisibility(View.VISIBLE);
      // Naming the image by its id lets a shared-element transition match it with the same image
      // on another screen.
      ViewCompat.setTransitionName(logoImage, TransitionNames.transitionName(null, imageId));
      // The server image is sized to the organization logo width and decoded preferring ARGB_8888.
      // SIZE_ORIGINAL stops Glide from scaling the image again to the view bounds, and the
      // cross-fade softens the swap once the image arrives.
      requests
          .load(
              OAImage.builder(imageId)
                  .alpha(true)
                  .maintainAspectWidth(getContext().getResources().getDimensionPixelSize(R.dimen.organization_logo_image_size))
                  .build())
          .priority(Priority.LOW)
          .format(DecodeFormat.PREFER_ARGB_8888)
          .override(SIZE_ORIGINAL, SIZE_ORIGINAL)
          .transition(DrawableTransitionOptions.withCrossFade())
          .into(logoImage);
    }
  }
}
