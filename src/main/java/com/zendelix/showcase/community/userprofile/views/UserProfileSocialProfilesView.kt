/*
 * Shows a row of icons for a user's or organization's social profiles and turns icon clicks into
 * profile actions. Setup inflates the layout, looks up the seven icon views and hides the whole
 * view outside the layout editor. Binding passes this view, as an OoiDetailedAction, to the
 * detailed object's apply. Only the User and Organization handlers do any work: they copy the web
 * profile into icon visibility and show the view when at least one icon is visible. Clicks go to
 * whichever of two listeners was set, and the profile listener takes priority over the detail
 * listener.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.TagCloudView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.WebProfile
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.community.userprofile.UserProfileSection
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.content.verbose.views.OoiDetailedView
import com.zendelix.showcase.R

/**
 * Social profiles in the profile pages.
 */
class UserProfileSocialProfilesView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet
) : TagCloudView(context, attrs), View.OnClickListener, OoiDetailedAction, UserProfileSection, OoiDetailedView {

  /**
   * Set through the UserProfileSection setListener; when it is non-null, onClick reports only to
   * it and ignores detailListener.
   */
  private var actionListener: ProfileActionListener? = null
  /**
   * Set through the OoiDetailedView setListener; onClick consults it only while actionListener is
   * null.
   */
  private var detailListener: ActionListener? = null
  /**
   * The seven icon fields are lateinit and are assigned in initViews during init, so every method
   * below can use them once construction has finished.
   */
  private lateinit var imageYoutube: ImageView
  private lateinit var imageFacebook: ImageView
  private lateinit var imageInstagram: ImageView
  private lateinit var imageTwitter: ImageView
  private lateinit var imageGoogle: ImageView
  private lateinit var imageLinkedIn: ImageView
  private lateinit var imageXing: ImageView

  init {
    initViews(context)
  }

  /**
   * Initializes views.
   */
  private fun initViews(context: Context) {
    inflate(context, R.layout.user_profile_social_profiles_view, this)

    imageYoutube = findViewById(R.id.image_youtube)
    imageFacebook = findViewById(R.id.image_facebook)
    imageInstagram = findViewById(R.id.image_instagram)
    imageTwitter = findViewById(R.id.image_twitter)
    imageGoogle = findViewById(R.id.image_google)
    imageLinkedIn = findViewById(R.id.image_linkedin)
    imageXing = findViewById(R.id.image_xing)

    // The view starts hidden until a bind finds at least one profile; inside the layout editor it
    // stays visible so the icons can be previewed.
    if (!isInEditMode) {
      visibility = GONE
    }
  }

  override fun setListener(listener: ProfileActionListener) {
    this.actionListener = listener
  }

  /**
   * Casts the user to OoiDetailed and reuses the generic bind; a null user, or one that is not an
   * OoiDetailed, arrives there as null and leaves the view unchanged.
   */
  override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?) {
    bind(oa, glideRequests, formatter, user as? OoiDetailed)
  }

  /**
   * Updates an icon for a social profile.
   *
   * @return `true` if the view has been made visible.
   */
  private fun updateIcon(view: ImageView, string: String?): Boolean {
    // Any non-null value shows the icon and registers this view as its click handler, while null
    // hides it. A hidden icon keeps its listener, but a GONE view receives no clicks.
    return if (string != null) {
      view.visibility = View.VISIBLE
      view.setOnClickListener(this)
      true
    } else {
      view.visibility = View.GONE
      false
    }
  }

  /**
   * When both listeners are set, actionListener wins. The when compares the clicked view against
   * the seven icon fields, so a click from any other view matches no branch and nothing is
   * reported.
   */
  override fun onClick(view: View) {
    if (actionListener != null) {
      when (view) {
        imageYoutube -> actionListener?.onAction(ProfileAction.OPEN_SOCIAL_PROFILE_YOUTUBE)
        imageFacebook -> actionListener?.onAction(ProfileAction.OPEN_SOCIAL_PROFILE_FACEBOOK)
        imageInstagram -> actionListener?.onAction(ProfileAction.OPEN_SOCIAL_PROFILE_INSTAGRAM)
        imageTwitter -> actionListener?.onAction(ProfileAction.OPEN_SOCIAL_PROFILE_TWITTER)
        imageGoogle -> actionListener?.onAction(ProfileAction.OPEN_SOCIAL_PROFILE_GOOGLE)
        imageLinkedIn -> actionListener?.onAction(ProfileAction.OPEN_SOCIAL_PROFILE_LINKED_IN)
        imageXing -> actionListener?.onAction(ProfileAction.OPEN_SOCIAL_PROFILE_XING)
      }
    } else if (detailListener != null) {
      when (view) {
        imageYoutube -> detailListener?.onAction(VerboseDetailAction.OPEN_SOCIAL_PROFILE_YOUTUBE)
        imageFacebook -> detailListener?.onAction(VerboseDetailAction.OPEN_SOCIAL_PROFILE_FACEBOOK)
        imageInstagram -> detailListener?.onAction(VerboseDetailAction.OPEN_SOCIAL_PROFILE_INSTAGRAM)
        imageTwitter -> detailListener?.onAction(VerboseDetailAction.OPEN_SOCIAL_PROFILE_TWITTER)
        imageGoogle -> detailListener?.onAction(VerboseDetailAction.OPEN_SOCIAL_PROFILE_GOOGLE)
        imageLinkedIn -> detailListener?.onAction(VerboseDetailAction.OPEN_SOCIAL_PROFILE_LINKED_IN)
        imageXing -> detailListener?.onAction(VerboseDetailAction.OPEN_SOCIAL_PROFILE_XING)
      }
    }
  }

  /**
   * Second setListener overload, from OoiDetailedView; the argument's type decides which of the
   * two listener fields is written.
   */
  override fun setListener(listener: ActionListener) {
    this.detailListener = listener
  }

  override fun bind(
    oa: OAX,
    glideRequests: GlideRequests,
    formatter: OoiFormatter,
    ooiDetailed: OoiDetailed?
  ) {
    // With a null object nothing runs, so the view keeps its last state, which is GONE right after
    // construction. Otherwise the object receives this view through apply; in this class only
    // handle(User) and handle(Organization) change anything.
    ooiDetailed?.apply(this)
  }

  /**
   * Users and organizations share the same web-profile update.
   */
  override fun handle(user: User) {
    updateFromWebProfile(user.webProfile)
  }

  override fun handle(organization: Organization) {
    updateFromWebProfile(organization.webProfile)
  }

  /**
   * Each updateIcon call sits on the left of || so that it runs for every icon. Written as visible
   * || updateIcon(...), the call would be skipped once one icon was shown, leaving the later icons
   * in their old state. For example, youtube null and facebook set give false and then true, and
   * the five remaining icons are still updated. A null webProfile hides all seven icons and the
   * view.
   */
  private fun updateFromWebProfile(webProfile: WebProfile?) {
    var visible = updateIcon(imageYoutube, webProfile?.youtube)
    visible = updateIcon(imageFacebook, webProfile?.facebook) || visible
    visible = updateIcon(imageInstagram, webProfile?.instagram) || visible
    visible = updateIcon(imageTwitter, webProfile?.twitter) || visible
    visible = updateIcon(imageGoogle, webProfile?.google) || visible
    visible = updateIcon(imageLinkedIn, webProfile?.linkedIn) || visible
    visible = updateIcon(imageXing, webProfile?.xing) || visible

    // The whole view is shown only if at least one icon is visible; otherwise it is GONE and takes
    // no layout space.
    visibility = if (visible) VISIBLE else GONE
  }

  /**
   * For every other detailed type the overload is empty, so binding one leaves the icons and the
   * view's visibility as a previous User or Organization bind left them.
   */
  override fun handle(accessibilityReport: AccessibilityReport) { /* do nothing */
  }

  override fun handle(avalancheReport: AvalancheReport) { /* do nothing */
  }

  override fun handle(basket: Basket) { /* do nothing */
  }

  override fun handle(challenge: Challenge) { /* do nothing */
  }

  override fun handle(comment: Comment) { /* do nothing */
  }

  override fun handle(condition: Condition) { /* do nothing */
  }

  override fun handle(customPage: CustomPage) { /* do nothing */
  }

  override fun handle(document: Document) { /* do nothing */
  }

  override fun handle(event: Event) { /* do nothing */
  }

  override fun handle(facility: Facility) { /* do nothing */
  }

  override fun handle(gastronomy: Gastronomy) { /* do nothing */
  }

  override fun handle(guide: Guide) { /* do nothing */
  }

  override fun handle(hut: Hut) { /* do nothing */
  }

  override fun handle(image: Image) { /* do nothing */
  }

  override fun handle(knowledgePage: KnowledgePage) { /* do nothing */
  }

  override fun handle(landingPage: LandingPage) { /* do nothing */
  }

  override fun handle(literature: Literature) { /* do nothing */
  }

  override fun handle(lodging: Lodging) { /* do nothing */
  }

  override fun handle(offer: Offer) { /* do nothing */
  }

  override fun handle(poi: Poi) { /* do nothing */
  }

  override fun handle(region: Region) { /* do nothing */
  }

  override fun handle(skiResort: SkiResort) { /* do nothing */
  }

  override fun handle(socialGroup: SocialGroup) { /* do nothing */
  }

  override fun handle(story: Story) { /* do nothing */
  }

  override fun handle(task: Task) { /* do nothing */
  }

  override fun handle(tour: Tour) { /* do nothing */
  }

  override fun handle(track: Track) { /* do nothing */
  }

  /**
   * As with the other empty overloads, binding a Webcam neither hides the view nor removes click
   * listeners attached earlier.
   */
  override fun handle(webcam: Webcam) { /* do nothing */
  }
}
