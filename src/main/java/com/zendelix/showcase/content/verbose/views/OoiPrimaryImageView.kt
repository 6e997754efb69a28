/*
 * Fills the image strip at the top of a detailed object's page. bind stores the Glide requests and
 * lets the object pick one handle overload through detailed.apply(this). Most overloads pass the
 * object to loadPrimaryImage, which chooses an image id and hands the gallery to bindImages from
 * ViewPagerPrimaryImageView. Organizations use their own image choice and a default error
 * drawable, accessibility reports hide the view, and users get nothing. Webcams also get an
 * embedded WebView, added once per embed URL. loadOrganizationLogo is a separate path that records
 * the id and name and shows a single image for other types.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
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
import com.zendelix.showcase.content.ViewPagerPrimaryImageView
import com.zendelix.showcase.content.gallery.ImageRequests
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.DetailedOoiUtils
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.R

class OoiPrimaryImageView : ViewPagerPrimaryImageView, OoiDetailedAction, LogoView, OoiDetailedRenderer {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private var listener: ActionListener? = null

    /**
     * Set together with ooiId only by loadOrganizationLogo.
     */
    private var name: String? = null
    private var ooiId: String? = null

    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    override fun loadOrganizationLogo(glideRequests: GlideRequests, ooiId: String, name: String?, ooiType: OoiType, imageId: String?, overrideLocation: ApiLocation?) {
        this.ooiId = ooiId
        this.name = name

        // For USER or ORGANIZATION no image is requested here, but ooiId and name are still
        // recorded above.
        when {
            ooiType !== OoiType.USER &&
            ooiType !== OoiType.ORGANIZATION -> showImage(
                glideRequests,
                TransitionNames.transitionName(ooiId, imageId),
                ooiId,
                name,
                imageId
            )
        }
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, detailed: OoiDetailed) {
        // This must be stored before apply, because every handle path that reaches bindImages
        // reads glideRequests.
        this.glideRequests = glideRequests

        detailed.apply(this)
    }

    /**
     * A badge of 0 means no badge drawable, and only tours pass a real one. Example: with no
     * primary image and images [a, b], a's id is used; with both empty, a null id is passed on.
     */
    private fun loadPrimaryImage(detailed: OoiDetailed, @DrawableRes badge: Int) {
        // Fall back to the first gallery image when no primary image id is set
        val primaryImage = detailed.primaryImage?.id
            ?: detailed.images.firstOrNull()?.id

        bindImages(
            glideRequests,
            TransitionNames.transitionName(detailed.id, primaryImage),
            detailed.id,
            detailed.meta?.timestamp?.changedByClientAt,
            primaryImage,
            DetailedOoiUtils.getImages(detailed),
            badge
        )

        // The gallery click is set only when the action is available; otherwise any
        // itemClickListener from an earlier bind is left in place.
        if (VerboseDetailAction.OPEN_GALLERY.isAvailable(this.context, detailed)) {
            itemClickListener = {
                listener?.onAction(VerboseDetailAction.OPEN_GALLERY)
            }
        }
    }

    override fun handle(tour: Tour) {
        // Only tours carrying the PREMIUM label get the premium badge.
        loadPrimaryImage(tour, if (tour.hasLabel(Label.PREMIUM)) R.drawable.ic_premium_badge_white_trans_200 else 0)
    }

    override fun handle(track: Track) {
        loadPrimaryImage(track, 0)
    }

    override fun handle(poi: Poi) {
        loadPrimaryImage(poi, 0)
    }

    override fun handle(gastronomy: Gastronomy) {
        loadPrimaryImage(gastronomy, 0)
    }

    override fun handle(region: Region) {
        loadPrimaryImage(region, 0)
    }

    override fun handle(avalancheReport: AvalancheReport) {
        loadPrimaryImage(avalancheReport, 0)
    }

    /**
     * This hides the whole strip, and nothing in this class makes it visible again.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {
        visibility = View.GONE
    }

    override fun handle(comment: Comment) {
        loadPrimaryImage(comment, 0)
    }

    override fun handle(condition: Condition) {
        loadPrimaryImage(condition, 0)
    }

    override fun handle(event: Event) {
        loadPrimaryImage(event, 0)
    }

    override fun handle(lodging: Lodging) {
        loadPrimaryImage(lodging, 0)
    }

    override fun handle(offer: Offer) {
        loadPrimaryImage(offer, 0)
    }

    override fun handle(story: Story) {
        loadPrimaryImage(story, 0)
    }

    override fun handle(skiResort: SkiResort) {
        loadPrimaryImage(skiResort, 0)
    }

    override fun handle(literature: Literature) {
        loadPrimaryImage(literature, 0)
    }

    override fun handle(basket: Basket) {
        loadPrimaryImage(basket, 0)
    }

    override fun handle(hut: Hut) {
        loadPrimaryImage(hut, 0)
    }

    override fun handle(guide: Guide) {
        loadPrimaryImage(guide, 0)
    }

    override fun handle(webcam: Webcam) {
        loadPrimaryImage(webcam, 0)

        val embedUrl = webcam.embedUrl
        // The tag lookup stops repeated binds of the same webcam from stacking a second WebView
        // for the same embed URL. A different URL adds another view.
        if (embedUrl != null && findViewWithTag<View>(embedUrl) == null) {
            val view = WebView(context)
            view.tag = embedUrl

            view.settings.javaScriptEnabled = true
            // Alpha 0 keeps the embedded page invisible over the image when it is first added. The
            // view is passed to its own EmbedWebViewClient.
            view.alpha = 0f
            view.webViewClient = EmbedWebViewClient(view)
            // The width fills the parent, and the height is element 1 of
            // ImageRequests.getImageSize(context).
            addView(view, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ImageRequests.getImageSize(context)[1]))
            view.loadUrl(embedUrl)
        }
    }

    /**
     * Users get no image binding at all.
     */
    override fun handle(user: User) {
    }

    override fun handle(customPage: CustomPage) {
        loadPrimaryImage(customPage, 0)
    }

    override fun handle(landingPage: LandingPage) {
        loadPrimaryImage(landingPage, 0)
    }

    override fun handle(knowledgePage: KnowledgePage) {
        loadPrimaryImage(knowledgePage, 0)
    }

    override fun handle(organization: Organization) {
        // The choice comes from the base class's pickFirstImage, not the primary-image fallback in
        // loadPrimaryImage.
        val primaryImage = ViewPagerPrimaryImageView.pickFirstImage(organization.images)?.id
        // This is set before bindImages, so a failed organization image load shows the default
        // profile background.
        setErrorImageResId(R.drawable.user_profile_background_default)

        // Passing null for the transition name, id and timestamp binds organization images without
        // a shared-element name or change timestamp.
        bindImages(
            glideRequests,
            null,
            null,
            null,
            primaryImage,
            organization.images,
            0
        )

        if (VerboseDetailAction.OPEN_GALLERY.isAvailable(this.context, organization)) {
            // This sets the whole view's click listener instead of the itemClickListener used by
            // loadPrimaryImage.
            setOnClickListener { view -> listener?.onAction(VerboseDetailAction.OPEN_GALLERY) }
        }
    }

    override fun handle(facility: Facility) {
        loadPrimaryImage(facility, 0)
    }

    override fun handle(task: Task) {
        loadPrimaryImage(task, 0)
    }

    override fun handle(image: Image) {
        loadPrimaryImage(image, 0)
    }

    override fun handle(document: Document) {
        loadPrimaryImage(document, 0)
    }

    override fun handle(challenge: Challenge) {
        loadPrimaryImage(challenge, 0)
    }

    override fun handle(socialGroup: SocialGroup) {
        loadPrimaryImage(socialGroup, 0)
    }
}
