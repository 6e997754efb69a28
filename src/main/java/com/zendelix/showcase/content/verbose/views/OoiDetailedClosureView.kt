/*
 * Shows a tappable closure notice for a closed tour whose community info has a positive condition
 * count, and stays hidden for every other object. Construction inflates the layout, looks up the
 * message container and hides the view. Bind passes the view to the object's apply, which calls
 * back the handle overload for its type. Only the Tour overload acts: it sets visibility and the
 * whole view's click listener together, so a hidden view never keeps a listener from an earlier
 * tour. A tap is forwarded as OPEN_CURRENT_INFORMATION to the ActionListener from setListener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.OpenState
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
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.R

/**
 * The class implements both the visitor callbacks and the binding contract, so bind can pass the
 * view itself as the visitor.
 */
class OoiDetailedClosureView constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), OoiDetailedAction, OoiDetailedView {

    /**
     * This is read when the view is tapped, not when the click listener is installed, so
     * setListener can follow bind; if it is still null, a tap does nothing.
     */
    private var listener: ActionListener? = null

    /**
     * Assigned in initViews from the constructor, so it is set before any other member runs;
     * reading a lateinit before assignment would throw.
     */
    private lateinit var messageView: LinearLayout


    /**
     * Runs at construction, so every instance starts inflated and hidden.
     */
    init {
        initViews(context)
    }

    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    /**
     * oa, glideRequests and formatter are ignored; apply(this) selects the handle overload that
     * matches the object's type.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, detailed: OoiDetailed) {
        detailed.apply(this)
    }

    private fun initViews(context: Context) {
        // Inflating with this as the parent attaches the layout's children to this LinearLayout,
        // so the findViewById below can find them.
        View.inflate(context, R.layout.ooi_details_module_closure_view, this)

        messageView = findViewById(R.id.closure_message)

        // Hidden by default; only the Tour handler can make the view visible.
        visibility = View.GONE
    }

    override fun handle(tour: Tour) {
        val openState = tour.openState
        // Example: CLOSED with a conditionCount of 3 shows the view; CLOSED with no communityInfo
        // counts as 0 and hides it; any other open state hides it whatever the count.
        if (openState == OpenState.CLOSED && (tour.communityInfo?.conditionCount ?: 0) > 0) {
            visibility = View.VISIBLE
            // The listener goes on the whole view, not on messageView, so a tap anywhere in it
            // fires the action.
            setOnClickListener { listener?.onAction(VerboseDetailAction.OPEN_CURRENT_INFORMATION) }
        } else {
            // Visibility and the listener are reset together, so rebinding with a tour that no
            // longer qualifies leaves no stale tap target.
            visibility = View.GONE
            setOnClickListener(null)
        }
    }


    // region Handlers

    override fun handle(accessibilityReport: AccessibilityReport) {
        // no-op
    }

    override fun handle(avalancheReport: AvalancheReport?) {
        // no-op
    }

    override fun handle(basket: Basket) {
        // no-op
    }

    override fun handle(challenge: Challenge) {
        // no-op
    }

    override fun handle(comment: Comment) {
        // no-op
    }

    override fun handle(condition: Condition) {
        // no-op
    }

    override fun handle(customPage: CustomPage) {
        // no-op
    }

    override fun handle(document: Document) {
        // no-op
    }

    override fun handle(event: Event) {
        // no-op
    }

    override fun handle(facility: Facility) {
        // no-op
    }

    override fun handle(gastronomy: Gastronomy) {
        // no-op
    }

    override fun handle(guide: Guide) {
        // no-op
    }

    /**
     * Huts, lodgings and offers, which the booking view acts on, are ignored here; this view
     * reacts only to tours.
     */
    override fun handle(hut: Hut) {
        // no-op
    }

    override fun handle(image: Image) {
        // no-op
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // no-op
    }

    override fun handle(landingPage: LandingPage) {
        // no-op
    }

    override fun handle(literature: Literature) {
        // no-op
    }

    override fun handle(lodging: Lodging) {
        // no-op
    }

    override fun handle(offer: Offer) {
        // no-op
    }

    override fun handle(organization: Organization) {
        // no-op
    }

    override fun handle(poi: Poi) {
        // no-op
    }

    override fun handle(region: Region) {
        // no-op
    }

    override fun handle(skiResort: SkiResort) {
        // no-op
    }

    override fun handle(socialGroup: SocialGroup) {
        // no-op
    }

    override fun handle(story: Story) {
        // no-op
    }

    override fun handle(task: Task) {
        // no-op
    }

    override fun handle(track: Track) {
        // no-op
    }

    override fun handle(user: User) {
        // no-op
    }

    override fun handle(webcam: Webcam) {
        // no-op
    }

    // endregion
}
