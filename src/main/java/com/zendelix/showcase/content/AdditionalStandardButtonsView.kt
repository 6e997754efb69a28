/*
 * Builds extra action buttons under a detailed object's view, stacked vertically and centred. bind
 * clears old buttons and passes this view to ooi.apply as the OoiDetailedAction, so the object's
 * type picks which handle overload runs. Only the Challenge handler adds anything, through
 * createButton. Clicks go to the ActionListener from setListener, so it should be set before the
 * user can tap a button.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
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
import com.zendelix.showcase.content.challenge.ChallengeGoalFormatter
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.content.verbose.views.OoiDetailedView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.R

/**
 * Implements both the binding contract and the per-type handler contract, so one instance both
 * receives the object and reacts to its concrete type.
 */
class AdditionalStandardButtonsView
constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), OoiDetailedAction, OoiDetailedView {

    // Target for button actions. While it is null, taps are silently dropped.
    private var listener: ActionListener? = null

    // Buttons stack top to bottom. The whole layout stays collapsed at runtime until bind has
    // added a child, but the layout editor still shows it.
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Hidden until at least one button is added
        if (!isInEditMode) visibility = GONE
    }

    // Each bind starts from an empty layout, so rebinding never duplicates buttons. Visibility is
    // only switched on here, never back off, once at least one handler has added a button.
    override fun bind(oax: OAX?, glide: GlideRequests?, formatter: OoiFormatter?, ooi: OoiDetailed?) {
        removeAllViews()
        ooi?.apply(this)
        if (childCount > 0) visibility = VISIBLE
    }

    override fun setListener(listener: ActionListener?) {
        this.listener = listener
    }

    // Flat buttons get the link-text theme with the borderless widget style, and raised ones the
    // group-B theme with the coloured style. The button adds itself to this layout at the end,
    // full width and wrap height, so callers must not add it again.
    private fun createButton(isFlat: Boolean) = StandardButton(ContextThemeWrapper(context, if (isFlat) R.style.AppTheme_Base_LinkTextButton else R.style.AppTheme_Base_GroupBButton), null, if (isFlat) com.zendelix.showcase.R.style.Widget_AppCompat_Button_Borderless else com.zendelix.showcase.R.style.Widget_AppCompat_Button_Colored).apply {
        gravity = Gravity.CENTER
        textAlignment = View.TEXT_ALIGNMENT_CENTER
        addView(this, childCount, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    // Availability is checked again at click time, because the challenge may no longer allow
    // leaving even though the button was created earlier. Only REQUEST_CHALLENGE_LEAVE is ever
    // sent from here.
    private fun onLeaveChallengeClicked(button: StandardButton, challenge: Challenge, v: View) {
        listener?.takeIf { VerboseDetailAction.REQUEST_CHALLENGE_LEAVE.isAvailable(button.context, challenge) }?.onAction(VerboseDetailAction.REQUEST_CHALLENGE_LEAVE)
    }

    // Object types without a handler body add no buttons, so for them bind leaves the layout
    // empty.
    override fun handle(accessibilityReport: AccessibilityReport) {}
    override fun handle(avalancheReport: AvalancheReport) {}
    override fun handle(basket: Basket) {}

    // A challenge yields at most one flat "leave challenge" button.
    override fun handle(challenge: Challenge) {
        // Only participants of this challenge may get a "leave challenge" button
        if (challenge.challengeParticipant != null) {
            val challengeGoalFormatter = ChallengeGoalFormatter(context)
            // Both checks must pass. The formatter decides from the challenge itself, and the
            // resource flag can switch the feature off for the whole app.
            if (challengeGoalFormatter.canLeave(challenge) && resources.getBoolean(com.zendelix.showcase.R.bool.challenges__enabled)) {
                createButton(true).apply {
                    setText(resources.getString(com.zendelix.showcase.R.string.challenges_leavechallenge))
                    // The lambda captures this challenge, so a later bind with another object does
                    // not change what an existing button acts on.
                    setOnClickListener { v -> onLeaveChallengeClicked(this, challenge, v) }
                }
            }
        }
    }

    override fun handle(comment: Comment) {}
    override fun handle(condition: Condition) {}
    override fun handle(customPage: CustomPage) {}
    override fun handle(document: Document) {}
    override fun handle(event: Event) {}
    override fun handle(facility: Facility) {}
    override fun handle(gastronomy: Gastronomy) {}
    override fun handle(guide: Guide) {}
    override fun handle(hut: Hut) {}
    override fun handle(image: Image) {}
    override fun handle(knowledgePage: KnowledgePage) {}
    override fun handle(landingPage: LandingPage) {}
    override fun handle(literature: Literature) {}
    override fun handle(loding: Lodging) {}
    override fun handle(offer: Offer) {}
    override fun handle(organization: Organization) {}
    override fun handle(poi: Poi) {}
    override fun handle(region: Region) {}
    override fun handle(skiResort: SkiResort) {}
    override fun handle(socialGroup: SocialGroup) {}
    override fun handle(story: Story) {}
    override fun handle(task: Task) {}
    override fun handle(tour: Tour) {}
    override fun handle(track: Track) {}
    override fun handle(user: User) {}
    override fun handle(webcam: Webcam) {}
}
